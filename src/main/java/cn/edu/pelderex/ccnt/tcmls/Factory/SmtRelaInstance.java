/*
 * Maps one standard row (isStd = 1) of the Relation table to an object. The object can be loaded
 * by ID, created from an XML string, found by RelaName, updated one column at a time or through an
 * XML diff, and written out as a JDOM element. Each method that touches the database gets its own
 * connection from OracleConnection and closes it in a finally block. The modify method and the XML
 * constructor end with reload, so the fields and the value map are re-read from the stored row.
 * The individual setters change a column and its field but leave the value map as loaded.
 */
package cn.edu.pelderex.ccnt.tcmls.Factory;

import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Model.Instance;
import cn.edu.pelderex.ccnt.tcmls.Util.Utilities;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SmtRelaInstance implements Instance {
		
	private static final Logger log = Logger.getLogger(SmtRelaInstance.class);
	private String relaName = "";
	private String definition = "";
	private String nameEn = "";
	private String application = "";
	/**
	 * Stays -1 when no row was loaded; toXML leaves out the ID element in that case.
	 */
	private int id = -1;
	private String relaStatus = "";
	private String reason = "";
	private String source = "";
	/**
	 * Insertion-ordered snapshot filled by encapsulateValue. Its keys differ from column names in
	 * places, such as "RelationSource" and "app".
	 */
	private Map<String, Object> value = new LinkedHashMap<String, Object>();
		
	/**
	 * Only this.id is taken from the row. If no standard row matches, the parameter is never
	 * copied, so id stays -1 and every string field stays "".
	 */
	public SmtRelaInstance(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		
		String sql = "select * from Relation where id = '"+ id + "' and isStd = 1";
		try {
		ResultSet rs = stmt.executeQuery(sql);		
		if (rs.next()) {
			relaName = rs.getString("RelaName");
			definition = rs.getString("Definition");
			nameEn = rs.getString("NameEN");
			application = rs.getString("App");
			this.id = rs.getInt("ID");
			relaStatus = rs.getString("RelaStatus");
			reason = rs.getString("Reason");
			source = rs.getString("RelaSource");
			// Must run after the fields are assigned, since it copies their current values into
			// the map.
			encapsulateValue();
		} else {
			log.info("Undefined SemanticRelation!");
		}		
		rs.close();
		} finally {
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Reads this relation back from the database into the fields
	 */
	private void reload() throws SQLException {
		// A fresh instance does the query. id is not copied back, so if the row is gone the
		// strings become "" while this.id keeps its value.
		SmtRelaInstance read = new SmtRelaInstance(id);
		relaName = read.relaName;
		definition = read.definition;
		nameEn = read.nameEn;
		application = read.application;
		relaStatus = read.relaStatus;
		reason = read.reason;
		source = read.source;
		value = read.value;
	}

	/**
	 * Called only when the ID constructor finds a row, so the map reflects the fields at load
	 * time.
	 */
	private void encapsulateValue() {
		value.put("ID", id);
		value.put("RelaName", relaName);
		value.put("Definition", definition);
		value.put("RelationSource", source);
		value.put("RelationStatus", relaStatus);
		value.put("Reason", reason);
		value.put("NameEN", nameEn);
		value.put("app", application); 
	}

	
	public String getDefinition() {
		return definition;
	}

	/**
	 * The column is written first; if setColumn throws, the assignment below is skipped and the
	 * field keeps its old value.
	 */
	public void setDefinition(String definition) throws SQLException {
		setColumn("Definition", definition);
		this.definition = definition;
	}

	
	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) throws SQLException {
		setColumn("NameEN", nameEn);
		this.nameEn = nameEn;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) throws SQLException {
		setColumn("App", application);
		this.application = application;
	}

	public String getRelaName() {
		return relaName;
	}

	public void setRelaName(String relaName) throws SQLException {
		setColumn("RelaName", relaName);
		this.relaName = relaName;
	}

	/**
	 * The column name is concatenated into the SQL, so callers pass fixed column names; the value
	 * is bound as a parameter. For example, setRelaStatus("x") on id 5 runs "update Relation set
	 * RelaStatus = ? where ID = 5" with "x".
	 */
	private void setColumn(String column, Object value) throws SQLException {
		Connection conn = new OracleConnection().getConn();	
		String str = "";
		try {
			// A non-String value is cast to a Map and its first key is stored; a null value throws
			// NullPointerException before any update.
			if(value.getClass().getSimpleName().equals("String")) {
				str = (String)value;
			} else {
				str = (String)((Map<String, Object>)value).keySet().iterator().next();
			}
			
			String sql = "update Relation set " + column + " = ? where ID = " + id;
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, str);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			// Rethrowing after printing lets the calling setter abort before it changes its field.
			throw e;
		} finally {
			conn.close();
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Changes only the in-memory id; later setColumn, modify and reload calls target the row with
	 * this id.
	 */
	protected void setId(int id) {
		this.id = id;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) throws SQLException {
		setColumn("Reason", reason);
		this.reason = reason;
	}

	public String getRelaStatus() {
		return relaStatus;
	}

	public void setRelaStatus(String relaStatus) throws SQLException {
		setColumn("RelaStatus", relaStatus);
		this.relaStatus = relaStatus;
	}

	public Map<String, Object> getValue() {
		return value;
	}

	/**
	 * Replaces the map without touching the fields or the database.
	 */
	public void setValue(Map<String, Object> value) {
		this.value = value;
	}

	/**
	 * Builds a TCMLS element with Type="SemanticRelation" and one child per non-null, non-empty
	 * field. For id 7 with only relaName "A" set, it yields ID 7 and RelaName A. Child names
	 * follow the column names, not the value map keys.
	 */
	public Element toXML() {
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "SemanticRelation");
		if(id!=-1)
		{   Element e1=new Element("ID").addContent(id+"");
		    root.addContent(e1);
		}
		if(relaName!=null&&!relaName.equals(""))
		{
			Element e2=new Element("RelaName").addContent(relaName);
			root.addContent(e2);
		}
		if(nameEn!=null&&!nameEn.equals(""))
		{
			Element e3=new Element("NameEN").addContent(nameEn);
			root.addContent(e3);
		}
		if(relaStatus!=null&&!relaStatus.equals(""))
		{
			Element e4=new Element("RelaStatus").addContent(relaStatus);
			root.addContent(e4);
		}
		if(reason!=null&&!reason.equals(""))
		{
			Element e5=new Element("Reason").addContent(reason);
			root.addContent(e5);
		}
		if(definition!=null&&!definition.equals(""))
		{
			Element e6=new Element("Definition").addContent(definition);
			root.addContent(e6);
		}
		if(source!=null&&!source.equals(""))
		{
			Element e7=new Element("RelaSource").addContent(source);
			root.addContent(e7);
		}
		if(application!=null&&!application.equals(""))
		{
			Element e8=new Element("App").addContent(application);
			root.addContent(e8);
		}		
		
		return root;
	}

	/**
	 * Compares six XML tags against the current fields and updates only the columns that differ;
	 * App is not handled. A missing or empty tag reads as "", so it clears a non-empty column.
	 * Example: fields A/B with all others empty, and XML RelaName A, NameEN C, gives set " NameEN
	 * = ? " with params ["C"].
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
		
		// values bound in the order their columns are appended to the set clause
		List<String> params = new ArrayList<String>();
		String sql = "update Relation ";
		String set = "" ;
		// Tracks whether a column is already in the set clause, so that a comma is put before the
		// next one.
		boolean isFirst = true ;
		String value = "";
		
		NodeList list = doc.getElementsByTagName("RelaName");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		// A null field never equals the read value, so a null field always counts as changed.
		if(!value.equals(relaName))
		{
			set+=" RelaName = ? ";
			params.add(value);
			isFirst = false ;
		}
		
		value = "";
		list = doc.getElementsByTagName("NameEN");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		if(!value.equals(nameEn))
		{
			if(!isFirst)
				set+=" , " ;
			else
				isFirst = false ;
			set+=" NameEN = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Definition");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		if(!value.equals(definition))
		{
			if(!isFirst)
				set+=" , " ;
			else
				isFirst = false ;
			set+=" Definition = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("RelaSource");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		if(!value.equals(source))
		{
			if(!isFirst)
				set+=" , " ;
			else
				isFirst = false ;
			set+=" RelaSource = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("RelaStatus");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		if(!value.equals(relaStatus))
		{
			if(!isFirst)
				set+=" , " ;
			else
				isFirst = false ;
			set+=" RelaStatus = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Reason");
		if(list.getLength()>0&&list.item(0).getFirstChild()!=null)
			value = list.item(0).getFirstChild().getNodeValue();
		if(!value.equals(reason))
		{
			if(!isFirst)
				set+=" , " ;
			else
				isFirst = false ;
			set+=" Reason = ? ";
			params.add(value);
		}
		
		value = "";
		
		try {
		// With no changes no statement runs and no reload happens; the connection is still closed.
		if(!set.equals(""))
		{
		  // The set clause and params were built in the same order. JDBC parameters are 1-based,
		  // hence i + 1 below.
		  sql +=" set " + set + " where id = " + id;
		  PreparedStatement stmt = conn.prepareStatement(sql);
		  for (int i = 0; i < params.size(); i++)
			  stmt.setString(i + 1, params.get(i));
		  stmt.execute();
		  stmt.close();
		  // Re-reads the row so the fields and value map match what was stored.
		  reload();
		}
		} finally {
			conn.close();
		}
  }
	
	public String getSource() {
		return source;
	}

	public void setSource(String source) throws SQLException {
		setColumn("RelaSource", source);
		this.source = source;
	}

	/**
	 * Returns every standard ID with this exact RelaName; the list is empty when none match, and
	 * more than one is only logged.
	 */
	public static List<Integer> relaSearch(String rela) throws SQLException {
		List<Integer> result = new ArrayList<Integer>();
		Connection conn = new OracleConnection().getConn();
		String sql = "select ID from Relation where RelaName = ? and isStd = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, rela);
		try {
			ResultSet rs = stmt.executeQuery();		
			while (rs.next()) {
				result.add(rs.getInt("ID"));
			}
		} finally {
			stmt.close();
			conn.close();
		}
		if(result.size()>1)
			log.info("Relation " + rela + " has multiple value");
		return result;
	}
	
	/**
	 * Reads six tags (not App), each defaulting to "". It then either reuses an existing standard
	 * row with that name or inserts one, and loads it.
	 */
	public SmtRelaInstance(String ins) throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		String relaName = "";
		String nameEN = "";
		String defi = "";
		String source = "";
		String status = "";
		String reason = "";		

		NodeList list = doc.getElementsByTagName("RelaName");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			relaName = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("NameEN");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			nameEN = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("Definition");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			defi = list.item(0).getFirstChild().getNodeValue();
		}

		list = doc.getElementsByTagName("RelaSource");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			source = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("RelaStatus");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			status = list.item(0).getFirstChild().getNodeValue();
		}

		list = doc.getElementsByTagName("Reason");

		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			reason = list.item(0).getFirstChild().getNodeValue();
		}

		// If a row with this name already exists, the other XML values are ignored and the stored
		// values win.
		createSmtRelaInstance(relaName, nameEN, defi, source, status, reason);
		// Depends on createSmtRelaInstance having set id. If it did not, reload queries -1, finds
		// nothing and leaves the strings empty.
		reload();

	}
		
	/**
	 * Matching is by RelaName among standard rows only. On a match it records that ID and inserts
	 * nothing. Otherwise it inserts with isStd = 1 and no App, then looks the ID up again by name.
	 */
	public void createSmtRelaInstance(String rela, String nameen, String defi, String source, String status, String reason) throws SQLException {
	
		Connection conn = new OracleConnection().getConn();
		String sql = "select * from Relation where RelaName = ? and isStd = 1"; 
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, rela);
		try {
		ResultSet rs = stmt.executeQuery();		
		
		if(rs.next()) {
			log.info("existed ID is " + rs.getInt("ID")); 	
			id = rs.getInt("ID");
			rs.close();
			// The finally block still closes the statement and connection on this early return.
			return;
		}
		// Closed here because the variable is reused; the finally block closes whichever statement
		// it holds last.
		stmt.close();		
			
		sql = "Insert into Relation (RelaName, NameEN, Definition, RelaSource, RelaStatus, Reason, isStd) values (?, ?, ?, ?, ?, ?, 1)";
		stmt = conn.prepareStatement(sql);
		stmt.setString(1, rela);
		stmt.setString(2, nameen);
		stmt.setString(3, defi);
		stmt.setString(4, source);
		stmt.setString(5, status);
		stmt.setString(6, reason);		
		stmt.execute();
		stmt.close();
		
		// The new ID is found by name, so if several standard rows share the name, the first row
		// returned is taken.
		sql = "select ID from Relation where RelaName = ?  and isStd = 1"; 
		stmt = conn.prepareStatement(sql);
		stmt.setString(1, rela);		
		rs = stmt.executeQuery();			
		
		if(rs.next()) {			
			id = rs.getInt("ID"); 
		}else {
			// Logged when the freshly inserted row cannot be found again; id then keeps its
			// previous value.
			log.error("数据丢失 Type 语义关联" + rela);
		}
		
		rs.close();
		} finally {
			stmt.close();
			conn.close();
		}
	}
	

}
