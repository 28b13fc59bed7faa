/*
 * Maps one row of the Account table to an object that can be loaded by ID, created or updated from
 * an XML string, and written out as a JDOM element. Each database method borrows a connection from
 * OracleConnection and closes it in a finally block. The XML constructor inserts the account
 * through createAccountInstance, which sets id, and then reload reads the row back by that id.
 * modify compares each XML field with the current fields, updates only those that differ, then
 * reloads.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AccountInstance implements Instance{
	private static final Log log = LogFactory.getLog(AccountInstance.class);
	private String username = "";
	private String password = "";
	private String affiliation = "";
	/**
	 * -1 marks a privilege or id not read from the database; toXML leaves such values out.
	 */
	private int privilege = -1;
	private int id = -1;
	private Map<String,Object> value = null;

	/**
	 * If no row has this ID, every field keeps its default, so id stays -1 and the strings stay
	 * empty.
	 */
	public AccountInstance(int id) throws SQLException{

		Connection conn = new OracleConnection().getConn();
		String sql ="select * from Account where ID = ?";
		PreparedStatement  stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next()){
				username = rs.getString("Username");
				password = rs.getString("Password");
				affiliation = rs.getString("Affiliation");
				privilege = rs.getInt("Privilege");
				this.id = rs.getInt("ID");
			}
			rs.close();
		}catch (Exception e){
			// The exception is logged and rethrown, and the finally block still closes the
			// statement and connection.
			log.error("Get User ".concat(""+id).concat("Error"));
			log.error(e);
			throw e;
		}finally{
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Each field takes the text of the first element with that tag name; a missing tag or an
	 * element with no child gives an empty string. For example, <Username>abc</Username> with no
	 * Password tag yields username abc and an empty password.
	 */
	public AccountInstance(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		String username = "", password = "", affiliation = "", privilege = "";
		NodeList list = doc.getElementsByTagName("Username");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			username = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("Password");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			password = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("Affiliation");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			affiliation = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("Privilege");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			privilege = list.item(0).getFirstChild().getNodeValue();
		createAccountInstance(username, password, affiliation, privilege );
		reload();
	}

	/**
	 * Reads this account back from the database into the fields
	 */
	private void reload() throws SQLException{
		// Copies every field but id; when no row matches, the copies are the fresh instance's
		// defaults: empty strings and privilege -1.
		AccountInstance read = new AccountInstance(id);
		username = read.username;
		password = read.password;
		affiliation = read.affiliation;
		privilege = read.privilege;
	}


	/**
	 * Inserts an account only when no row has this username; if one exists it returns at once and
	 * leaves id unchanged.
	 */
	public void createAccountInstance(String user, String pass, String aff, String pri) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql="select * from Account where Username = ?";
		PreparedStatement  stmt = conn.prepareStatement(sql);
		stmt.setString(1, user);
		try{
			ResultSet rs = stmt.executeQuery();
			if (rs.next()){
				rs.close();
				return;
			}
			stmt.close();
			// The insert leaves ID to the database, so the next query fetches it by username.
			sql = "Insert into Account(Username, Password, Affiliation, Privilege) values (?, ?, ?, ?)";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, user);
			stmt.setString(2, pass);
			stmt.setString(3, aff);
			stmt.setString(4, pri);
			stmt.execute();
			stmt.close();
			sql = "select ID from Account where Username = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, user);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getInt("ID");
			else 
				log.error("数据丢失 Account 用户名" + user);
			rs.close();
		}catch(Exception e){
			log.error("Create Account " + user + " Error");
			log.error(e);
			throw e;
		}finally{
			stmt.close();
			conn.close();
		}
	}
	/**
	 * Builds an UPDATE whose SET clause names only the columns whose XML value differs from the
	 * current field, binding the new values in params in the same order. A missing tag counts as
	 * an empty string, so it clears a non-empty column. Example: current password p and privilege
	 * 2, with XML that repeats username and affiliation and gives Password q and Privilege 3. The
	 * clause becomes " Password = ?  ,  Privilege = ? " and params becomes [q, 3].
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
		PreparedStatement stmt = null;
		String sql = "update Account ";
		String set = "" ;
		// values bound to the placeholders of the set clause, in order
		List<String> params = new ArrayList<String>();
		// Tracks whether a column is already in the SET clause, so a comma goes before each later
		// one.
		boolean isFirst = true;
		String value = "";
		NodeList list = doc.getElementsByTagName("Username");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(username)){
			set = set.concat(" Username = ? ");
			params.add(value);
			isFirst = false;
		}
		value = "";
		list = doc.getElementsByTagName("Password");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if (!value.equals(password)){
			if (!isFirst)
				set = set.concat(" , ");
			else
				isFirst = false;
			set = set.concat(" Password = ? ");
			params.add(value);
		}
		value = "";
		list = doc.getElementsByTagName("Affiliation");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(affiliation)){
			if (!isFirst)
				set = set.concat(" , ");
			else
				isFirst = false;
			set = set.concat(" Affiliation = ? ");
			params.add(value);
		}
		value = "";
		list = doc.getElementsByTagName("Privilege");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null){
			value = list.item(0).getFirstChild().getNodeValue();
		}
		// Privilege is an int, so it is compared as its decimal string; XML text "3" matches a
		// stored 3.
		if (!value.equals(String.valueOf(privilege))){
			if (!isFirst)
				set = set.concat(" , ");
			else
				isFirst = false;
			set = set.concat(" Privilege = ? ");
			params.add(value);
		}
		value = "";
		try{
			// With no changed column nothing is executed and the fields are not reloaded.
			if (!set.equals("")){
				// id is an int and is concatenated into the WHERE clause, while the new values go
				// through placeholders. reload then refreshes the fields from the updated row.
				sql = sql.concat(" set ").concat(set).concat(" where id = ").concat(""+id);
				stmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				reload();
			}
		}catch(Exception e){
			log.error("Modification User ".concat(""+id).concat(" Error by SQL ").concat(sql));
			log.error(e);
			throw e;
		}finally{
			if(stmt!=null)
				stmt.close();
			if (conn != null)
				conn.close();

		}
	}

	/**
	 * Returns a TCMLS element with one child per set field, skipping id and privilege when -1 and
	 * strings that are null or empty.
	 */
	public Element toXML() {
		Element root = new Element("TCMLS");
		if (id != -1) {
			Element e1 = new Element("ID")
					.addContent(new StringBuilder().append(id).toString());
			root.addContent(e1);
		}
		if (username != null && !username.equals("")) {
			Element e2 = new Element("Username").addContent(username);
			root.addContent(e2);
		}
		if (password != null && !password.equals("")) {
			Element e3 = new Element("Password").addContent(password);
			root.addContent(e3);
		}
		if (affiliation != null && !affiliation.equals("")){
			Element e4 = new Element("Affiliation").addContent(affiliation);
			root.addContent(e4);
		}
		if (privilege != -1){
			Element e5 = new Element("Privilege").addContent(new StringBuilder().append(privilege).toString());
			root.addContent(e5);
		}
		return root;
	}

	public int getId() {
		return id;
	}

	public Map getValue() {
		return value;
	}

	public void setValue(Map<String,Object> value) {
		// intentionally does nothing
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the IDs of every row with exactly this username, or an empty list when none match,
	 * and logs at info when more than one matches.
	 */
	public static List<Integer> accountSearch(String user) throws SQLException{
		ArrayList<Integer> result = new ArrayList<Integer>();
		Connection conn = new OracleConnection().getConn();
		String sql="select ID from Account where Username = ?";
		PreparedStatement  stmt = conn.prepareStatement(sql);
		stmt.setString(1, user);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()){
				result.add(rs.getInt("ID"));
			}
		} finally {
			stmt.close();
			conn.close();
		}
		if (result.size() > 1)
			log.info("User " + user + " has multiple value");
		return result;
	}
}
