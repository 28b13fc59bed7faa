/*
 * Checks that InstanceFactory opens a record from an id and a short type key. It creates one
 * record of each of eight kinds and matches the Type attribute of each one's XML against the
 * expected name. A key the factory does not know yields null.
 */
package cn.edu.pelderex.ccnt.tcmls.Factory;

import static cn.edu.pelderex.ccnt.tcmls.TestData.alias;
import static cn.edu.pelderex.ccnt.tcmls.TestData.book;
import static cn.edu.pelderex.ccnt.tcmls.TestData.concept;
import static cn.edu.pelderex.ccnt.tcmls.TestData.relation;
import static cn.edu.pelderex.ccnt.tcmls.TestData.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.edu.pelderex.ccnt.tcmls.Model.DefaultCls;
import cn.edu.pelderex.ccnt.tcmls.Model.Instance;

import org.junit.Test;

public class InstanceFactoryTest {

	@Test
	public void opensEachRecordByItsType() throws Exception {
		int book = book("J20book");
		// Each row holds the type key, the expected Type attribute, and the id of a freshly
		// created record of that kind.
		Object[][] records = {
				{ "concept", "Concept", concept(new DefaultCls("J20cls", root("J20root")).getId(), "J20", "").getId() },
				{ "def", "Definition", new DefinitionInstance("<TCMLS><Definition>J20</Definition><DefiSource>s</DefiSource></TCMLS>").getId() },
				{ "exp", "Explanation", new ExplanationInstance("<TCMLS><Explanation>J20</Explanation><DefiSource>s</DefiSource></TCMLS>").getId() },
				{ "book", "ToolBook", book },
				{ "rela", "SemanticRelation", new SmtRelaInstance("<TCMLS><RelaName>J20rela</RelaName></TCMLS>").getId() },
				{ "type", "SemanticType", new SmtTypeInstance("<TCMLS><TypeName>J20type</TypeName></TCMLS>").getId() },
				{ "alias", "Alias", alias("J20") },
				{ "cepts", "ConceptRelation", relation("J20") } };
		InstanceFactory factory = new InstanceFactory();
		for (int i = 0; i < records.length; i++) {
			int id = (Integer) records[i][2];
			Instance instance = factory.createInstance(id, (String) records[i][0]);
			assertEquals(records[i][1], instance.toXML().getAttributeValue("Type"));
			assertEquals(id, instance.getId());
		}
		// The key account yields null, so account is not among the factory's keys; the book id
		// only has to be a real id.
		assertNull(factory.createInstance(book, "account"));
	}
}
