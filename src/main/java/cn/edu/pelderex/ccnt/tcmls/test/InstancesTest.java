/*
 * Manual driver for the Factory instance classes and the database behind them. Each helper builds
 * one instance, either from a TCMLS-rooted XML string or from a numeric id. Some helpers then call
 * modify with an XML fragment. Each id-based helper logs the field map from getValue and writes
 * toXML to standard output as GBK-encoded XML. main runs the relation helper for one id, while
 * alter is a separate batch update that rewrites index columns in two tables.
 */
package cn.edu.pelderex.ccnt.tcmls.test;

import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Factory.AliasInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.BookInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ConceptInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.DefinitionInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.ExplanationInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.RelationInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.SmtRelaInstance;
import cn.edu.pelderex.ccnt.tcmls.Factory.SmtTypeInstance;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

public class InstancesTest extends TestCase {
	private static final Logger log = Logger.getLogger(InstancesTest.class);

	public static void main(String[] args) throws IOException,
			ParserConfigurationException, SAXException, NotDefinedException {
		// Only SQLException is caught and printed here; the XML parsing, I/O and
		// NotDefinedException errors declared by main propagate out of it.
		try {
			InstancesTest test = new InstancesTest();
			String s = "<TCMLS><ConceptName>大黄散</ConceptName><EditTime>2006/9/6/</EditTime><EditAuthor>user2</EditAuthor><ConceptStatus>1</ConceptStatus><isTCMLS>0</isTCMLS><Alias>34542</Alias><Alias>34543</Alias><Definition>17743</Definition><Definition>17744</Definition><Definition>17745</Definition><Definition>17746</Definition><Definition>17447</Definition><Definition>17748</Definition><Definition>17749</Definition><Definition>17750</Definition><Definition>17751</Definition><Definition>17752</Definition><Definition>17754</Definition><Definition>17755</Definition><Definition>17756</Definition><Definition>17757</Definition><Definition>17758</Definition><Definition>17759</Definition><Definition>17760</Definition><Definition>17761</Definition><Definition>17762</Definition><Definition>17763</Definition><Definition>17764</Definition><Definition>17765</Definition><Definition>17766</Definition><Definition>17767</Definition><Definition>17768</Definition><Definition>17769</Definition><Definition>17770</Definition><Definition>17789</Definition><Definition>17790</Definition><Definition>17791</Definition><Definition>17793</Definition><Definition>17794</Definition><Definition>17795</Definition><Definition>17796</Definition><Definition>17771</Definition><Definition>17772</Definition><Definition>17773</Definition><Definition>17774</Definition><Definition>17775</Definition><Definition>17776</Definition><Definition>17777</Definition><Definition>17779</Definition><Definition>17780</Definition><Definition>17781</Definition><Definition>17782</Definition><Definition>17783</Definition><Definition>17784</Definition><Definition>17785</Definition><Definition>17786</Definition><Definition>17787</Definition><Definition>17788</Definition><Definition>17806</Definition><Definition>17807</Definition><Definition>17808</Definition><Definition>17809</Definition><Definition>18503</Definition><Definition>18481</Definition><RelatedConcepts>31742</RelatedConcepts><RelatedConcepts>31756</RelatedConcepts></TCMLS>";
			test.RelationInstanceTest(2491);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void ExplanationInstanceTest() throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		// The single-argument String constructor takes a TCMLS-rooted XML fragment, and the id is
		// logged afterwards to show the id the instance ends up with.
		ExplanationInstance ei = new ExplanationInstance("<TCMLS><Explanation>user1'stmt</Explanation><DefiSource>ID10</DefiSource></TCMLS>");
		log.debug(ei.getId());
	}

	private void ConceptInstanceTest() throws SQLException,
			ParserConfigurationException, SAXException, IOException,
			NotDefinedException {
		String def = getFakeData("Definition", 2991, 50);
		log.debug(def);
		// The two-argument form pairs a numeric id with XML content; the two calls share one field
		// layout and differ in the id and in their Definition, Alias and RelatedConcepts elements.
		ConceptInstance ci = new ConceptInstance(3624, "<TCMLS><ConceptName>te%3st</ConceptName><EditAuthor>user1</EditAuthor><EditTime>2006/5/17/</EditTime><ConceptStatus>1</ConceptStatus><Reason></Reason><Checker></Checker><isTCMLS>0</isTCMLS><SemanticType>6</SemanticType><Definition>3033</Definition><RelatedConcepts>1</RelatedConcepts><Alias>1</Alias></TCMLS>");
		System.out.println("instance with id " + ci.getId());
		ConceptInstance ci2 = new ConceptInstance(3674, "<TCMLS><ConceptName>te%3st</ConceptName><EditAuthor>user1</EditAuthor><EditTime>2006/5/17/</EditTime><ConceptStatus>1</ConceptStatus><Reason></Reason><Checker></Checker><isTCMLS>0</isTCMLS><SemanticType>6</SemanticType><Definition>1</Definition><Alias>4010</Alias></TCMLS>");
		System.out.println("instance2 with id " + ci2.getId());
	}

	/**
	 * Builds num repeated elements with consecutive integer bodies starting at from; for example
	 * ("Definition", 2991, 3) yields
	 * <Definition>2991</Definition><Definition>2992</Definition><Definition>2993</Definition>, and
	 * a num of zero or less yields no elements.
	 */
	private String getFakeData(String tag, int from, int num) {
		String start = "<" + tag + ">";
		String end = "</" + tag + ">";
		String result = "";
		int fake = from;
		for (int i = 0; i < num; i++) {
			result = result + start + fake + end;
			fake++;
		}

		return result;
	}

	private void AliasInstanceTest() throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		// The Alias text writes its less-than sign as &lt; so the fragment stays well-formed XML.
		AliasInstance ai = new AliasInstance(
				"<TCMLS><Alias>%user1&lt;user1></Alias><NameSource>1234</NameSource><NameTime></NameTime><NameType>英文名</NameType><AliasStatus>1</AliasStatus><Reason></Reason></TCMLS>");

		log.debug(ai.getId());
	}

	private void DefinitionInstanceTest() throws SQLException,
			ParserConfigurationException, SAXException, IOException {

		DefinitionInstance di = new DefinitionInstance(
				"<TCMLS><Definition>tcms</Definition><DefiSource>ID6</DefiSource></TCMLS>");
		log.debug(di.getId());
	}

	/**
	 * Backfills index columns in two tables with the form "R." + (number - 1) + "I": SemanticEdit
	 * rows use their own id, and RelatedTCMLS rows use their current numeric RelatedIndex.
	 */
	public void alter() throws SQLException {
		OracleConnection con = new OracleConnection();
		Connection conn = con.getConn();
		try {
		// Only rows with a null index are selected, so a rerun skips rows that were already
		// filled.
		String check = "select ID from SemanticEdit where SemanticEditIndex is null";
		PreparedStatement checkStmt = conn.prepareStatement(check);
		String modify = "update SemanticEdit set SemanticEditIndex = ? where Id = ?";
		PreparedStatement modifyStmt = conn.prepareStatement(modify);
		ResultSet rs = checkStmt.executeQuery();
		while (rs.next()) {
			int id = rs.getInt("id");
			// For an id of 5 this writes R.4I.
			String rindex = "R." + (id - 1) + "I";
			modifyStmt.setString(1, rindex);
			modifyStmt.setInt(2, id);
			modifyStmt.execute();
		}
		rs.close();
		checkStmt.close();
		modifyStmt.close();

		// Rows whose index already starts with R. are not selected, so converted rows are left
		// alone; rows with a null RelatedIndex are not matched by NOT LIKE either.
		check = "select * from RelatedTCMLS where RelatedIndex not like 'R.%'";
		checkStmt = conn.prepareStatement(check);
		modify = "update RelatedTCMLS set RelatedIndex = ? where Id = ?";
		modifyStmt = conn.prepareStatement(modify);
		rs = checkStmt.executeQuery();
		while (rs.next()) {
			int id = rs.getInt("id");
			// The remaining RelatedIndex values are read as integers, so this step expects them to
			// be numeric; a stored 12 becomes R.11I.
			int relatedid = rs.getInt("RelatedIndex");
			String rindex = "R." + (relatedid - 1) + "I";
			modifyStmt.setString(1, rindex);
			modifyStmt.setInt(2, id);
			modifyStmt.execute();
		}
		rs.close();
		checkStmt.close();
		modifyStmt.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Loads an existing concept by id and applies modify(subId) before building the XML, so the
	 * printed XML shows the state after the change.
	 */
	private void ConceptInstanceTest(int conceptId, String subId)
			throws SQLException, IOException, ParserConfigurationException,
			SAXException, NotDefinedException {
		ConceptInstance ci = new ConceptInstance(conceptId);
		ci.modify(subId);
		xmlOutput(ci.toXML());
	}

	/**
	 * The semantic type, semantic relation, relation, book and alias helpers share one pattern:
	 * load by id, log getValue, print toXML, with no modify call.
	 */
	private void SemanticTypeInstanceTest(int stiId) throws SQLException,
			IOException {
		SmtTypeInstance smt = new SmtTypeInstance(stiId);
		Map map = smt.getValue();
		MapPrint(map);
		xmlOutput(smt.toXML());
	}

	private void SemanticRelaInstanceTest(int smrId) throws SQLException,
			IOException {
		SmtRelaInstance smr = new SmtRelaInstance(smrId);
		Map map = smr.getValue();
		MapPrint(map);
		xmlOutput(smr.toXML());
	}
	
	private void RelationInstanceTest(int smrId) throws SQLException,
	IOException, ParserConfigurationException, SAXException {
		RelationInstance ri = new RelationInstance(smrId);
		Map map = ri.getValue();
	MapPrint(map);
	xmlOutput(ri.toXML());
}

	private void ExplanationInstanceTest(int smrId) throws SQLException,
			IOException, ParserConfigurationException, SAXException {
		ExplanationInstance smr = new ExplanationInstance(smrId);
		// modify runs before getValue and toXML, so both reflect the replacement Explanation text.
		smr.modify("<TCMLS>" + "<Explanation>指受血而能摄。</Explanation>" + "</TCMLS>");
		Map map = smr.getValue();
		MapPrint(map);
		xmlOutput(smr.toXML());
	}

	private void DefinitionInstanceTest(int defiId) throws SQLException,
			IOException, ParserConfigurationException, SAXException {
		DefinitionInstance defiI = new DefinitionInstance(defiId);
		// Replaces both the Definition text and its DefiSource before the map and XML are
		// produced.
		defiI.modify("<TCMLS>" + "<Definition>中医有关养生学与康复学内容的合称.</Definition>"
				+ "<DefiSource>832</DefiSource>" + "</TCMLS>");
		Map map = defiI.getValue();
		MapPrint(map);
		xmlOutput(defiI.toXML());
	}

	private void BookInstanceTest(int bookId) throws SQLException, IOException {
		BookInstance bookI = new BookInstance(bookId);
		Map map = bookI.getValue();
		MapPrint(map);
		xmlOutput(bookI.toXML());
	}

	private void AliasInstanceTest(int aliasId) throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		AliasInstance aliasI = new AliasInstance(aliasId);
		Map map = aliasI.getValue();
		MapPrint(map);
		xmlOutput(aliasI.toXML());
	}

	/**
	 * Keys are cast to String, so any other key type throws ClassCastException. Output goes to the
	 * debug log, so nothing shows unless debug logging is on for this class.
	 */
	private static void MapPrint(Map map) {
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = map.get(key);
			log.debug(key + " with value : " + value);
		}
	}

	/**
	 * Wraps the element in a new JDOM Document, so the element must not already have a parent or
	 * belong to another document.
	 */
	private static void xmlOutput(org.jdom.Element ele) throws IOException {

		org.jdom.Document tcmls = new org.jdom.Document(ele);

		XMLOutputter outputter = new XMLOutputter();

		// Sets the encoding that is named in the XML declaration and used for the bytes written to
		// System.out.
		outputter.setFormat(outputter.getFormat().setEncoding("GBK"));

		outputter.output(tcmls, System.out);

	}
}
