/*
 * Exercises each record kind other than concepts and classes through the same cycle. Each is
 * created from XML and reopened by id, and the XML of both objects is compared. It is then read
 * through getValue, changed with a setter, and rewritten with modify. Several cases also check
 * that a write the database refuses throws SQLException and leaves the in-memory value alone.
 * Others check that a source given as text rather than a book id is stored under key -1.
 */
package cn.edu.pelderex.ccnt.tcmls.Factory;

import static cn.edu.pelderex.ccnt.tcmls.TestData.book;
import static cn.edu.pelderex.ccnt.tcmls.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RecordInstancesTest {

	@Test
	public void definitionIsCreatedReadAndChanged() throws Exception {
		// DefiSource takes the book's id, and reading back expands it to an ID attribute plus the
		// book name.
		int book = book("J12book");
		DefinitionInstance created = new DefinitionInstance("<TCMLS><Definition>J12def</Definition><DefiSource>" + book + "</DefiSource></TCMLS>");
		int id = created.getId();
		DefinitionInstance read = new DefinitionInstance(id);
		assertEquals("<TCMLS Type=\"Definition\"><ID>" + id + "</ID><Definition>J12def</Definition><DefiSource ID=\"" + book
				+ "\">J12book</DefiSource></TCMLS>", xml(read.toXML()));
		// The creating object's XML matches a reopened read, so the constructor fills the same
		// fields a read does.
		assertEquals(xml(read.toXML()), xml(created.toXML()));
		assertEquals("J12def", read.getValue().get("Definition"));

		// Setters write through at once, because a fresh object reopened by id sees the new value.
		read.setDefinition("J12set");
		assertEquals("J12set", new DefinitionInstance(id).getDefinition());
		int other = book("J12other");
		// Rewriting with another book's id moves the definition's source to that book.
		new DefinitionInstance(id).modify("<TCMLS><Definition>J12mod</Definition><DefiSource>" + other + "</DefiSource></TCMLS>");
		// Source is a map from book id to book name, here with one entry.
		assertEquals(Collections.singletonMap(other, "J12other"), new DefinitionInstance(id).getValue().get("Source"));
		assertEquals("J12mod", new DefinitionInstance(id).getDefinition());

		// the object follows its changes, and a book's name is a source too
		DefinitionInstance modified = new DefinitionInstance(id);
		modified.modify("<TCMLS><Definition>J12def</Definition><DefiSource>J12 named book</DefiSource></TCMLS>");
		modified.modify("<TCMLS><Definition>J12mod</Definition><DefiSource>J12 named book</DefiSource></TCMLS>");
		assertEquals("J12mod", new DefinitionInstance(id).getDefinition());
		// A source that is not a book id is kept as text under key -1.
		assertEquals(Collections.singletonMap(-1, "J12 named book"), modified.getSource());
		// a write the database refuses throws and changes nothing
		assertThrows(SQLException.class, () -> modified.setDefinition("x".repeat(4001)));
		assertEquals("J12mod", modified.getDefinition());
		// A 256-character source already fails at creation, so the constructor itself throws.
		assertThrows(SQLException.class, () -> new DefinitionInstance("<TCMLS><Definition>J12</Definition><DefiSource>" + "x".repeat(256)
				+ "</DefiSource></TCMLS>"));
	}

	/**
	 * Mirrors the definition test for explanations, which use the same DefiSource element for
	 * their source.
	 */
	@Test
	public void explanationIsCreatedReadAndChanged() throws Exception {
		int book = book("J13book");
		ExplanationInstance created = new ExplanationInstance("<TCMLS><Explanation>J13exp</Explanation><DefiSource>" + book + "</DefiSource></TCMLS>");
		int id = created.getId();
		ExplanationInstance read = new ExplanationInstance(id);
		assertEquals("<TCMLS Type=\"Explanation\"><ID>" + id + "</ID><Explanation>J13exp</Explanation><DefiSource ID=\"" + book
				+ "\">J13book</DefiSource></TCMLS>", xml(read.toXML()));
		assertEquals(xml(read.toXML()), xml(created.toXML()));
		assertEquals("J13exp", read.getValue().get("Explanation"));

		read.setExplanation("J13set");
		assertEquals("J13set", new ExplanationInstance(id).getExplanation());
		// This modify keeps the same book, so only the explanation text changes.
		new ExplanationInstance(id).modify("<TCMLS><Explanation>J13mod</Explanation><DefiSource>" + book + "</DefiSource></TCMLS>");
		assertEquals("J13mod", new ExplanationInstance(id).getExplanation());

		// the object follows its changes, and a book's name is a source too
		ExplanationInstance modified = new ExplanationInstance(id);
		modified.modify("<TCMLS><Explanation>J13exp</Explanation><DefiSource>J13 named book</DefiSource></TCMLS>");
		modified.modify("<TCMLS><Explanation>J13mod</Explanation><DefiSource>J13 named book</DefiSource></TCMLS>");
		assertEquals("J13mod", new ExplanationInstance(id).getExplanation());
		assertEquals(Collections.singletonMap(-1, "J13 named book"), modified.getSource());
		// a write the database refuses throws and changes nothing
		assertThrows(SQLException.class, () -> modified.setExplanation("x".repeat(4001)));
		assertEquals("J13mod", modified.getExplanation());
	}

	@Test
	public void aliasIsCreatedReadAndChanged() throws Exception {
		int book = book("J14book");
		AliasInstance created = new AliasInstance("<TCMLS><Alias>J14alias</Alias><NameSource>" + book + "</NameSource><NameType>英文名</NameType>"
				+ "<AliasStatus>1</AliasStatus></TCMLS>");
		int id = created.getId();
		AliasInstance read = new AliasInstance(id);
		assertEquals(xml(read.toXML()), xml(created.toXML()));
		// AliasIndex is built from the id as T., then the id minus 1, then I, so id 42 gives
		// T.41I. NameSource comes last in the XML though it came second in the input.
		assertEquals("<TCMLS Type=\"Alias\"><ID>" + id + "</ID><AliasIndex>T." + (id - 1) + "I</AliasIndex><Alias>J14alias</Alias>"
				+ "<NameType>英文名</NameType><AliasStatus>1</AliasStatus><NameSource ID=\"" + book + "\">J14book</NameSource></TCMLS>",
				xml(read.toXML()));
		assertEquals("J14alias", read.getValue().get("Alias"));

		read.setNameType("J14type");
		// setNameType writes through, so a fresh read sees the new type.
		assertEquals("J14type", new AliasInstance(id).getNameType());
		// This modify omits NameType and AliasStatus, and the next assertion shows they read back
		// as null while the new Reason is stored.
		new AliasInstance(id).modify("<TCMLS><Alias>J14mod</Alias><NameSource>" + book + "</NameSource><Reason>r</Reason></TCMLS>");
		AliasInstance modified = new AliasInstance(id);
		assertEquals(Arrays.asList("J14mod", null, null, "r"),
				Arrays.asList(modified.getAlias(), modified.getNameType(), modified.getAliasStatus(), modified.getReason()));

		// the object follows its changes, and a book's name is a source too
		modified.modify("<TCMLS><Alias>J14named</Alias><NameSource>J14 named book</NameSource></TCMLS>");
		assertEquals(Collections.singletonMap(-1, "J14 named book"), new AliasInstance(id).getSource());
		assertEquals("J14named", modified.getAlias());
		// 256 characters is past what the database takes for an alias, and afterwards the object
		// still reports J14named.
		assertThrows(SQLException.class, () -> modified.setAlias("x".repeat(256)));
		assertEquals("J14named", modified.getAlias());
		// an alias with no source or type is found again by its own id
		int bare = new AliasInstance("<TCMLS><Alias>J14bare</Alias></TCMLS>").getId();
		assertEquals("J14bare", new AliasInstance(bare).getAlias());
	}

	@Test
	public void bookIsCreatedOnceReadAndChanged() throws Exception {
		// Calling book() again with the same name yields the same id, and bookSearch finds exactly
		// that one id.
		int id = book("J15book");
		assertEquals(id, book("J15book"));
		assertEquals(Arrays.asList(id), BookInstance.bookSearch("J15book"));
		BookInstance read = new BookInstance(id);
		assertEquals("<TCMLS Type=\"ToolBook\"><ID>" + id + "</ID><BookName>J15book</BookName><PublishTime>1999</PublishTime>"
				+ "<Press>P</Press><Author>A</Author></TCMLS>", xml(read.toXML()));
		// another book of the same name is a record of its own
		BookInstance other = new BookInstance("<TCMLS><BookName>J15book</BookName><Author>B</Author></TCMLS>");
		assertNotEquals(id, other.getId());
		// The new object's XML matches its reopened record, so the constructor fills in the new id
		// and fields.
		assertEquals(xml(new BookInstance(other.getId()).toXML()), xml(other.toXML()));
		assertEquals("P", read.getValue().get("Press"));

		read.setAuthor("J15author");
		assertEquals("J15author", new BookInstance(id).getAuthor());
		BookInstance changed = new BookInstance(id);
		// A modify with only a name and an author clears the press, as the next assertion shows.
		// bookSearch then finds the book under its new name.
		changed.modify("<TCMLS><BookName>J15mod</BookName><Author>J15author</Author></TCMLS>");
		BookInstance modified = new BookInstance(id);
		assertEquals(Arrays.asList("J15mod", null), Arrays.asList(modified.getBookName(), modified.getPress()));
		assertEquals(xml(modified.toXML()), xml(changed.toXML()));
		assertEquals(Arrays.asList(id), BookInstance.bookSearch("J15mod"));
	}

	@Test
	public void semanticTypeIsCreatedReadAndChanged() throws Exception {
		SmtTypeInstance created = new SmtTypeInstance("<TCMLS><TypeName>J16type</TypeName><NameEN>en</NameEN><Definition>d</Definition>"
				+ "<TypeSource>s</TypeSource><TypeStatus>1</TypeStatus></TCMLS>");
		int id = created.getId();
		// typeSearch returns the ids whose TypeName matches, here exactly one.
		assertEquals(Arrays.asList(id), SmtTypeInstance.typeSearch("J16type"));
		SmtTypeInstance read = new SmtTypeInstance(id);
		assertEquals("<TCMLS Type=\"SemanticType\"><ID>" + id + "</ID><TypeName>J16type</TypeName><NameEN>en</NameEN>"
				+ "<TypeStatus>1</TypeStatus><Definition>d</Definition><TypeSource>s</TypeSource></TCMLS>", xml(read.toXML()));
		assertEquals(xml(read.toXML()), xml(created.toXML()));
		// a type of a name that stands already is that type
		assertEquals(xml(read.toXML()), xml(new SmtTypeInstance("<TCMLS><TypeName>J16type</TypeName></TCMLS>").toXML()));
		// getValue keys are the XML element names TypeName, NameEN and TypeSource.
		assertEquals(Arrays.asList("J16type", "en", "s"), Arrays.asList(read.getValue().get("TypeName"),
				read.getValue().get("NameEN"), read.getValue().get("TypeSource")));

		// Two setters in a row on one object each write through on their own.
		read.setTypeName("J16set");
		read.setNameEn("J16en");
		SmtTypeInstance set = new SmtTypeInstance(id);
		assertEquals(Arrays.asList("J16set", "J16en"), Arrays.asList(set.getTypeName(), set.getNameEn()));
		// A modify with only TypeName and Reason still leaves the record findable by its new name.
		set.modify("<TCMLS><TypeName>J16mod</TypeName><Reason>r</Reason></TCMLS>");
		assertEquals("J16mod", new SmtTypeInstance(id).getValue().get("TypeName"));
		assertEquals(Arrays.asList(id), SmtTypeInstance.typeSearch("J16mod"));

		// writes the database refuses throw and change nothing
		String tooLong = "x".repeat(256);
		// One oversized name is tried through the setter, modify and the constructor, and the
		// object's name stays J16mod throughout.
		assertThrows(SQLException.class, () -> set.setTypeName(tooLong));
		assertThrows(SQLException.class, () -> set.modify("<TCMLS><TypeName>" + tooLong + "</TypeName></TCMLS>"));
		assertEquals("J16mod", set.getTypeName());
		assertThrows(SQLException.class, () -> new SmtTypeInstance("<TCMLS><TypeName>" + tooLong + "</TypeName></TCMLS>"));
	}

	@Test
	public void semanticRelationIsCreatedReadAndChanged() throws Exception {
		SmtRelaInstance created = new SmtRelaInstance("<TCMLS><RelaName>J17rela</RelaName><NameEN>en</NameEN><RelaSource>s</RelaSource>"
				+ "<RelaStatus>1</RelaStatus></TCMLS>");
		int id = created.getId();
		assertEquals(Arrays.asList(id), SmtRelaInstance.relaSearch("J17rela"));
		SmtRelaInstance read = new SmtRelaInstance(id);
		assertEquals("<TCMLS Type=\"SemanticRelation\"><ID>" + id + "</ID><RelaName>J17rela</RelaName><NameEN>en</NameEN>"
				+ "<RelaStatus>1</RelaStatus><RelaSource>s</RelaSource></TCMLS>", xml(read.toXML()));
		assertEquals(xml(read.toXML()), xml(created.toXML()));
		// a relation of a name that stands already is that relation
		assertEquals(xml(read.toXML()), xml(new SmtRelaInstance("<TCMLS><RelaName>J17rela</RelaName></TCMLS>").toXML()));
		// The XML tag is RelaStatus, but getValue exposes the status under the key RelationStatus.
		assertEquals(Arrays.asList("J17rela", "1"), Arrays.asList(read.getValue().get("RelaName"),
				read.getValue().get("RelationStatus")));

		read.setRelaStatus("2");
		read.setRelaName("J17set");
		SmtRelaInstance set = new SmtRelaInstance(id);
		assertEquals(Arrays.asList("J17set", "2"), Arrays.asList(set.getRelaName(), set.getRelaStatus()));
		set.modify("<TCMLS><RelaName>J17mod</RelaName><RelaStatus>2</RelaStatus></TCMLS>");
		// A modify with no RelaSource leaves getSource null.
		assertEquals(Arrays.asList("J17mod", null), Arrays.asList(new SmtRelaInstance(id).getRelaName(), new SmtRelaInstance(id).getSource()));
		assertEquals(Arrays.asList(id), SmtRelaInstance.relaSearch("J17mod"));
		// setSource on the same object still writes through. Its own getRelaName reports J17mod,
		// so the object tracks the modify it made.
		set.setSource("J17source");
		assertEquals(Arrays.asList("J17mod", "J17source"), Arrays.asList(set.getRelaName(), new SmtRelaInstance(id).getSource()));
	}

	@Test
	public void conceptRelationIsCreatedReadAndChanged() throws Exception {
		int book = book("J18book");
		int rela = new SmtRelaInstance("<TCMLS><RelaName>J18rela</RelaName></TCMLS>").getId();
		int id = new RelationInstance("<TCMLS><RelatedConcept>J18concept</RelatedConcept><SemanticSource>" + book
				+ "</SemanticSource><RelaDescription>d</RelaDescription><SemanticRela>" + rela + "</SemanticRela></TCMLS>").getId();
		RelationInstance read = new RelationInstance(id);
		// SemanticEditIndex is R., then the id minus 1, then I, so id 42 gives R.41I.
		// SemanticSource and SemanticRela are ids, expanded to ID attributes carrying the book and
		// relation names.
		assertEquals("<TCMLS Type=\"ConceptRelation\"><ID>" + id + "</ID><SemanticEditIndex>R." + (id - 1) + "I</SemanticEditIndex>"
				+ "<RelatedConcept>J18concept</RelatedConcept><RelaDescription>d</RelaDescription><SemanticSource ID=\"" + book
				+ "\">J18book</SemanticSource><SemanticRela ID=\"" + rela + "\">J18rela</SemanticRela></TCMLS>", xml(read.toXML()));
		assertEquals("J18concept", read.getValue().get("RelatedConcept"));

		// setDescription writes through, so a fresh read sees it.
		read.setDescription("J18set");
		assertEquals("J18set", new RelationInstance(id).getDescription());
		new RelationInstance(id).modify("<TCMLS><RelatedConcept>J18mod</RelatedConcept><SemanticSource>" + book
				+ "</SemanticSource><RelaDescription>d2</RelaDescription><SemanticRela>" + rela + "</SemanticRela></TCMLS>");
		RelationInstance modified = new RelationInstance(id);
		assertEquals(Arrays.asList("J18mod", "d2"), Arrays.asList(modified.getRelatedConcept(), modified.getDescription()));

		// a relation with no description or source
		int bare = new RelationInstance("<TCMLS><RelatedConcept>J18bare</RelatedConcept><SemanticSource/><RelaDescription/>"
				+ "<SemanticRela>" + rela + "</SemanticRela></TCMLS>").getId();
		assertEquals("J18bare", new RelationInstance(bare).getRelatedConcept());
	}

	@Test
	public void accountIsCreatedOnceReadAndChanged() throws Exception {
		String xml = "<TCMLS><Username>J19user</Username><Password>pw</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>2</Privilege></TCMLS>";
		AccountInstance created = new AccountInstance(xml);
		int id = created.getId();
		// Creating an account with a username already taken yields id -1 instead of a second
		// record.
		assertEquals(-1, new AccountInstance(xml).getId());
		assertEquals(Arrays.asList(id), AccountInstance.accountSearch("J19user"));
		// Unlike the other kinds in this file, the account XML has no Type attribute on its root.
		assertEquals("<TCMLS><ID>" + id + "</ID><Username>J19user</Username><Password>pw</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>2</Privilege></TCMLS>", xml(new AccountInstance(id).toXML()));
		assertEquals(xml(new AccountInstance(id).toXML()), xml(created.toXML()));

		AccountInstance changed = new AccountInstance(id);
		changed.modify("<TCMLS><Username>J19user</Username><Password>new</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>1</Privilege></TCMLS>");
		AccountInstance modified = new AccountInstance(id);
		// getPrivilege returns a number, compared here with the Integer 1, while the XML carried
		// it as text.
		assertEquals(Arrays.asList("new", 1), Arrays.asList(modified.getPassword(), modified.getPrivilege()));
		// The modifying object shows the new password and privilege without being reopened.
		assertEquals(xml(modified.toXML()), xml(changed.toXML()));
	}
}
