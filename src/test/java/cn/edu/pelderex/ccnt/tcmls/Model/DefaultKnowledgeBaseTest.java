/*
 * Checks knowledge-base operations that span whole tables. These cover removing each kind of
 * record, listing vocabularies and searching by name with a scope and a limit. They also cover
 * tracing a class path, counting edits and checks, and matching a configured slot. Removal is
 * checked by reopening an id and expecting id -1.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import static cn.edu.pelderex.ccnt.tcmls.TestData.alias;
import static cn.edu.pelderex.ccnt.tcmls.TestData.book;
import static cn.edu.pelderex.ccnt.tcmls.TestData.concept;
import static cn.edu.pelderex.ccnt.tcmls.TestData.relation;
import static cn.edu.pelderex.ccnt.tcmls.TestData.root;
import static cn.edu.pelderex.ccnt.tcmls.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.pelderex.ccnt.tcmls.Factory.AccountInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.AliasInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ConceptInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.DefinitionInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ExplanationInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.RelationInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.SmtRelaInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.SmtTypeInstance;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class DefaultKnowledgeBaseTest {
	private final DefaultKnowledgeBase kb = new DefaultKnowledgeBase();

	@Test
	public void removesEachKindOfRecord() throws Exception {
		int rootId = root("J5root");
		Cls byId = new DefaultCls("J5byId", rootId);
		Cls byIndex = new DefaultCls("J5byIndex", rootId);
		byIndex.setIndex("J5.2C");
		int def = new DefinitionInstance("<TCMLS><Definition>J5def</Definition><DefiSource>s</DefiSource></TCMLS>").getId();
		int exp = new ExplanationInstance("<TCMLS><Explanation>J5exp</Explanation><DefiSource>s</DefiSource></TCMLS>").getId();
		int alias = alias("J5alias");
		int rela = relation("J5other");
		int ins = concept(byId.getId(), "J5ins", "<RelatedConcepts>" + rela + "</RelatedConcepts>").getId();

		// Removing the relation also unlinks it from the concept that cited it, so its related
		// concepts come back empty.
		kb.removeRelation(rela);
		assertEquals(-1, new RelationInstance(rela).getId());
		assertTrue(new ConceptInstance(ins).getRelatedConcepts().isEmpty());
		kb.removeInstance(ins);
		assertEquals(-1, new ConceptInstance(ins).getId());
		kb.removeCls(byId.getId());
		// removeCls takes either an id or an index string.
		kb.removeCls("J5.2C");
		assertFalse(kb.isClsExist("J5byId"));
		assertFalse(kb.isClsExist("J5byIndex"));
		kb.removeDefinition(def);
		kb.removeExplanation(exp);
		kb.removeAlias(alias);
		assertEquals(-1, new DefinitionInstance(def).getId());
		assertEquals(-1, new ExplanationInstance(exp).getId());
		assertEquals(-1, new AliasInstance(alias).getId());
	}

	@Test
	public void listsTheVocabularies() throws Exception {
		int type = new SmtTypeInstance("<TCMLS><TypeName>J6type</TypeName></TCMLS>").getId();
		int rela = new SmtRelaInstance("<TCMLS><RelaName>J6rela</RelaName></TCMLS>").getId();
		int book = book("J6book");
		int user = new AccountInstance("<TCMLS><Username>J6user</Username><Affiliation>J6Dept</Affiliation></TCMLS>").getId();

		// Vocabulary maps are keyed by the id as a string.
		assertEquals("J6type", kb.getAllSmtTypes().get(type + ""));
		assertEquals("J6rela", kb.getAllSmtRelas().get(rela + ""));
		assertEquals("J6user", kb.getAllUsers().get(user + ""));
		Map<String, String> books = kb.getAllBooks(false);
		assertEquals("J6book", books.get(book + ""));
		assertFalse(books.containsKey(book + "Tip"));
		// Only getAllBooks(true) adds a tip entry under the id plus Tip, joining author, press and
		// publish year.
		assertEquals("作者：A 出版社：P 出版时间：1999", kb.getAllBooks(true).get(book + "Tip"));
	}

	@Test
	public void searchesConceptsClassesAndRelatedWords() throws Exception {
		int rootId = root("J7root");
		Cls start = new DefaultCls("J7start", rootId);
		start.setIndex("J7.1C+");
		Cls below = new DefaultCls("J7same", start.getId());
		below.setIndex("J7.1.1C");
		Cls elsewhere = new DefaultCls("J7same", rootId);
		elsewhere.setIndex("J7.2C");

		// clsSrh by name alone finds both J7same classes. The scoped forms, given the start class
		// or its id, keep only the one under start.
		assertEquals(new HashSet(Arrays.asList(below.getId(), elsewhere.getId())), kb.clsSrh("J7same").keySet());
		// Scope follows the indexes: J7.1.1C lies under J7.1C+, and J7.2C does not.
		assertEquals(Collections.singletonMap(below.getId(), "J7same"), kb.clsSrh("J7same", start));
		assertEquals(Collections.singletonMap(below.getId(), "J7same"), kb.clsSrh("J7same", start.getId()));
		assertTrue(kb.isClsExist("J7same"));
		assertFalse(kb.isClsExist("J7none"));

		int alias = alias("J7alias");
		int ins = concept(below.getId(), "J7kw", "<Alias>" + alias + "</Alias><RelatedConcepts>" + relation("J7rel1")
				+ "</RelatedConcepts><RelatedConcepts>" + relation("J7rel2") + "</RelatedConcepts>").getId();
		concept(below.getId(), "J7kw2", "");
		// insSrh does not take in J7kw2 for the name J7kw, while fuzzySearch below does.
		assertEquals(Collections.singletonMap(ins, "J7kw"), kb.insSrh("J7kw"));
		assertEquals(Collections.singletonMap(ins, "J7kw"), kb.getRelatedInstance("J7kw"));
		// getRelatedInstance finds the concept by its alias as well as by its name.
		assertEquals(Collections.singletonMap(ins, "J7kw"), kb.getRelatedInstance("J7alias"));
		// The second argument caps the result size, and -1 returns every match.
		assertEquals(1, kb.fuzzySearch("J7kw", 1).size());
		assertEquals(new HashSet(Arrays.asList("J7kw", "J7kw2")), new HashSet(kb.fuzzySearch("J7kw", -1)));
		// relatedKeyWordSearch returns the names given to the concept's two linked relations.
		assertEquals(new HashSet(Arrays.asList("J7rel1", "J7rel2")), new HashSet(kb.relatedKeyWordSearch("J7kw", -1)));
		assertEquals(1, kb.relatedKeyWordSearch("J7kw", 1).size());
	}

	@Test
	public void tracksAnInstanceUpToItsRoot() throws Exception {
		int rootId = root("J8root");
		Cls mid = new DefaultCls("J8mid", rootId);
		Cls leaf = new DefaultCls("J8leaf", mid.getId());
		int ins = concept(leaf.getId(), "J8ins", "").getId();

		// clsTrack joins class names from the root down with an arrow. For a concept it ends at
		// the concept's class; for a class it ends at that class.
		assertEquals("J8root -> J8mid -> J8leaf", kb.clsTrack(ins));
		// The second argument makes the path start at that ancestor.
		assertEquals("J8mid -> J8leaf", kb.clsTrack(ins, mid.getId()));
		assertEquals("J8root -> J8mid", kb.clsTrack(mid.getId()));
	}

	/**
	 * The test fails after ten seconds, so a lookup that loops on an id with no record shows as a
	 * failure rather than a hang.
	 */
	@Test(timeout = 10000, expected = NotDefinedException.class)
	public void anUnknownIdIsNotDefined() throws Exception {
		kb.clsTrack(999999999);
	}

	@Test
	public void countsEditsAndChecksByUserAndAffiliation() throws Exception {
		// Totals are taken first and compared as differences, so rows written by other tests do
		// not matter.
		int tcmls = kb.getStatistic(), edited = kb.getEdittedStatistic(), checked = kb.getCheckedStatistic();
		new AccountInstance("<TCMLS><Username>J9u1</Username><Affiliation>J9DeptA</Affiliation></TCMLS>");
		new AccountInstance("<TCMLS><Username>J9u2</Username><Affiliation>J9DeptB</Affiliation></TCMLS>");
		int cls = new DefaultCls("J9cls", root("J9root")).getId();
		// Each row holds the editor, checker, status and isTCMLS. One row has isTCMLS 1, all four
		// count as edited, and three have a checker. J9u1 edits three and checks one; J9u2 edits
		// one and checks two.
		String[][] rows = { { "J9u1", "J9u2", "1", "1" }, { "J9u1", "J9u2", "2", "0" }, { "J9u1", "", "1", "0" },
				{ "J9u2", "J9u1", "2", "0" } };
		for (int i = 0; i < rows.length; i++)
			new ConceptInstance(cls, "<TCMLS><ConceptName>J9ins" + i + "</ConceptName><EditTime>t</EditTime><EditAuthor>"
					+ rows[i][0] + "</EditAuthor><Checker>" + rows[i][1] + "</Checker><ConceptStatus>" + rows[i][2]
					+ "</ConceptStatus><isTCMLS>" + rows[i][3] + "</isTCMLS></TCMLS>");

		assertEquals(tcmls + 1, kb.getStatistic());
		assertEquals(edited + 4, kb.getEdittedStatistic());
		assertEquals(checked + 3, kb.getCheckedStatistic());
		assertTrue(kb.accountStatistic().containsAll(Arrays.asList(Arrays.asList("J9u1", 3, 1), Arrays.asList("J9u2", 1, 2))));
		assertTrue(kb.affiliStatistic().containsAll(Arrays.asList(Arrays.asList("J9DeptA", 3, 1), Arrays.asList("J9DeptB", 1, 2))));
		Element dept = kb.deptStatistic();
		// Per department, in these rows Added counts edits with status 1, Modified those with
		// status 2, and Checked those that carry a checker. J9DeptA's three edits have statuses 1,
		// 2 and 1 and two checkers, giving 2, 1 and 2.
		assertEquals("<J9DeptA><Checked>2</Checked><Added>2</Added><Modified>1</Modified></J9DeptA>",
				xml((Element) dept.getChild("J9DeptA").clone()));
		assertEquals("<J9DeptB><Checked>1</Checked><Added>0</Added><Modified>1</Modified></J9DeptB>",
				xml((Element) dept.getChild("J9DeptB").clone()));
	}

	@Test
	public void findsRowsByAConfiguredSlot() throws Exception {
		int cls = new DefaultCls("J10cls", root("J10root")).getId();
		int first = concept(cls, "J10ins", "").getId();
		int second = new DefaultCls("J10ins", cls).getId();

		// Matching on the ConceptName slot returns both the concept and the class named J10ins.
		assertEquals(new HashSet(Arrays.asList(first, second)),
				new HashSet(kb.getInstancesAtGivenSlot("ConceptName", "J10ins")));
		// An unknown slot name gives an empty result, not an exception.
		assertTrue(kb.getInstancesAtGivenSlot("NoSuchSlot", "J10ins").isEmpty());
	}
}
