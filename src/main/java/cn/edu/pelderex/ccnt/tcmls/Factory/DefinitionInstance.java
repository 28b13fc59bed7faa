/*
 * Maps one Definition row, holding its text and a single source, to an object that can be loaded
 * by ID, created from XML, updated by setter or from XML, and written as a JDOM element. The
 * DefiSource column holds either a ToolBook ID or free text. Loading turns it into a one-entry map
 * from book ID to book name, using -1 when the text is not an ID. Database methods open their own
 * connection through OracleConnection. The XML-driven methods end with reload, so the fields and
 * the value map follow the stored row.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DefinitionInstance implements Instance{
	/**
	 * logger
	 */
	private static final Logger log = Logger.getLogger(DefinitionInstance.class);

	/**
	 * Stays -1 until a row is loaded or inserted; the updates use it as their key, and toXML uses
	 * -1 to leave out the ID element.
	 */
	int id = -1;
	// Collection of Book sources
	private Map<Integer, String> source = new LinkedHashMap<Integer, String>();

	// the text of the definition
	private String definition = "";

	// 值的封装
	private Map<String, Object> value = new LinkedHashMap<String, Object>();

	/**
	 * Resolves DefiSource while loading. Text that parses as an int becomes the key, and the name
	 * of the ToolBook with that ID becomes the value; if no such book exists, the numeric text
	 * stays as the value. If parsing or the lookup fails, the key is -1 and the raw text is kept.
	 * Example: "12" with book 12 named X gives {12=X}, and "Some book" gives {-1=Some book}. A
	 * missing row leaves the defaults and is only logged.
	 */
	public DefinitionInstance(int id)  throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String tmp = "";
		int defID = -1;
		Statement stmt = conn.createStatement();
		// A second Statement is needed because a new query on stmt would close rs while its row is
		// still being read.
		Statement select = conn.createStatement();
		String sql = new StringBuilder("select * from Definition ")
		.append("where ID = '").append(id).append("'")
		.toString();
		try{
			ResultSet rs = stmt.executeQuery(sql);
			ResultSet rs2 = null;
			if(rs.next()){
				definition = rs.getString("Definition");
				this.id = rs.getInt("ID");

				tmp = rs.getString("DefiSource");
				// inexistent book
				try{
					// A null DefiSource also ends up in the catch, because parseInt rejects null.
					defID = Integer.parseInt(tmp);
					sql = new StringBuilder("select BookName from ToolBook where id = '").append(defID).append("'").toString();
					rs2 = select.executeQuery(sql);
					if(rs2.next())
						tmp = rs2.getString("BookName");
					rs2.close();
				}catch(Exception e){
					log.info(new StringBuilder("This is a undefined book with name ").append(tmp).toString());
					defID = -1;
					log.error(e);
				}

				source.put(defID, tmp);
				this.encapsulateValue();
			}else{

				log.info("Undefined Definition!");
			}
			rs.close();
		}catch(Exception e){
			log.error(e);
			throw e;
		}finally{
			stmt.close();

			select.close();
			conn.close();
		}
	}

	/**
	 * Reads this definition back from the database into the fields
	 */
	private void reload() throws SQLException{
		// Copies the text and both maps from a freshly loaded copy; id is kept.
		DefinitionInstance read = new DefinitionInstance(this.id);
		this.definition = read.definition;
		this.source = read.source;
		this.value = read.value;
	}

	/**
	 * 值的封装
	 */
	private void encapsulateValue(){
		value.put("Definition", definition);
		value.put("Source", source);
		value.put("ID", id);
	}

	/**
	 * @return the definition
	 */
	public String getDefinition() {
		return definition;
	}

	/**
	 * @param definition the definition to set
	 * @throws SQLException 
	 */
	public void setDefinition(String definition) throws SQLException {
		this.setColumn("Definition", definition);
		this.definition = definition;
	}

	/**
	 * @return the source
	 */
	public Map getSource() {
		return source;
	}

	/**
	 * @return the value
	 */
	public Map<String, Object> getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Map<String, Object> value) {
		this.value = value;
	}

	/**
	 * @param source the source to set
	 * @throws SQLException 
	 */
	public void setSource(Map<Integer, String> source) throws SQLException {
		// Only the first key is written, as text, and the book name is not stored: {12=X} writes
		// "12", and a -1 key writes "-1". An empty map makes next() throw NoSuchElementException
		// before any SQL runs.
		this.setColumn("DefiSource", source);
		this.source = source;
	}

	/**
	 * @param column, the attributes of this definition
	 * @param value
	 * @throws SQLException 
	 */
	private void setColumn(String column, Object value) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		PreparedStatement stmt = null;
		String str="";
		try {
			// Any value that is not a String is cast to Map, so other types raise
			// ClassCastException.
			if(!value.getClass().getSimpleName().equals("String"))
				str = String.valueOf(((Map)value).keySet().iterator().next());
			else
				str = (String)value;
			String sql = new StringBuilder("update Definition set ").append(column)
			.append(" = ? where ID = ")
			.append(this.id).toString();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, str);
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(stmt!=null) stmt.close();
			conn.close();
		}
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	protected void setId(int id) {
		this.id = id;
	}

	/**
	 * Gives one DefiSource per map entry, with the name as text and the key as its ID attribute;
	 * {12=X} gives ID "12" and text X.
	 */
	public Element toXML() {

		//		root
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "Definition");

		if(this.id!=-1){
			Element e1 = new Element("ID").addContent(new StringBuilder().append(this.id).toString());
			root.addContent(e1);
		}


		if (this.definition != null && !this.definition.equals("")){
			Element e2 = new Element("Definition").addContent(this.definition);
			root.addContent(e2);
		}

		//		SOURCE BOOKS
		Iterator it = this.source.keySet().iterator();
		while(it.hasNext()){
			int key = (Integer)it.next();
			String value = this.source.get(key);
			Element e3 = new Element("DefiSource").addContent(value);
			e3.setAttribute("ID", new StringBuilder().append(key).toString());
			root.addContent(e3);
		}
		return root;
	}

	/**
	 * Always inserts a new row from the first Definition and DefiSource texts, each "" when
	 * absent; unlike books, no existing row is reused.
	 */
	public DefinitionInstance(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		String def = "", source = "";
		NodeList list = doc.getElementsByTagName("Definition");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			def = list.item(0).getFirstChild().getNodeValue();// 定义
		list = doc.getElementsByTagName("DefiSource");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			source = list.item(0).getFirstChild().getNodeValue();// 源
		this.createDefInstance(def, source);
		this.reload();
	}

	/**
	 * If no generated key comes back, id stays -1, and reload then finds no row.
	 */
	private void createDefInstance(String def, String source) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into Definition (Definition, DefiSource) values (?, ?)";
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		try{
			stmt.setString(1, def);
			stmt.setString(2, source);
			stmt.execute();

			// Get ID
			ResultSet rs = stmt.getGeneratedKeys();
			if(rs.next())
				this.id = rs.getInt("ID");
			rs.close();
		}catch(Exception e){
			log.error(new StringBuilder("Create Definition ")
			.append(def).append(" Error").toString());
			log.error(e);
			throw e;
		}finally{
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Create a definition with a specified ID
	 * @param id
	 * @param def
	 * @param source
	 * @throws SQLException
	 */
	private void createDefInstance(int id, String def, String source) throws SQLException{
		// Uses the caller's ID instead of a generated one; this.id is set only after the insert
		// succeeds.
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into Definition (ID, Definition, DefiSource) values (?, ?, ?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		stmt.setString(2, def);
		stmt.setString(3, source);
		stmt.execute();
		this.id = id;
		stmt.close();
		conn.close();
	}

	/**
	 * Updates Definition when its text differs, and DefiSource when the new source differs from
	 * the loaded one or is empty. Exceptions propagate after the statement and connection are
	 * closed.
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
		PreparedStatement stmt = null;
		String sql = "update Definition ";
		List<String> params = new ArrayList<String>();
		String set = "";
		boolean isFirst=true;

		//		DEFINITION
		String def = "";
		String source = "";
		NodeList list = doc.getElementsByTagName("Definition");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			def = list.item(0).getFirstChild().getNodeValue();// 定义
		if(!def.equals(this.definition)){
			set = new StringBuilder(set).append(" Definition = ? ").toString();
			params.add(def);
			isFirst=false;
		}

		//		Source
		list = doc.getElementsByTagName("DefiSource");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			source = list.item(0).getFirstChild().getNodeValue();// 源
		// a source that is no number names an undefined book, kept under -1
		if(!source.equals("") && !(source.matches("\\d+") ? this.source.containsKey(Integer.valueOf(source)) : source.equals(this.source.get(-1)))){
			// The comma is needed only when Definition is already in the SET clause.
			if(!isFirst){
				set = new StringBuilder(set).append(" , ").toString();
				isFirst=false;
			}
			set = new StringBuilder(set).append(" DefiSource = ?").toString();
			params.add(source);
		}else if(source.equals("")){
			if(!isFirst){
				set = new StringBuilder(set).append(" , ").toString();
				isFirst=false;
			}
			set = new StringBuilder(set).append(" DefiSource = ?").toString();
			params.add(source);
		}

		// SET is needed to be appended to the sql statement
		try{
			if(!set.equals("")){
				sql = new StringBuilder(sql).append(" set ").append(set).append(" where id = ").append(this.id).toString();
				stmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				this.reload();
			}
		}finally{
			if(stmt!=null) stmt.close();
			conn.close();
		}
	}

}
