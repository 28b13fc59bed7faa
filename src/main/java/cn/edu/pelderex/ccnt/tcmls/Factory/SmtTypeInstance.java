/*
 * Represents one standard row (isStd = 1) of the Type table as an object. The object can be loaded
 * by id, created or matched from an XML string, updated column by column or from XML, and rendered
 * back to a JDOM element. Each database operation opens its own Oracle connection and closes it
 * before returning. The id field ties the object to its row: the id constructor and
 * createSmtRelaInstance set it, and setColumn, modify and reload all address the row through it.
 * After a write through modify or the XML constructor, reload re-reads the row so the fields and
 * the value map match what is stored.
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

public class SmtTypeInstance implements Instance {
	private static final Logger log = Logger
			.getLogger(SmtTypeInstance.class);

	/**
	 * Stays -1 until a matching standard row is found; toXML leaves the ID element out while it is
	 * -1.
	 */
	private int id = -1;
	private String typeName = "";
	private String definition = "";
	private String nameEn = "";
	private String typeStatus = "";
	private String reason = "";
	private String source = "";

	//封装单一类型的相关属性信息
	private Map<String, Object> value = new LinkedHashMap<String, Object>();

	/**
	 * Looks the row up by id among standard types only. When no row matches, the string fields
	 * keep their empty defaults, id stays -1 and the value map stays empty, so callers must check
	 * getId to tell a miss from a hit.
	 */
	public SmtTypeInstance(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();

		String sql = new StringBuilder(
				"select * from Type where id = '").append(id)
				.append("'").append(" and isStd = 1").toString();

		try {
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				typeName = rs.getString("TypeName");
				definition = rs.getString("Definition");
				nameEn = rs.getString("NameEN");
				typeStatus = rs.getString("TypeStatus");
				reason = rs.getString("reason");
				source = rs.getString("TypeSource");
				this.id = id;
				// The map is filled only after every field is set, so its entries mirror the row
				// just read.
				encapsulateValue();
			} else {
				log.debug("Undefined SemanticType!");
			}
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder(
					"Get SemanticType ")
					.append(id).append(" Error")
					.toString());
			log.error(e);
			// The error is logged and rethrown, and the finally block still closes the statement
			// and the connection.
			throw e;
		} finally {
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Reads this type back from the database into the fields
	 */
	private void reload() throws SQLException {
		// Builds a throwaway instance through the id constructor, which opens its own connection,
		// and copies its state. If the row no longer matches isStd = 1, the fields are reset to
		// empty strings and the value map becomes empty.
		SmtTypeInstance read = new SmtTypeInstance(id);
		typeName = read.typeName;
		definition = read.definition;
		nameEn = read.nameEn;
		typeStatus = read.typeStatus;
		reason = read.reason;
		source = read.source;
		value = read.value;
	}

	/**
	 * Keys follow the column names used elsewhere, and the LinkedHashMap keeps them in this
	 * insertion order when iterated.
	 */
	private void encapsulateValue() {
		value.put("TypeName", typeName);
		value.put("Definition", definition);
		value.put("NameEN", nameEn);
		value.put("TypeSource", source);
		value.put("TypeStatus", typeStatus);
		value.put("Reason", reason);
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) throws SQLException {
		// The column is written before the field, so if the update throws, the object keeps its
		// old value; setters never touch the value map.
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

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) throws SQLException {
		setColumn("TypeName", typeName);
		this.typeName = typeName;
	}
	
	/**
	 * Returns the live map rather than a copy, so changes the caller makes show up in this object.
	 */
	public Map<String, Object> getValue() {
		return value;
	}

	public void setValue(Map<String, Object> value) {
		this.value = value;
	}
	
	// a non-String value is taken as a map whose first key holds the text
	private void setColumn(String column, Object value)
			throws SQLException {
		Connection conn = new OracleConnection().getConn();
		PreparedStatement stmt = null;

		String sql;
		String text = "";

		try {
			// Compares the simple name of the runtime class, so a null value throws
			// NullPointerException here before any SQL runs, and a Map with no keys fails at
			// next().
			if (!value.getClass().getSimpleName().equals("String")) {
				text = (String) ((Map)value).keySet().iterator().next();
			} else {
				text = (String) value;
			}
			// The column name is spliced into the SQL text while the value goes through a bind
			// parameter; every caller in this class passes a fixed column name.
			sql = new StringBuilder("update Type set ").append(column)
					.append(" = ? where ID = ")
					.append(id).toString();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, text);
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	public int getId() {
		return id;
	}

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

	public String getTypeStatus() {
		return typeStatus;
	}

	public void setTypeStatus(String typeStatus) throws SQLException {
		setColumn("TypeStatus", typeStatus);
		this.typeStatus = typeStatus;
	}
	
	/**
	 * Emits only non-empty fields, in a fixed order that differs from the getters. For example, id
	 * 5 with only TypeName "A" set yields a TCMLS element with Type="SemanticType" holding ID 5
	 * and then TypeName A.
	 */
	public Element toXML() {
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "SemanticType");
		
		if(id != -1) {
			Element e1 = new Element("ID").addContent((new StringBuilder()).append(id).toString());
			root.addContent(e1);
		}
		if(typeName != null && !typeName.equals("")) {
			Element e2 = new Element("TypeName").addContent(typeName);
			root.addContent(e2);
		}
		if(nameEn != null && !nameEn.equals("")) {
			Element e3 = new Element("NameEN").addContent(nameEn);
			root.addContent(e3);
		}
		if(typeStatus != null && !typeStatus.equals("")) {
			Element e4 = new Element("TypeStatus").addContent(typeStatus);
			root.addContent(e4);
		}
		if(reason != null && !reason.equals("")) {
			Element e5 = new Element("Reason").addContent(reason);
			root.addContent(e5);
		}
		if(definition != null && !definition.equals("")) {
			Element e6 = new Element("Definition").addContent(definition);
			root.addContent(e6);
		}
		if(source != null && !source.equals("")) {
			Element e7 = new Element("TypeSource").addContent(source);
			root.addContent(e7);
		}
		return root;
	}
	
	/**
	 * Builds one UPDATE holding only the columns whose XML text differs from the current field. A
	 * missing or empty tag counts as "", so it clears a column that currently holds text. For
	 * example, if typeName is "A", reason is "R" and the XML holds TypeName "B" but no Reason, the
	 * SQL becomes update Type set TypeName = ?, Reason = ? where id = … with the parameters B and
	 * "". The bind order matches the order in which columns were appended.
	 */
	public void modify(final String ins) throws SQLException, ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();

		PreparedStatement stmt = null;

		String sql = "update Type ";
		List<String> params = new ArrayList<String>();
		String set = "";
		boolean isFirst = true; 

		String value = "";
		NodeList list = doc.getElementsByTagName("TypeName");
		// Only the first element with the tag is used, and only the text of its first child node.
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(typeName)) {
			set += " TypeName = ? ";
			params.add(value);
			isFirst = false;
		}

		value = "";
		list = doc.getElementsByTagName("NameEN");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(nameEn)) {
			// isFirst puts a comma before every column except the first one added.
			if(!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " NameEN = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Definition");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(definition)) {
			if(!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " Definition = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("TypeSource");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(source)) {
			if(!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " TypeSource = ? ";
			params.add(value);
		}

		value = "";
		list = doc.getElementsByTagName("TypeStatus");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(typeStatus)) {
			if(!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " TypeStatus = ? ";
			params.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Reason");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(reason)) {
			if(!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " Reason = ? ";
			params.add(value);
		}
		value = "";
		
		try {
			// When nothing changed, no SQL runs and reload is skipped.
			if (!set.equals("")) {
				sql += new StringBuilder(" set ")
						.append(set).append(" where id = ")
						.append(id).toString();
				stmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++) {
					stmt.setString(i + 1, params.get(i));
				}
				stmt.execute();
				// reload runs while this method's connection is still open, and it uses a second
				// connection of its own.
				reload();
			}
		} catch (Exception e) {
			log.error(new StringBuilder(
					"Modification of SemanticType ")
					.append(typeName).append(" Error")
					.toString());
			log.error(e);
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			conn.close();
		}
	}
	
	/**
	 * Returns the IDs of all standard rows with exactly this TypeName. Errors are logged and not
	 * rethrown, so a failure returns whatever IDs were gathered so far, possibly an empty list.
	 */
	public static List<Integer> typeSearch(final String type) throws SQLException {
		List<Integer> result = new ArrayList<Integer>();
		Connection conn = new OracleConnection().getConn();
		String sql = "select ID from Type where TypeName = ? and isStd = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, type);
		try {
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				result.add(rs.getInt("ID"));
			}
			if(result.size() > 1) {	//该type在数据库中有多个值
				log.info(new StringBuilder("Type ").append(type).append(" has multiple value").toString());
			}
		} catch (Exception e) {
			log.error(new StringBuilder(
				"Type Search ").append(type).append(" Error")
				.toString());
			log.error(e);
		} finally {
			conn.close();
		}
		return result;
	}
	
	/**
	 * Reads the six tags, then either adopts an existing standard type with the same TypeName or
	 * inserts a new one, and finally reloads from the database. When a match already exists, the
	 * other tags in the XML have no effect, because reload replaces the fields with the stored
	 * row.
	 */
	public SmtTypeInstance(final String ins) throws SQLException, ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		
		String typeName = "";
		String nameEN = "";
		String defi = "";
		String source = "";
		String status = "";
		String reason = "";
		NodeList list = doc.getElementsByTagName("TypeName");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			typeName = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("NameEN");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			nameEN = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("Definition");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			defi = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("TypeSource");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			source = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("TypeStatus");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			status = list.item(0).getFirstChild().getNodeValue();
		}
		list = doc.getElementsByTagName("Reason");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			reason = list.item(0).getFirstChild().getNodeValue();
		}
		createSmtRelaInstance(typeName, nameEN, defi, source, status, reason);
		reload();
	}
	
	/**
	 * Sets id from the first standard row named type, inserting one with isStd = 1 when none
	 * exists. The new id comes from a second query by name rather than from the insert itself. If
	 * that query finds nothing, id is left unchanged and only an error is logged.
	 */
	public void createSmtRelaInstance(
			final String type, final String nameen, final String defi, 
			final String source, final String status, final String reason) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String sql = "select * from Type where TypeName = ? and isStd = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, type);
		try {
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				id = rs.getInt("ID");
				rs.close();
			} else {
				//添加一个标准类型
				stmt.close();
				sql = "Insert into Type (TypeName, NameEN, Definition, TypeSource, TypeStatus, Reason, isStd) values (?, ?, ?, ?, ?, ?, 1)";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, type);
				stmt.setString(2, nameen);
				stmt.setString(3, defi);
				stmt.setString(4, source);
				stmt.setString(5, status);
				stmt.setString(6, reason);
				stmt.execute();
				stmt.close();
				sql = "select ID from Type where TypeName = ?  and isStd = 1";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, type);
				rs = stmt.executeQuery();
				if(rs.next()) {
					id = rs.getInt("ID");
				} else {	//创建不成功
					log.error(new StringBuilder(
								"数据丢失 Type 语义类型")
								.append(type)
								.toString());
				}
				rs.close();
			}
		} catch (Exception e) {
			log.error(new StringBuilder(
					"Modification of SemanticType of ")
					.append(typeName).append(" Error")
					.toString());
			log.error(e);
			throw e;
		} finally {
			// stmt is whichever statement was prepared last, so the reassignments in the insert
			// branch decide which one is closed here.
			stmt.close();
			conn.close();
		}
	}
}
