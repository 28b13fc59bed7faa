/*
 * Maps one ToolBook row to an object that can be loaded by ID, found or created from an XML
 * description, updated column by column or from XML, and written out as a JDOM element. Each
 * database method opens its own connection through OracleConnection and closes it in a finally
 * block, so no connection is held between calls. The five fields mirror the row and the value map
 * copies them under column-name keys. Methods driven by XML refill both through reload, which
 * reads the row again with the ID constructor. Loading filters on isStd = 1, while updates match
 * on ID alone.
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

public class BookInstance implements Instance {

	/**
	 * logger
	 */
	private static final Logger log = Logger.getLogger(BookInstance.class);

	private String bookName = "";

	private String publishTime = "";

	private String press = "";

	private String author = "";

	/**
	 * -1 means no row has been loaded or created yet; toXML leaves out the ID element in that
	 * case.
	 */
	private int id = -1;

	// 值的封装
	private Map<String, Object> value = new LinkedHashMap<String, Object>();


	/**
	 * Loads the standard row with this ID. If none matches, the fields keep their defaults (empty
	 * strings and -1) and the value map stays empty, with only an info log. Any failure is logged
	 * with the requested ID and rethrown after the statement and connection are closed.
	 */
	public BookInstance(int id) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = new StringBuilder("select * from ToolBook where id = '")
		.append(id).append("' and isStd = 1").toString();
		try{
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				bookName = rs.getString("BookName");
				press = rs.getString("Press");
				publishTime = rs.getString("PublishTime");
				author =  rs.getString("Author");
				this.id = rs.getInt("ID");
				encapsulateValue();
			}else
				log.info("Undefined ToolBook!");

			rs.close();
		}catch(Exception e){
			log.error(new StringBuilder("Get Book ").append(id).append(" Error").toString());
			log.error(e);
			throw e;
		}finally{
			if(stmt!=null)stmt.close();
			if(conn!=null) conn.close();
		}
	}

	/**
	 * Reads this book back from the database into the fields
	 */
	private void reload() throws SQLException{
		// The query runs through a fresh instance, so the isStd filter applies: if the row no
		// longer qualifies, the fields become empty strings and value becomes an empty map, while
		// id is kept.
		BookInstance read = new BookInstance(id);
		bookName = read.bookName;
		press = read.press;
		publishTime = read.publishTime;
		author = read.author;
		value = read.value;
	}

	/**
	 * Keys are the ToolBook column names, and the LinkedHashMap keeps the order ID, BookName,
	 * Press, Author, PublishTime for callers that iterate getValue.
	 */
	private void encapsulateValue(){
		value.put("ID", id);
		value.put("BookName", bookName);
		value.put("Press", press);
		value.put("Author", author);
		value.put("PublishTime", publishTime);
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}


	/**
	 * @param author the author to set
	 */
	public void setAuthor(String author) throws SQLException {
		// The database is written first, so if setColumn throws, the field keeps its old value;
		// the value map is not changed here. The other setters follow the same order.
		this.setColumn("Author", author);
		this.author = author;
	}


	/**
	 * @return the bookName
	 */
	public String getBookName() {
		return bookName;
	}


	/**
	 * @param bookName the bookName to set
	 */
	public void setBookName(String bookName) throws SQLException {
		this.setColumn("BookName", bookName);
		this.bookName = bookName;
	}


	/**
	 * @return the press
	 */
	public String getPress() {
		return press;
	}


	/**
	 * @param press the press to set
	 */
	public void setPress(String press) throws SQLException {
		this.setColumn("Press", press);
		this.press = press;
	}


	/**
	 * @return the publishTime
	 */
	public String getPublishTime() {
		return publishTime;
	}


	/**
	 * @param publishTime the publishTime to set
	 */
	public void setPublishTime(String publishTime) throws SQLException {
		this.setColumn("PublishTime", publishTime);
		this.publishTime = publishTime;
	}

	/**
	 * The column name goes into the SQL text while the new value is bound as a parameter, so only
	 * the fixed column names passed by the setters belong here. Failures are printed and rethrown.
	 */
	private void setColumn(String column, String value) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		try {
			String sql = new StringBuilder("update ToolBook set ").append(column)
			.append(" = ? where ID = ")
			.append(this.id).toString();
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, value);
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
	 * Children appear in the order ID, BookName, PublishTime, Press, Author, each only when set:
	 * ID when not -1, the others when non-null and non-empty. A book with ID 5 and an empty press
	 * yields ID, BookName, PublishTime and Author.
	 */
	public Element toXML() {
		//		ROOT
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "ToolBook");

		if(this.id!=-1){
			Element e1 = new Element("ID").addContent(new StringBuilder().append(this.id).toString());
			root.addContent(e1);
		}


		if (this.bookName != null && !this.bookName.equals("")){
			Element e2 = new Element("BookName").addContent(this.bookName);
			root.addContent(e2);
		}

		if (this.publishTime != null && !this.publishTime.equals("")){
			Element e3 = new Element("PublishTime").addContent(this.publishTime);
			root.addContent(e3);
		}

		if (this.press!=null && !this.press.equals("")){
			Element e4=new Element("Press").addContent(this.press);
			root.addContent(e4);
		}

		if (this.author != null && !this.author.equals("")){
			Element e5 = new Element("Author").addContent(this.author);
			root.addContent(e5);
		}

		return root;
	}


	/**
	 * Compares the text of the first BookName, Author, PublishTime and Press elements with the
	 * fields and updates only the columns that differ, binding them in that order. A missing or
	 * empty element counts as "", so it clears a non-empty column. Example: fields A, W, 2001, P
	 * and XML carrying B, W, 2001, P give "update ToolBook set BookName = ? where id = ..." with
	 * the single parameter B. If nothing differs, no SQL runs and reload is skipped.
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException {
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
 
		PreparedStatement stmt = null;
		String sql = "update ToolBook ";
		List<String> params = new ArrayList<String>();
		String set = "";
		boolean isFirst=true;
 
		// This local string shadows the value map field inside this method.
		String value = "";
		NodeList list = doc.getElementsByTagName("BookName");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue(); 
 
		if (!value.equals(bookName)) {
			set = new StringBuilder(set).append(" BookName = ? ").toString();
			params.add(value);
			isFirst = false;
		}
 
		//author
		value = "";
		list = doc.getElementsByTagName("Author");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(author)) {
			// The comma is added only after an earlier column has been added, and isFirst turns
			// false once any column has been added.
			if (!isFirst)
				set = new StringBuilder(set).append(" , ").toString();
			else
				isFirst = false;
			set = new StringBuilder(set).append(" Author = ? ").toString();
			params.add(value);
		}
 
 
 
		//		PUBLISH TIME
		value = "";
		list = doc.getElementsByTagName("PublishTime");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(publishTime)) {
			if (!isFirst)
				set = new StringBuilder(set).append(" , ").toString();
			else
				isFirst = false;
			set = new StringBuilder(set).append(" PublishTime = ? ").toString();
			params.add(value);
		}
 
		//		PRESS 
		value = "";
		list = doc.getElementsByTagName("Press");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			value = list.item(0).getFirstChild().getNodeValue();
		if (!value.equals(press)) {
			if (!isFirst)
				set = new StringBuilder(set).append(" , ").toString();
			else
				isFirst = false;
			set = new StringBuilder(set).append(" Press = ? ").toString();
			params.add(value);
		}
 
		value = "";
 
		try {
			if(!set.equals("")){
				sql = new StringBuilder(sql).append(" set ").append(set).append(" where id = ").append(id).toString();
				stmt = conn.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				reload();
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Modification Book Error by SQL ").append(sql).toString());
			log.error(e);
			throw e;
		}finally{
			if(stmt!=null) stmt.close();
			conn.close();
		}
 
	}

	/**
	 * Returns the IDs of standard rows whose BookName equals the argument exactly, and logs at
	 * info level when there is more than one. Errors are logged and not rethrown, so the caller
	 * gets whatever IDs were collected, possibly none.
	 */
	public static List<Integer> bookSearch(String book) throws SQLException{
		List<Integer> result = new ArrayList<Integer>();
		Connection conn = new OracleConnection().getConn();

		String sql = "select ID from ToolBook where BookName = ? and isStd = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, book);
		try{
			ResultSet rs = stmt.executeQuery();
			while(rs.next())
				result.add(rs.getInt("ID"));
			if(result.size()>1)
				log.info(new StringBuilder("ToolBook ")
				.append(book).append(" has multiple value").toString());
		}catch(Exception e){
			log.error(new StringBuilder("Book Search ")
			.append(book).append(" Error").toString());
			log.error(e);
		}finally{
			if(conn!=null) conn.close();
		}

		return result;
	}

	/**
	 * Each missing element counts as "". reload depends on createBookInstance having set id first.
	 */
	public BookInstance(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		String book="",author="",time="",press = "";
		NodeList list = doc.getElementsByTagName("BookName");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			book = list.item(0).getFirstChild().getNodeValue();// 书名
		list = doc.getElementsByTagName("Author");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			author = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("PublishTime");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			time = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("Press");
		if(list.getLength()>0 && list.item(0).getFirstChild() != null)
			press = list.item(0).getFirstChild().getNodeValue();// 出版社
		this.createBookInstance(book, author, time, press);
		this.reload();
	}

	/**
	 * Reuses the ID of the first standard row that matches all four values exactly. Otherwise it
	 * inserts a new standard row and takes its ID from the generated key. Only id is set here; if
	 * no key comes back, the loss is logged and id is left unchanged.
	 */
	public void createBookInstance(String book, String author, String time, String press) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "select * from ToolBook where BookName = ? and Author = ? and PublishTime = ? and Press = ? and isStd = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, book);
		stmt.setString(2, author);
		stmt.setString(3, time);
		stmt.setString(4, press);
		try{
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				// The book already exists
				id = rs.getInt("ID");
				rs.close();
			}else{
				// Create a new book
				stmt.close();
				sql = "Insert into ToolBook (BookName, Author, PublishTime, Press, isStd) values (?, ?, ?, ?, 1)";
				// Naming the ID column lets getGeneratedKeys return the key that the database
				// assigned to the inserted row.
				stmt = conn.prepareStatement(sql, new String[] { "ID" });
				stmt.setString(1, book);
				stmt.setString(2, author);
				stmt.setString(3, time);
				stmt.setString(4, press);
				stmt.execute();
				// Get ID
				rs = stmt.getGeneratedKeys();
				if(rs.next())
					id = rs.getInt("ID");
				else
					log.error(new StringBuilder("数据丢失 ToolBook 工具书")
					.append(book).toString());

				rs.close();

			}
		}catch(Exception e){
			log.error(new StringBuilder("Create ToolBook ")
			.append(book).append("Error").toString());
			log.error(e);
			throw e;
		}finally{
			stmt.close();
			conn.close();
		}
	}

}
