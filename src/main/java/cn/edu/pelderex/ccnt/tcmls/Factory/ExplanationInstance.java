/*
 * Keeps one row of the Explanation table in memory and writes each change straight back to it.
 * Building from XML inserts a row with the Explanation and DefiSource text and takes the generated
 * ID. It then calls reload, which builds a second instance from that ID and copies its fields. The
 * int constructor is the read path that reload and modify both go through. There, DefiSource is
 * resolved against ToolBook into a one-entry map. setExplanation, setSource and modify write the
 * row before the fields change, and toXML turns the current fields back into a TCMLS element.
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

/**
 * An instance class used to store the information of an explanation record.
 */
public class ExplanationInstance implements Instance{
	private static final Logger log = Logger.getLogger(ExplanationInstance.class);
	
	/**
	 * Primary key of the row; stays -1 until an insert returns a generated key or a read finds the
	 * row, and toXML omits the ID element while it is -1.
	 */
	int id = -1;
	
	/**
	 * Holds at most one entry after a read: the ToolBook id and its BookName, the id and its raw
	 * text when no book row matches, or -1 and the raw column text when DefiSource is not an
	 * integer.
	 */
	private Map<Integer, String> source = new LinkedHashMap<Integer, String>();
	
	private String explanation = "";
	
	/**
	 * Filled by encapsulateValue with Explanation, Source and ID; Source is the map object itself,
	 * not a copy of it.
	 */
	private Map<String, Object> value = new LinkedHashMap<String, Object>(); 
	
	/**
	 * Constructs an instance from an XML String and inserts it into the database
	 * 
	 * @param ins
	 * 		the XML String which describes the external representation of an Explanation instance
	 * @throws SQLException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public ExplanationInstance(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		// A missing tag or an element without a text child leaves the value as the empty string,
		// which is inserted as it is.
		Document doc = Utilities.parseXmlString(ins);
		String exp = "";
		String source = "";
		NodeList list = doc.getElementsByTagName("Explanation");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			exp = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("DefiSource");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			source = list.item(0).getFirstChild().getNodeValue();
		createExpInstance(exp, source);
		// The insert sets neither the resolved book name nor the value map, so re-reading through
		// the ID constructor fills both.
		reload();
	}
	
	
	private void createExpInstance(String exp, String source) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into Explanation (Explanation, DefiSource) values (?, ?)";
		// Naming the ID column makes the driver return that generated key; if none comes back, id
		// stays -1 and the following reload finds no row.
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		try{
			stmt.setString(1, exp);
			stmt.setString(2, source);
			stmt.execute();
			ResultSet rs = stmt.getGeneratedKeys();
			if(rs.next())
				id = rs.getInt("ID");
			rs.close();
		}finally{
			stmt.close();
			conn.close();
		}
	}
	
	private void createExpInstance(int id, String exp, String source) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into Explanation (ID, Explanation, DefiSource) values (?, ?, ?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		stmt.setString(2, exp);
		stmt.setString(3, source);
		stmt.execute();
		this.id = id;
		stmt.close();
		conn.close();
	}
	
	/**
	 * Constructs an instance and fetches the instance data from database
	 * 
	 * @param id
	 * 		the id of an Explanation instance
	 * @throws SQLException
	 */
	public ExplanationInstance(int id) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String tmp = "";
		int defID = -1;
		Statement stmt = conn.createStatement();
		Statement select = conn.createStatement();
		try{
		String sql = "select * from Explanation where ID = '" + id + "'";
		ResultSet rs = stmt.executeQuery(sql);
		ResultSet rs2 = null;
		// When no row matches, every field keeps its default and value stays empty, because
		// encapsulateValue is never reached.
		if(rs.next()){
			this.id = rs.getInt("ID");
			explanation = rs.getString("Explanation");
			
			tmp = rs.getString("DefiSource");
			try{
				// Example: DefiSource "7" with a ToolBook row 7 gives source {7 -> that BookName},
				// and with no such row it gives {7 -> "7"}. A non-numeric or null column makes
				// parseInt throw, so the catch stores the raw text under -1.
				defID = Integer.parseInt(tmp);
				sql = "select BookName from ToolBook where id = '" + defID + "'";
				rs2 = select.executeQuery(sql);
				if(rs2.next())
					tmp = rs2.getString("BookName");
				rs2.close();
			}catch(Exception e){
				log.info("This is a undefined book with name " + tmp); defID = -1; log.error(e);
			}
			
			source.put(defID, tmp);
			encapsulateValue();
		}
		else
			log.info("Undefined Explanation!");
		rs.close();
		}finally{
			stmt.close();
			select.close();
			conn.close();
		}
	}
	
	/**
	 * Reads this explanation back from the database into the fields
	 */
	private void reload() throws SQLException{
		// The temporary instance does the read on its own connection, and its maps are taken over
		// by reference.
		ExplanationInstance read = new ExplanationInstance(this.id);
		this.explanation = read.explanation;
		this.source = read.source;
		this.value = read.value;
	}
	
	private void encapsulateValue(){
		value.put("Explanation", explanation);
		value.put("Source", source);
		value.put("ID", id);
	}
	
	public Map getSource() {
		return source;
	}

	public String getExplanation() {
		return explanation;
	}
	
	/**
	 * The database is written before the field, so a failed update throws and leaves the in-memory
	 * text unchanged.
	 */
	public void setExplanation(String explanation) throws SQLException{
		this.setColumn("Explanation", explanation);
		this.explanation = explanation;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	public void setValue(Map<String, Object> value) {
		this.value = value;
	}

	/**
	 * Sets the value of source and updates it to database.
	 * 
	 * @param source
	 * 		the new value of source
	 */
	public void setSource(Map<Integer, String> source) throws SQLException{
		// Only the first key of the map reaches the column; for example, {12 -> "Some book"}
		// stores "12".
		this.setColumn("DefiSource", source);
		this.source = source;
	}
	
	/**
	 * Updates a column of this record in database.
	 * For a map value the first key is written.
	 * 
	 * @param column
	 * 		the column to update
	 * @param value
	 * 		the new value, a String or a map keyed by id
	 */
	private void setColumn(String column, Object value) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String str = "";
		try{
			// Anything that is not a String is cast to an integer-keyed map; a null value fails on
			// getClass, and an empty map fails on it.next() with NoSuchElementException.
			if(!value.getClass().getSimpleName().equals("String")){
				Map<Integer, String> tmp = (Map<Integer, String>)value;
				Iterator<Integer> it = tmp.keySet().iterator();
			 	str = String.valueOf(it.next());
			}
		 	else
		 		str = (String) value;
			// column names come only from the setters, the value is bound
			String sql = "update Explanation set " + column + " = ? where ID = " + this.id; 
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, str);
			stmt.executeUpdate();
			stmt.close();
		}catch(SQLException e){e.printStackTrace(); throw e;}
		finally{conn.close();}
	}
	
	public int getId() {
		return id;
	}
	
	protected void setId(int id) {
		this.id = id;
	}
	
	public Element toXML(){
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "Explanation");
		// Each element is written only when it carries data: ID when not -1, Explanation when
		// non-empty, and one DefiSource per source entry with the map key, possibly -1, as its ID
		// attribute.
		if(this.id != -1){
			Element e1 = new Element("ID").addContent("" + this.id);
			root.addContent(e1);
		}
		if(this.explanation != null && !this.explanation.equals("")){
			Element e2 = new Element("Explanation").addContent(this.explanation);
			root.addContent(e2);
		}
		Iterator it = this.source.keySet().iterator();
		while(it.hasNext()){
			int key = (Integer)it.next();
			String value = this.source.get(key);
			Element e3 = new Element("DefiSource").addContent(value);
			e3.setAttribute("ID", "" + key);
			root.addContent(e3);
		}
		return root;
	}
	
	/**
	 * Compares the XML values with the current fields and issues one UPDATE holding only the
	 * changed columns.
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
		String sql = "update Explanation ";
		String set = "";
		List<String> params = new ArrayList<String>();
		boolean isFirst = true;
		String exp = "";
		String source = "";
		NodeList list = doc.getElementsByTagName("Explanation");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			exp = list.item(0).getFirstChild().getNodeValue();
		// A missing Explanation tag counts as the empty string, so it replaces any different
		// stored text, including a null one.
		if(!exp.equals(this.explanation)){
			set += " Explanation = ? ";
			params.add(exp);
			isFirst = false;
		}
		list = doc.getElementsByTagName("DefiSource");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			source = list.item(0).getFirstChild().getNodeValue();
		// a source that is no number names an undefined book, kept under -1
		if(!source.equals("") && !(source.matches("\\d+") ? this.source.containsKey(Integer.valueOf(source)) : source.equals(this.source.get(-1)))){
			if(!isFirst) {
				set += " , ";
				isFirst = false;
			}
			set += " DefiSource = ?";
			params.add(source);
		}else if(source.equals("")){
			if(!isFirst) {
				set += " , ";
				isFirst = false;
			}
			set += " DefiSource = ?";
			params.add(source);
		}
		try{
			if(!set.equals("")){
				// The id is appended to the text, while the parameters are bound in the order
				// their clauses were added.
				sql += " set " + set + " where id = " + this.id;
				PreparedStatement stmt = conn.prepareStatement(sql);
				for(int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				stmt.close();
				// Runs only when an UPDATE was issued, so the fields, the resolved book name and
				// the value map all follow the new row.
				reload();
			}
		}finally{
			conn.close();
		}
	}
	
}
