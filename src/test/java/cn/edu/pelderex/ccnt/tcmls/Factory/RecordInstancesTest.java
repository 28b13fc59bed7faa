package cn.edu.pelderex.ccnt.tcmls.Factory;

import static cn.edu.pelderex.ccnt.tcmls.TestData.book;
import static cn.edu.pelderex.ccnt.tcmls.TestData.xml;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RecordInstancesTest {

	// job 12
	@Test
	public void definitionIsCreatedReadAndChanged() throws Exception {
		int book = book("J12book");
		int id = new DefinitionInstance("<TCMLS><Definition>J12def</Definition><DefiSource>" + book + "</DefiSource></TCMLS>").getId();
		DefinitionInstance read = new DefinitionInstance(id);
		assertEquals("<TCMLS Type=\"Definition\"><ID>" + id + "</ID><Definition>J12def</Definition><DefiSource ID=\"" + book
				+ "\">J12book</DefiSource></TCMLS>", xml(read.toXML()));
		assertEquals("J12def", read.getValue().get("Definition"));

		read.setDefinition("J12set");
		assertEquals("J12set", new DefinitionInstance(id).getDefinition());
		int other = book("J12other");
		new DefinitionInstance(id).modify("<TCMLS><Definition>J12mod</Definition><DefiSource>" + other + "</DefiSource></TCMLS>");
		assertEquals(Collections.singletonMap(other, "J12other"), new DefinitionInstance(id).getValue().get("Source"));
		assertEquals("J12mod", new DefinitionInstance(id).getDefinition());
	}

	// job 13
	@Test
	public void explanationIsCreatedReadAndChanged() throws Exception {
		int book = book("J13book");
		int id = new ExplanationInstance("<TCMLS><Explanation>J13exp</Explanation><DefiSource>" + book + "</DefiSource></TCMLS>").getId();
		ExplanationInstance read = new ExplanationInstance(id);
		assertEquals("<TCMLS Type=\"Explanation\"><ID>" + id + "</ID><Explanation>J13exp</Explanation><DefiSource ID=\"" + book
				+ "\">J13book</DefiSource></TCMLS>", xml(read.toXML()));
		assertEquals("J13exp", read.getValue().get("Explanation"));

		read.setExplanation("J13set");
		assertEquals("J13set", new ExplanationInstance(id).getExplanation());
		new ExplanationInstance(id).modify("<TCMLS><Explanation>J13mod</Explanation><DefiSource>" + book + "</DefiSource></TCMLS>");
		assertEquals("J13mod", new ExplanationInstance(id).getExplanation());
	}

	// job 14
	@Test
	public void aliasIsCreatedReadAndChanged() throws Exception {
		int book = book("J14book");
		int id = new AliasInstance("<TCMLS><Alias>J14alias</Alias><NameSource>" + book + "</NameSource><NameType>英文名</NameType>"
				+ "<AliasStatus>1</AliasStatus></TCMLS>").getId();
		AliasInstance read = new AliasInstance(id);
		assertEquals("<TCMLS Type=\"Alias\"><ID>" + id + "</ID><AliasIndex>T." + (id - 1) + "I</AliasIndex><Alias>J14alias</Alias>"
				+ "<NameType>英文名</NameType><AliasStatus>1</AliasStatus><NameSource ID=\"" + book + "\">J14book</NameSource></TCMLS>",
				xml(read.toXML()));
		assertEquals("J14alias", read.getValue().get("Alias"));

		read.setNameType("J14type");
		assertEquals("J14type", new AliasInstance(id).getNameType());
		new AliasInstance(id).modify("<TCMLS><Alias>J14mod</Alias><NameSource>" + book + "</NameSource><Reason>r</Reason></TCMLS>");
		AliasInstance modified = new AliasInstance(id);
		assertEquals(Arrays.asList("J14mod", null, null, "r"),
				Arrays.asList(modified.getAlias(), modified.getNameType(), modified.getAliasStatus(), modified.getReason()));
	}

	// job 15
	@Test
	public void bookIsCreatedOnceReadAndChanged() throws Exception {
		int id = book("J15book");
		assertEquals(-1, book("J15book"));
		assertEquals(Arrays.asList(id), BookInstance.bookSearch("J15book"));
		BookInstance read = new BookInstance(id);
		assertEquals("<TCMLS Type=\"ToolBook\"><ID>" + id + "</ID><BookName>J15book</BookName><PublishTime>1999</PublishTime>"
				+ "<Press>P</Press><Author>A</Author></TCMLS>", xml(read.toXML()));
		assertEquals("P", read.getValue().get("Press"));

		read.setAuthor("J15author");
		assertEquals("J15author", new BookInstance(id).getAuthor());
		new BookInstance(id).modify("<TCMLS><BookName>J15mod</BookName><Author>J15author</Author></TCMLS>");
		BookInstance modified = new BookInstance(id);
		assertEquals(Arrays.asList("J15mod", null), Arrays.asList(modified.getBookName(), modified.getPress()));
		assertEquals(Arrays.asList(id), BookInstance.bookSearch("J15mod"));
	}

	// job 16
	@Test
	public void semanticTypeIsCreatedReadAndChanged() throws Exception {
		int id = new SmtTypeInstance("<TCMLS><TypeName>J16type</TypeName><NameEN>en</NameEN><Definition>d</Definition>"
				+ "<TypeSource>s</TypeSource><TypeStatus>1</TypeStatus></TCMLS>").getId();
		assertEquals(Arrays.asList(id), SmtTypeInstance.typeSearch("J16type"));
		SmtTypeInstance read = new SmtTypeInstance(id);
		assertEquals("<TCMLS Type=\"SemanticType\"><ID>" + id + "</ID><TypeName>J16type</TypeName><NameEN>en</NameEN>"
				+ "<TypeStatus>1</TypeStatus><Definition>d</Definition><TypeSource>s</TypeSource></TCMLS>", xml(read.toXML()));
		assertEquals(Arrays.asList("J16type", "en", "s"), Arrays.asList(read.getValue().get("TypeName"),
				read.getValue().get("NameEN"), read.getValue().get("TypeSource")));

		read.setTypeName("J16set");
		read.setNameEn("J16en");
		SmtTypeInstance set = new SmtTypeInstance(id);
		assertEquals(Arrays.asList("J16set", "J16en"), Arrays.asList(set.getTypeName(), set.getNameEn()));
		set.modify("<TCMLS><TypeName>J16mod</TypeName><Reason>r</Reason></TCMLS>");
		assertEquals("J16mod", new SmtTypeInstance(id).getValue().get("TypeName"));
		assertEquals(Arrays.asList(id), SmtTypeInstance.typeSearch("J16mod"));
	}

	// job 17
	@Test
	public void semanticRelationIsCreatedReadAndChanged() throws Exception {
		int id = new SmtRelaInstance("<TCMLS><RelaName>J17rela</RelaName><NameEN>en</NameEN><RelaSource>s</RelaSource>"
				+ "<RelaStatus>1</RelaStatus></TCMLS>").getId();
		assertEquals(Arrays.asList(id), SmtRelaInstance.relaSearch("J17rela"));
		SmtRelaInstance read = new SmtRelaInstance(id);
		assertEquals("<TCMLS Type=\"SemanticRelation\"><ID>" + id + "</ID><RelaName>J17rela</RelaName><NameEN>en</NameEN>"
				+ "<RelaStatus>1</RelaStatus><RelaSource>s</RelaSource></TCMLS>", xml(read.toXML()));
		assertEquals(Arrays.asList("J17rela", "1"), Arrays.asList(read.getValue().get("RelaName"),
				read.getValue().get("RelationStatus")));

		read.setRelaStatus("2");
		read.setRelaName("J17set");
		SmtRelaInstance set = new SmtRelaInstance(id);
		assertEquals(Arrays.asList("J17set", "2"), Arrays.asList(set.getRelaName(), set.getRelaStatus()));
		set.modify("<TCMLS><RelaName>J17mod</RelaName><RelaStatus>2</RelaStatus></TCMLS>");
		assertEquals(Arrays.asList("J17mod", null), Arrays.asList(new SmtRelaInstance(id).getRelaName(), new SmtRelaInstance(id).getSource()));
		assertEquals(Arrays.asList(id), SmtRelaInstance.relaSearch("J17mod"));
	}

	// job 18
	@Test
	public void conceptRelationIsCreatedReadAndChanged() throws Exception {
		int book = book("J18book");
		int rela = new SmtRelaInstance("<TCMLS><RelaName>J18rela</RelaName></TCMLS>").getId();
		int id = new RelationInstance("<TCMLS><RelatedConcept>J18concept</RelatedConcept><SemanticSource>" + book
				+ "</SemanticSource><RelaDescription>d</RelaDescription><SemanticRela>" + rela + "</SemanticRela></TCMLS>").getId();
		RelationInstance read = new RelationInstance(id);
		assertEquals("<TCMLS Type=\"ConceptRelation\"><ID>" + id + "</ID><SemanticEditIndex>R." + (id - 1) + "I</SemanticEditIndex>"
				+ "<RelatedConcept>J18concept</RelatedConcept><RelaDescription>d</RelaDescription><SemanticSource ID=\"" + book
				+ "\">J18book</SemanticSource><SemanticRela ID=\"" + rela + "\">J18rela</SemanticRela></TCMLS>", xml(read.toXML()));
		assertEquals("J18concept", read.getValue().get("RelatedConcept"));

		read.setDescription("J18set");
		assertEquals("J18set", new RelationInstance(id).getDescription());
		new RelationInstance(id).modify("<TCMLS><RelatedConcept>J18mod</RelatedConcept><SemanticSource>" + book
				+ "</SemanticSource><RelaDescription>d2</RelaDescription><SemanticRela>" + rela + "</SemanticRela></TCMLS>");
		RelationInstance modified = new RelationInstance(id);
		assertEquals(Arrays.asList("J18mod", "d2"), Arrays.asList(modified.getRelatedConcept(), modified.getDescription()));
	}

	// job 19
	@Test
	public void accountIsCreatedOnceReadAndChanged() throws Exception {
		String xml = "<TCMLS><Username>J19user</Username><Password>pw</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>2</Privilege></TCMLS>";
		int id = new AccountInstance(xml).getId();
		assertEquals(-1, new AccountInstance(xml).getId());
		assertEquals(Arrays.asList(id), AccountInstance.accountSearch("J19user"));
		assertEquals("<TCMLS><ID>" + id + "</ID><Username>J19user</Username><Password>pw</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>2</Privilege></TCMLS>", xml(new AccountInstance(id).toXML()));

		new AccountInstance(id).modify("<TCMLS><Username>J19user</Username><Password>new</Password><Affiliation>J19Dept</Affiliation>"
				+ "<Privilege>1</Privilege></TCMLS>");
		AccountInstance modified = new AccountInstance(id);
		assertEquals(Arrays.asList("new", 1), Arrays.asList(modified.getPassword(), modified.getPrivilege()));
	}
}
