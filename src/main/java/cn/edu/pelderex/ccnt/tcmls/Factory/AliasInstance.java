/*
 * Maps one row of the Alias table to an object: it loads the row by ID, inserts a new row from an
 * XML string, or updates it column by column. Each database method gets its own connection from a
 * new OracleConnection, so no connection is shared between calls. Loaded columns are kept in
 * fields and copied into the value map, and the NameSource column is resolved against ToolBook
 * into the source map. The XML constructor inserts first and then reloads the row by its generated
 * ID, while modify writes only the changed fields and then reloads. toXML renders the current
 * fields back as a JDOM element.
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

public class AliasInstance implements Instance {
	private static final Logger log = Logger.getLogger(AliasInstance.class);
	private String nameType = "";
	private String nameTime = "";
	private String alias = "";
	private String aliasStatus = "";
	private String reason = "";
	private String aliasIndex = "";
	private Map<Integer, String> source = new LinkedHashMap<Integer, String>(); // book id -> book name, -1 for an undefined book
	/**
	 * Stays -1 until a row is read or inserted; toXML leaves out the ID element while it is still
	 * -1.
	 */
	private int id = -1;
	/**
	 * Holds a copy of the loaded row keyed by column name and is filled by encapsulateValue; the
	 * NameSource entry holds the source map itself rather than a string.
	 */
	private Map<String, Object> value = new LinkedHashMap<String, Object>();

	/**
	 * Loads the row with this ID; when no row matches, the fields keep their defaults and only a
	 * log line records it.
	 */
	public AliasInstance(int id) throws SQLException {
		getInstance(id, "");
	}

	/**
	 * Each field takes the text of the first matching element's first child. It stays "" when the
	 * tag is missing or empty, so absent tags are inserted as empty strings.
	 */
	public AliasInstance(String ins) throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		String alias = "";
		String source = "";
		String nametime = "";
		String nametype = "";
		String status = "";
		String reason = "";
		NodeList list;
		// AliasName
		list = doc.getElementsByTagName("Alias");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			alias = list.item(0).getFirstChild().getNodeValue();

		list = doc.getElementsByTagName("NameSource");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			source = list.item(0).getFirstChild().getNodeValue();

		list = doc.getElementsByTagName("NameTime");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			nametime = list.item(0).getFirstChild().getNodeValue();

		list = doc.getElementsByTagName("NameType");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			nametype = list.item(0).getFirstChild().getNodeValue();

		list = doc.getElementsByTagName("AliasStatus");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			status = list.item(0).getFirstChild().getNodeValue();

		list = doc.getElementsByTagName("Reason");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			reason = list.item(0).getFirstChild().getNodeValue();

		// The insert must run first because it sets this.id from the generated key, which the
		// reload then uses.
		this.createAliasInstance(alias, source, nametime, nametype, status,
				reason);
		getInstance(this.id, "");
	}

	/**
	 * Inserts a row with a database-generated ID, then stores an AliasIndex derived from that ID
	 * in a second statement.
	 */
	private void createAliasInstance(String alias, String source,
			String nametime, String nametype, String status, String reason)
			throws SQLException {
		Connection conn = (new OracleConnection()).getConn();
		String sql = "insert into Alias ( NameType, NameTime, Alias, NameSource, "
				+ "AliasStatus, Reason) values (?, ?, ?, ?, ?, ?)";
		// Naming the ID column asks the driver to return it through getGeneratedKeys.
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		stmt.setString(1, nametype);
		stmt.setString(2, nametime);
		stmt.setString(3, alias);
		stmt.setString(4, source);
		stmt.setString(5, status);
		stmt.setString(6, reason);

		Statement uStmt = conn.createStatement();

		try {
			stmt.execute();
			ResultSet rs = stmt.getGeneratedKeys();
			int id = -1;
			if (rs.next())
				id = rs.getInt("ID");
			// this.id is assigned before the decrement so the update targets the new row, while
			// the index uses one less; for example, ID 42 gives AliasIndex "T.41I".
			this.id = id;
			--id;
			sql = "update Alias set AliasIndex = '" + "T." + id + "I"
					+ "' where ID ='" + this.id + "'";
			uStmt.execute(sql);
			rs.close();
		} catch (Exception e) {
			log.error("Alias " + alias + " Creation Error!");
			log.error(e);
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (uStmt != null)
				uStmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Inserts under a caller-given ID. It reads no keys back and does not set AliasIndex.
	 */
	private void createAliasInstance(int id, String alias, String source,
			String nametime, String nametype, String status, String reason,
			String index) throws SQLException {
		Connection conn = (new OracleConnection()).getConn();
		String sql = "insert into Alias (ID, NameType, NameTime, Alias, "
				+ "NameSource, AliasStatus, Reason) values (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		stmt.setString(2, nametype);
		stmt.setString(3, nametime);
		stmt.setString(4, alias);
		stmt.setString(5, source);
		stmt.setString(6, status);
		stmt.setString(7, reason);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Reads only the first row whose ID or AliasIndex matches and fills the fields from it. It
	 * then adds one entry to source, keyed by the book id.
	 */
	private void getInstance(int id, String index) throws SQLException {
		Connection conn = (new OracleConnection()).getConn();
		Statement stmt = conn.createStatement();
		String sql = "select * from ALIAS where id = '" + id
				+ "' or AliasIndex = '" + index + "'";
		ResultSet rs = stmt.executeQuery(sql);
		String tmp = "";
		int defID = -1;
		Statement select = conn.createStatement();
		ResultSet rs2 = null;
		if (rs.next()) {
			nameTime = rs.getString("NameTime");
			nameType = rs.getString("NameType");
			alias = rs.getString("Alias");
			aliasStatus = rs.getString("AliasStatus");
			reason = rs.getString("Reason");
			this.id = rs.getInt("ID");
			aliasIndex = rs.getString("AliasIndex");
			tmp = rs.getString("NameSource");
			try {
				// A numeric NameSource is a ToolBook id. Its value becomes that book's BookName,
				// or stays the numeric text when no book has that id; for example, "7" with book
				// "B" gives source {7: "B"}.
				defID = Integer.parseInt(tmp);

				sql = "select BookName from ToolBook where id = '" + defID
						+ "'";
				rs2 = select.executeQuery(sql);
				if (rs2.next())
					tmp = rs2.getString("BookName");
				rs2.close();
			} catch (Exception e) {
				log.info("This is a undefined book with name " + tmp);
				log.error(e);
				defID = -1;
			}
			// put adds to the existing map, so a caller that reloads must clear source first, as
			// modify does.
			this.source.put(defID, tmp);
			encapsulateValue();
		} else
			log.info("Undefined Alias");
		rs.close();
		stmt.close();
		select.close();
		conn.close();
	}

	/**
	 * Called only after a row has been read; the setters write the fields but do not touch this
	 * map.
	 */
	private void encapsulateValue() {
		value.put("NameTime", nameTime);
		value.put("NameType", nameType);
		value.put("Alias", alias);
		value.put("ID", id);
		value.put("AliasIndex", aliasIndex);
		value.put("NameSource", source);
		value.put("AliasStatus", aliasStatus);
		value.put("Reason", reason);
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The column is written before the field, so a failed update throws and leaves the field
	 * unchanged; the other setters follow the same order.
	 */
	public void setAlias(String alias) throws SQLException {
		this.setColumn("Alias", alias);
		this.alias = alias;
	}

	public String getNameTime() {
		return nameTime;
	}

	public void setNameTime(String nameTime) throws SQLException {
		this.setColumn("NameTime", nameTime);
		this.nameTime = nameTime;
	}

	public String getNameType() {
		return nameType;
	}

	public void setNameType(String nameType) throws SQLException {
		this.setColumn("NameType", nameType);
		this.nameType = nameType;
	}

	public Map getSource() {
		return source;
	}

	/**
	 * Only the map's first key, the book id, reaches the NameSource column, so {7: "B"} stores
	 * "7". An empty map makes iterator().next() throw NoSuchElementException.
	 */
	@SuppressWarnings("unchecked")
	public void setSource(Map<Integer, String> source) throws SQLException {
		this.setColumn("NameSource", source);
		this.source = source;
	}

	public Map getValue() {
		return value;
	}

	public void setValue(Map<String, Object> value) {
		this.value = value;
	}

	public String getAliasIndex() {
		return aliasIndex;
	}

	protected void setAliasIndex(String aliasIndex) {
		this.aliasIndex = aliasIndex;
	}

	public String getAliasStatus() {
		return aliasStatus;
	}

	public void setAliasStatus(String aliasStatus) throws SQLException {
		this.setColumn("AliasStatus", aliasStatus);
		this.aliasStatus = aliasStatus;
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
		this.setColumn("Reason", reason);
		this.reason = reason;
	}

	@SuppressWarnings("unchecked")
	private void setColumn(String column, Object value) throws SQLException {
		Connection conn = (new OracleConnection()).getConn();
		String str = "";
		try {
			// a source map stores the book id as its first key
			if (!value.getClass().getSimpleName().equals("String"))
				str = String.valueOf(((Map) value).keySet().iterator().next());
			else
				str = (String) value;
			String sql = "update Alias set " + column + " = ?"
					+ " where ID = ?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, str);
			stmt.setInt(2, this.id);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * Builds a TCMLS element with Type="Alias". String fields become child elements in a fixed
	 * order, and only when they are non-null and non-empty.
	 */
	public Element toXML() {
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "Alias");
		if (this.id != -1) {
			Element e = new Element("ID").addContent(id + "");
			root.addContent(e);
		}
		if (aliasIndex != null && !aliasIndex.equals("")) {
			Element e = new Element("AliasIndex").addContent(aliasIndex);
			root.addContent(e);
		}
		if (alias != null && !alias.equals("")) {
			Element e = new Element("Alias").addContent(alias);
			root.addContent(e);
		}
		if (nameType != null && !nameType.equals("")) {
			Element e = new Element("NameType").addContent(nameType);
			root.addContent(e);
		}
		if (nameTime != null && !nameTime.equals("")) {
			Element e = new Element("NameTime").addContent(nameTime);
			root.addContent(e);
		}
		if (aliasStatus != null && !aliasStatus.equals("")) {
			Element e = new Element("AliasStatus").addContent(aliasStatus);
			root.addContent(e);
		}
		if (reason != null && !reason.equals("")) {
			Element e = new Element("Reason").addContent(reason);
			root.addContent(e);
		}

		// Adds one NameSource element per source entry, with the key in the ID attribute; for
		// example, {-1: "raw"} gives ID="-1".
		for (Iterator it = source.keySet().iterator(); it.hasNext();) {
			int key = (Integer) it.next();
			String value = source.get(key);
			Element e = new Element("NameSource").addContent(value);
			e.setAttribute("ID", key + "");
			root.addContent(e);
		}
		return root;
	}

	/**
	 * Collects into a single UPDATE only the fields whose XML value differs from the loaded one,
	 * and params keeps the same order as the placeholders. A missing tag counts as "", so it
	 * clears a non-empty field.
	 */
	public void modify(String ins) throws SQLException,
			ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = (new OracleConnection()).getConn();
		String sql = "update Alias ";
		String set = "";
		List<String> params = new ArrayList<String>();
		// isFirst decides whether a comma is needed before the next assignment in the SET clause.
		boolean isFirst = true;
		String value = "";
		String source = "";
		NodeList list;
		list = doc.getElementsByTagName("Alias");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(this.alias)) {
			set += " Alias = ? ";
			params.add(value);
			isFirst = false;
		}

		value = "";
		// A numeric source counts as unchanged if it is already a key of source; a text source
		// counts as unchanged if it equals the -1 entry. With {7: "B"}, "7" writes nothing and "8"
		// writes NameSource.
		list = doc.getElementsByTagName("NameSource");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			source = list.item(0).getFirstChild().getNodeValue();
		// a source that is no number names an undefined book, kept under -1
		if (!source.equals("")
				&& !(source.matches("\\d+") ? this.source.containsKey(Integer.valueOf(source))
						: source.equals(this.source.get(-1)))) {
			if (!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " NameSource = ?";
			params.add(source);
		} else {
			// An empty or missing NameSource is always written, even when the stored one is
			// already empty.
			if (source.equals("")) {
				if (!isFirst)
					set += " , ";
				else
					isFirst = false;
				set += " NameSource = ?";
				params.add(source);
			}
		}

		// value was reset to "" above, so a missing NameTime tag compares "" with the loaded
		// value.
		list = doc.getElementsByTagName("NameTime");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(nameTime)) {
			if (!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " NameTime = ? ";
			params.add(value);
		}

		value = "";
		list = doc.getElementsByTagName("NameType");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(nameType)) {
			if (!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " NameType = ? ";
			params.add(value);
		}

		value = "";
		list = doc.getElementsByTagName("AliasStatus");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(aliasStatus)) {
			if (!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " AliasStatus = ? ";
			params.add(value);
		}

		value = "";
		list = doc.getElementsByTagName("Reason");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(reason)) {
			if (!isFirst)
				set += " , ";
			else
				isFirst = false;
			set += " Reason = ? ";
			params.add(value);
		}

		value = "";
		try {
			// When nothing differs, no statement runs and the object is not reloaded.
			if (!set.equals("")) {
				sql += " set " + set + " where id = " + this.id;
				PreparedStatement stmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				stmt.close();
				// read the changed alias back
				this.source = new LinkedHashMap<Integer, String>();
				getInstance(this.id, "");
			}
		} finally {
			// This connection serves only the update, since the reload opens its own.
			conn.close();
		}
	}
}
