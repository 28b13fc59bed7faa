/*
 * Runs one concept through its whole life against the database. Each linked record is created
 * first so its id can go into the concept's XML. The concept is then read back, modified, placed
 * by index and duplicated. Every check reopens by id, so it tests what was stored rather than the
 * object in memory.
 */
package cn.edu.pelderex.ccnt.tcmls.Factory;

import static cn.edu.pelderex.ccnt.tcmls.TestData.alias;
import static cn.edu.pelderex.ccnt.tcmls.TestData.concept;
import static cn.edu.pelderex.ccnt.tcmls.TestData.relation;
import static cn.edu.pelderex.ccnt.tcmls.TestData.root;
import static cn.edu.pelderex.ccnt.tcmls.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.pelderex.ccnt.tcmls.Model.DefaultCls;
import cn.edu.pelderex.ccnt.tcmls.Model.DefaultKnowledgeBase;

import org.junit.Test;

public class ConceptInstanceTest {

	@Test
	public void createsLinksReadsAndModifiesAConcept() throws Exception {
		int cls = new DefaultCls("J11cls", root("J11root")).getId();
		int def = new DefinitionInstance("<TCMLS><Definition>J11def</Definition><DefiSource>J11src</DefiSource></TCMLS>").getId();
		int exp = new ExplanationInstance("<TCMLS><Explanation>J11exp</Explanation><DefiSource>J11src</DefiSource></TCMLS>").getId();
		int alias = alias("J11alias");
		int rela = relation("J11other");
		int type = new SmtTypeInstance("<TCMLS><TypeName>J11type</TypeName></TCMLS>").getId();

		// Link fields carry bare ids. The next assertion shows toXML expands each one into an
		// element with an ID attribute and the linked record's text.
		int id = concept(cls, "J11", "<ConceptStatus>1</ConceptStatus><Alias>" + alias + "</Alias><Definition>" + def
				+ "</Definition><Explanation>" + exp + "</Explanation><RelatedConcepts>" + rela
				+ "</RelatedConcepts><SemanticType>" + type + "</SemanticType>").getId();
		assertEquals("<TCMLS Type=\"Concept\"><ID>" + id + "</ID><ConceptName>J11</ConceptName><EditTime>2006/5/17/</EditTime>"
				+ "<EditAuthor>user1</EditAuthor><ConceptStatus>1</ConceptStatus><Alias ID=\"" + alias + "\">J11alias</Alias>"
				+ "<Definition ID=\"" + def + "\">J11def</Definition><Explanation ID=\"" + exp + "\">J11exp</Explanation>"
				+ "<RelatedConcepts ID=\"" + rela + "\">J11other</RelatedConcepts><SemanticType ID=\"" + type
				+ "\">J11type</SemanticType></TCMLS>", xml(new ConceptInstance(id).toXML()));

		// This modify names no Alias or Explanation, and the reads below show both links are
		// dropped. So modify rewrites the whole record rather than merging into it.
		new ConceptInstance(id).modify("<TCMLS><ConceptName>J11</ConceptName><EditTime>2006/5/17/</EditTime><EditAuthor>user1</EditAuthor>"
				+ "<Checker>checker1</Checker><ConceptStatus>2</ConceptStatus><Definition>" + def + "</Definition></TCMLS>");
		ConceptInstance read = new ConceptInstance(id);
		String after = xml(read.toXML());
		assertTrue(after, after.contains("<Checker>checker1</Checker><ConceptStatus>2</ConceptStatus><Definition ID=\"" + def + "\">"));
		assertTrue(read.getAlias().isEmpty());
		assertTrue(read.getExplanation().isEmpty());

		// a concept's class is worked out from its index
		new DefaultKnowledgeBase().getCls(cls).setIndex("J11.1C+");
		// The concept's own index is also written through getCls, which is handed a concept id
		// here and not a class id.
		new DefaultKnowledgeBase().getCls(id).setIndex("J11.1.1");
		assertEquals(cls, new ConceptInstance(id).getCls().getId());

		// twins, and concepts with empty fields, each get and link their own record
		int first = concept(cls, "J11twin", "<Alias>" + alias("J11a1") + "</Alias>").getId();
		ConceptInstance second = concept(cls, "J11twin", "<Alias>" + alias("J11a2") + "</Alias>");
		// Two concepts of the same name must get distinct ids, and each keeps only the alias given
		// at its own creation.
		assertTrue(first != second.getId());
		assertEquals("[J11a1]", new ConceptInstance(first).getAlias().values().toString());
		assertEquals("[J11a2]", second.getAlias().values().toString());
		int bare = new ConceptInstance(cls, "<TCMLS><ConceptName>J11bare</ConceptName></TCMLS>").getId();
		assertEquals("J11bare", new ConceptInstance(bare).getName());
	}
}
