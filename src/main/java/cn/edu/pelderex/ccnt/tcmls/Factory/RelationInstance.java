/*
 * Mirrors one SemanticEdit row: RelatedConcept, RelaDescription, SemanticEditIndex, a Relation id
 * in SemanticRela and a ToolBook id in SemanticSource. Building from XML inserts four values and
 * takes the generated ID. It then writes an index derived from that ID, and reload builds a second
 * instance from it and copies its fields. The int constructor is the read path. There, each stored
 * id is resolved to its name and kept only when the lookup finds a row. Setters write one column
 * before the field changes, modify writes only the columns whose XML value differs, and toXML
 * emits the current fields.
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
 * An instance class used to store a semantic relation record of a concept.
 */
public class RelationInstance implements Instance{
	private static final Logger log = Logger.getLogger(RelationInstance.class);
	
	/**
	 * Maps the Relation id stored in SemanticRela to its RelaName; stays empty when the column is
	 * null or empty, or when no Relation row matches.
	 */
	private Map<String, String> semanticRela = new LinkedHashMap<String, String>();
	
	/**
	 * Maps the ToolBook id stored in SemanticSource to its BookName, with the same empty cases as
	 * semanticRela.
	 */
	private Map<String, String> source = new LinkedHashMap<String, String>();
	
	private String description = "";
	
	private String relatedConcept = "";
	
	/**
	 * Stays -1 until an insert or a read sets it; toXML leaves out the ID element while it is -1.
	 */
	private int id = -1;
	
	/**
	 * The SemanticEditIndex text, stamped after insert and filled here only by a read.
	 */
	private String index = "";
	
	/**
	 * Filled by encapsulateValue with six keys; the two map entries are the field maps themselves.
	 */
	private Map<String, Object> value = new LinkedHashMap<String, Object>(); 
	
	/**
	 * Constructs an instance from an XML String and inserts it into the database
	 * 
	 * @param ins
	 * 		the XML String which describes the external representation of a relation instance
	 * @throws SQLException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public RelationInstance(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		String concept = "";
		String source = "";
		String descript = "";
		String smtRela = "";
		NodeList list = doc.getElementsByTagName("RelatedConcept");
		// Only each tag's first text node is used; a missing or empty tag becomes the empty
		// string, which is inserted as such.
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			concept = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("SemanticSource");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			source = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("RelaDescription");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			descript = list.item(0).getFirstChild().getNodeValue();
		list = doc.getElementsByTagName("SemanticRela");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			smtRela = list.item(0).getFirstChild().getNodeValue();
		createRelaInstance(concept, source, descript, smtRela);
		reload();
	}
	
	/**
	 * Uses two statements on one connection: the insert, then an update that stamps the index from
	 * the key the insert returned.
	 */
	private void createRelaInstance(String concept, String source, String descript, String smtRela) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into SemanticEdit (SemanticRela, SemanticSource, RelaDescription, RelatedConcept) values (?, ?, ?, ?)";
		// Naming ID makes the driver return the generated key; without one, this.id stays -1 and
		// reload finds no row.
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		try{
			stmt.setString(1, smtRela);
			stmt.setString(2, source);
			stmt.setString(3, descript);
			stmt.setString(4, concept);
			stmt.execute();
			ResultSet rs = stmt.getGeneratedKeys();
			int id = -1;
			if(rs.next())
				id = rs.getInt("ID");
			rs.close();
			stmt.close();
			// this.id keeps the real key, while the local copy is decremented only to build the
			// index.
			this.id = id;
			id --;
			sql = "update SemanticEdit set SemanticEditIndex = ? where id = ?";
			stmt = conn.prepareStatement(sql);
			// Example: a generated ID of 42 stores the index "R.41I" on row 42.
			stmt.setString(1, "R." + id + "I");
			stmt.setInt(2, this.id);
			stmt.execute();
		}finally{
			stmt.close();
			conn.close();
		}
	}
	
	private void createRelaInstance(int id, String concept, String source, String descript, String smtRela, String index) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String sql = "insert into SemanticEdit (ID, SemanticRela, SemanticSource, RelaDescription, RelatedConcept, SemanticEditIndex) values (?, ?, ?, ?, ?, ?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		stmt.setString(2, smtRela);
		stmt.setString(3, source);
		stmt.setString(4, descript);
		stmt.setString(5, concept);
		stmt.setString(6, index);
		stmt.execute();
		this.id = id;
		stmt.close();
		conn.close();
	}
	
	/**
	 * Constructs an instance and fetches the instance data from database
	 * 
	 * @param id
	 * 		the id of a relation instance
	 * @throws SQLException
	 */
	public RelationInstance(int id) throws SQLException{
		Connection conn = new OracleConnection().getConn();
        Statement stmt = conn.createStatement();
        try {
        String sql = "select * from SemanticEdit where id = '" + id + "'";
        ResultSet rs = stmt.executeQuery(sql);
        String str = "";
        PreparedStatement further = null;
        String tmp = "";
        ResultSet rs2 = null;
        // With no matching row nothing is filled and value stays empty; the log line is the only
        // sign of it.
        if(rs.next()){
        	this.relatedConcept = rs.getString("RelatedConcept");	
        	this.id = rs.getInt("ID");
        	this.index = rs.getString("SemanticEditIndex");
        	this.description = rs.getString("RelaDescription");
        	str = rs.getString("SemanticRela");
        	// The lookup binds the stored text as the id, and the pair is kept only when a
        	// Relation row is found, so an unknown id leaves the map empty.
        	if(str != null && !str.equals("")){
        		tmp = "select RelaName from Relation where id = ?";
        		further = conn.prepareStatement(tmp);
        		further.setString(1, str);
        		rs2 = further.executeQuery();
        		if(rs2.next()){
        			tmp = rs2.getString("RelaName");
        			this.semanticRela.put(str, tmp);
					}
        		rs2.close();
        		further.close();
        	}
        	str = rs.getString("SemanticSource");
        	// Unlike the explanation source, an id with no ToolBook row is dropped rather than
        	// kept as raw text.
        	if(str != null && !str.equals("")){
         			 tmp = "select BookName from ToolBook where id = ?";
         			 further = conn.prepareStatement(tmp);
         			 further.setString(1, str);
         			 rs2 = further.executeQuery();
        			 if(rs2.next()){
        				 tmp = rs2.getString("BookName");
        				 this.source.put(str, tmp);
        			 }
        			 rs2.close();
        			 further.close();
        	}
        	encapsulateValue();
        }
        else
        	log.info("Undefined ToolBook!");
        rs.close();
        } finally {
        	stmt.close();
        	conn.close();
        }
	}
	
	
	/**
	 * Reads this record back from the database into the fields
	 */
	private void reload() throws SQLException{
		// The fresh instance reads on its own connection, and its fields and maps replace these by
		// reference.
		RelationInstance read = new RelationInstance(this.id);
		this.relatedConcept = read.relatedConcept;
		this.index = read.index;
		this.description = read.description;
		this.semanticRela = read.semanticRela;
		this.source = read.source;
		this.value = read.value;
	}
	
	/**
	 * On the read path this runs only once a row is found, so value is either empty or holds all
	 * six keys.
	 */
	@SuppressWarnings("unchecked")
	private void encapsulateValue(){
		value.put("SemanticRela", semanticRela);
		value.put("SemanticSource", source);
		value.put("RelaDescription", description);
		value.put("RelatedConcept", relatedConcept);
		value.put("SemanticEditIndex", index);
		value.put("ID", id);
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of description and updates it to database.
	 * 
	 * @param description
	 * 		the new value of description
	 */
	public void setDescription(String description) throws SQLException {
		// The column is written first, so a failed update throws before the field changes.
		this.setColumn("RelaDescription", description);
		this.description = description;
	}

	/**
	 * Tell the relation ID, whom is the primary key of the relation in database
	 * @return the value of the relation ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the relation ID, whom is the primary key of the relation in database
	 * it cannot be modified, this is a protected method
	 * 
	 * @param id
	 * 		the value of the relation ID
	 */
	protected void setId(int id) {
		this.id = id;
	}

	/**
	 * Tell the relation index, whom is unique to identify a relation record in TCMLS
	 * @return the value of the relation index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * Set the relation index, whom is unique to identify a relation record in TCMLS
	 * @param index
	 * 		the value of the relation index
	 */
	protected void setIndex(String index) {
		this.index = index;
	}

	public String getRelatedConcept() {
		return relatedConcept;
	}

	public void setRelatedConcept(String relatedConcept) throws SQLException {
		this.setColumn("RelatedConcept", relatedConcept);
		this.relatedConcept = relatedConcept;
	}

	public Map<String, String> getSemanticRela() {
		return semanticRela;
	}

	public void setSemanticRela(Map<String, String> semanticRela) throws SQLException {
		// Only the first map key, the id, reaches the column, so {"5" -> name} writes "5";
		// setSource does the same for SemanticSource.
		this.setColumn("SemanticRela", semanticRela);
		this.semanticRela = semanticRela;
	}
	
	public Map<String, String> getSource() {
		return source;
	}

	public void setSource(Map<String, String> source) throws SQLException {
		this.setColumn("SemanticSource", source);
		this.source = source;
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
	 * Updates a column of this record in database.
	 * For a map value the first key is written.
	 */
	private void setColumn(String column, Object value) throws SQLException{
		Connection conn = new OracleConnection().getConn();
		String str = "";
		try{
			// Non-String values are cast to a String-keyed map; a null value fails on getClass,
			// and an empty map throws NoSuchElementException from next().
			if(!value.getClass().getSimpleName().equals("String")){
				Map<String, String> tmp = (Map<String, String>)value;
				Iterator<String> it = tmp.keySet().iterator();
			 	str = it.next();
			}
		 	else
		 		str = (String) value;
			// column names come only from the setters, the value is bound
			String sql = "update SemanticEdit set " + column + " = ? where ID = " + this.id; 
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, str);
			stmt.executeUpdate();
			stmt.close();
		}catch(SQLException e){e.printStackTrace(); throw e;}
		finally{conn.close();}
	}
	
	public Element toXML(){
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "ConceptRelation");
		// Elements follow a fixed order: ID, index, concept, description, then one SemanticSource
		// and one SemanticRela per map entry. Each is skipped when it is empty, and the entry's id
		// becomes its ID attribute.
		if(this.id != -1){
			Element e1 = new Element("ID").addContent("" + this.id);
			root.addContent(e1);
		}
		if(this.index != null && !this.index.equals("")){
			Element e2 = new Element("SemanticEditIndex").addContent(this.index);
			root.addContent(e2);
		}
		if(this.relatedConcept != null && !this.relatedConcept.equals("")){
			Element e3 = new Element("RelatedConcept").addContent(this.relatedConcept);
			root.addContent(e3);
		}
		if(this.description != null && !this.description.equals("")){
			Element e4 = new Element("RelaDescription").addContent(this.description);
			root.addContent(e4);
		}
		Iterator it = this.source.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String value = this.source.get(key);
			Element e5 = new Element("SemanticSource").addContent(value);
			e5.setAttribute("ID", key);
			root.addContent(e5);
		}
		it = this.semanticRela.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String value = this.semanticRela.get(key);
			Element e6 = new Element("SemanticRela").addContent(value);
			e6.setAttribute("ID", key);
			root.addContent(e6);
		}
		return root;
	}
	
	/**
	 * Compares each XML value with the current fields and builds one UPDATE for the columns that
	 * differ.
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = new OracleConnection().getConn();
		String sql = "update SemanticEdit ";
		String set = "";
		List<String> params = new ArrayList<String>();
		boolean isFirst = true;
		String concept = "";
		String source = "";
		String descript = "";
		String rela = "";
		NodeList list = doc.getElementsByTagName("RelatedConcept");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			concept = list.item(0).getFirstChild().getNodeValue();
		// A missing RelatedConcept tag reads as the empty string, so it overwrites any different
		// stored value.
		if(!concept.equals(this.relatedConcept)){
			set += " RelatedConcept = ? ";
			params.add(concept);
			isFirst = false;
		}
		list = doc.getElementsByTagName("SemanticSource");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			source = list.item(0).getFirstChild().getNodeValue();
		// Source and relation are checked against map keys only. When a stored id resolved to no
		// row, the map is empty, so any incoming value, even the same id or an empty one, is
		// written.
		if(!this.source.keySet().contains(source)){
			// isFirst decides whether a comma precedes the clause; for example, if only
			// description and relation change, the list becomes "RelaDescription = ? ,
			// SemanticRela = ?".
			if(!isFirst) set += " , "; else isFirst = false;
			set += " SemanticSource = ?";
			params.add(source);
		}
		list = doc.getElementsByTagName("RelaDescription");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			descript = list.item(0).getFirstChild().getNodeValue();
		if(!descript.equals(this.description)){
			if(!isFirst) set += " , "; else isFirst = false;
			set += " RelaDescription = ?";
			params.add(descript);
		}
		list = doc.getElementsByTagName("SemanticRela");
		if(list.getLength() > 0 && (list.item(0).getFirstChild()) != null)
			rela = list.item(0).getFirstChild().getNodeValue();
		if(!this.semanticRela.keySet().contains(rela)){
			if(!isFirst) set += " , "; else isFirst = false;
			set += " SemanticRela = ?";
			params.add(rela);
		}
			
		try{
			if(!set.equals("")){
				// Parameters are bound in the order their clauses were appended, while the id goes
				// into the text.
				sql += " set " + set + " where id = " + this.id;
				PreparedStatement stmt = conn.prepareStatement(sql);
				for(int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				stmt.execute();
				stmt.close();
				// Runs only when something was written, which refreshes the resolved names, the
				// index and the value map.
				reload();
			}
		}finally{
			conn.close();
		}
	}
}
