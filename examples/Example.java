/*
 * Walks the write-then-read path once. It creates a root class and a subclass, then writes a book
 * and finds it again by name. A definition cites that book by id, and a concept in the subclass
 * cites the definition by id. The concept is then printed as pretty XML, followed by its class
 * track. Each record's id must exist before the next record's XML can refer to it.
 */
import cn.edu.pelderex.ccnt.tcmls.Factory.BookInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ConceptInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.DefinitionInstance;
import cn.edu.pelderex.ccnt.tcmls.Model.Cls;
import cn.edu.pelderex.ccnt.tcmls.Model.DefaultCls;
import cn.edu.pelderex.ccnt.tcmls.Model.DefaultKnowledgeBase;
import cn.edu.pelderex.ccnt.tcmls.Model.KnowledgeBase;
import cn.edu.pelderex.ccnt.tcmls.Model.RootCls;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Builds a small class tree with a concept in it, then prints the concept and its track.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		KnowledgeBase kb = new DefaultKnowledgeBase();
		int root = new RootCls("中医学").getId();
		Cls sub = new DefaultCls("中药", root);

		new BookInstance("<TCMLS><BookName>中药学</BookName><Author>凌一揆</Author>"
				+ "<Press>上海科学技术出版社</Press><PublishTime>1984</PublishTime></TCMLS>");
		int book = BookInstance.bookSearch("中药学").get(0);
		DefinitionInstance def = new DefinitionInstance("<TCMLS><Definition>泻下攻积，清热泻火。</Definition>"
				+ "<DefiSource>" + book + "</DefiSource></TCMLS>");

		ConceptInstance concept = new ConceptInstance(sub.getId(), "<TCMLS><ConceptName>大黄</ConceptName>"
				+ "<EditTime>2006/9/6/</EditTime><EditAuthor>user1</EditAuthor><ConceptStatus>1</ConceptStatus>"
				+ "<Definition>" + def.getId() + "</Definition></TCMLS>");

		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		// Reopening the concept by id prints the stored record rather than the object that wrote
		// it.
		System.out.println(out.outputString(new ConceptInstance(concept.getId()).toXML()));
		System.out.println(kb.clsTrack(concept.getId()));
	}
}
