/*
 * Builds test records by writing small XML strings under a TCMLS root and passing them to the
 * library's instance constructors. Most helpers return the new record's id; concept returns the
 * instance itself. Names are spliced into the markup as given, so they should hold no XML markup
 * characters.
 */
package cn.edu.pelderex.ccnt.tcmls;

import cn.edu.pelderex.ccnt.tcmls.Factory.AliasInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.BookInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ConceptInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.RelationInstance;
import cn.edu.pelderex.ccnt.tcmls.Model.RootCls;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Makes the records the tests read, through the library's own classes.
 */
public class TestData {

	public static int root(String name) throws Exception {
		return new RootCls(name).getId();
	}

	/**
	 * The fields argument goes in raw after EditAuthor, so it must be well-formed element markup
	 * or empty.
	 */
	public static ConceptInstance concept(int cls, String name, String fields) throws Exception {
		return new ConceptInstance(cls, "<TCMLS><ConceptName>" + name + "</ConceptName><EditTime>2006/5/17/</EditTime>"
				+ "<EditAuthor>user1</EditAuthor>" + fields + "</TCMLS>");
	}

	public static int book(String name) throws Exception {
		return new BookInstance("<TCMLS><BookName>" + name + "</BookName><Author>A</Author><Press>P</Press>"
				+ "<PublishTime>1999</PublishTime></TCMLS>").getId();
	}

	public static int alias(String name) throws Exception {
		return new AliasInstance("<TCMLS><Alias>" + name + "</Alias><NameSource>src</NameSource><NameType>t</NameType></TCMLS>").getId();
	}

	public static int relation(String related) throws Exception {
		return new RelationInstance("<TCMLS><RelatedConcept>" + related + "</RelatedConcept><SemanticSource>0</SemanticSource>"
				+ "<RelaDescription>d</RelaDescription><SemanticRela>0</SemanticRela></TCMLS>").getId();
	}

	/**
	 * Turns an element into a string with XMLOutputter's default settings, so tests can compare
	 * output as text.
	 */
	public static String xml(Element element) {
		return new XMLOutputter().outputString(element);
	}
}
