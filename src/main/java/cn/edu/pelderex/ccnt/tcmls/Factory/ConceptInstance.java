/*
 * Loads, creates, edits and serializes one concept whose data is spread over the TCM table and
 * several linked tables: Alias, Definition, Explanation, RelatedTCMLS joined with SemanticEdit,
 * and SemanticType joined with Type. getConceptInstance finds the TCM row by index, name or id and
 * then calls getInstance on the same open connection. getInstance refreshes the scalar fields and
 * merges each linked table into a LinkedHashMap keyed by that table's row ID. The two-argument
 * constructor parses an XML string, inserts a TCM row, links existing child rows to the generated
 * ID and then reloads. modify compares a new XML string with the loaded fields and maps, so the
 * instance must already be loaded; when it finishes it clears the maps and reloads them. toXML
 * turns the current state into a JDOM element.
 */
package cn.edu.pelderex.ccnt.tcmls.Factory;

import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Model.Cls;
import cn.edu.pelderex.ccnt.tcmls.Model.DefaultCls;
import cn.edu.pelderex.ccnt.tcmls.Model.Instance;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;
import cn.edu.pelderex.ccnt.tcmls.Util.Utilities;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
 * Scalar fields mirror TCM columns and maps mirror linked tables; all of them stay at their
 * defaults until a lookup succeeds.
 */
public class ConceptInstance implements Instance {
	private static final Logger log = Logger.getLogger(ConceptInstance.class);
	
	/**
	 * -1 means no row has been loaded or inserted; toXML leaves out the ID element while it is -1.
	 */
	private int id = -1;
	/**
	 * Empty strings mean "absent" to toXML. A lookup can overwrite these fields with null when a
	 * column is SQL NULL, and modify then treats that field as changed because value.equals(null)
	 * is false.
	 */
	private String index = "";
	private String conceptName = "";
	private String edittime = "";
	private String editauthor = "";
	private String checker = "";
	private String status = "";
	private String reason = "";
	/**
	 * Read from and written to the SNOMEDIndex column, not a column of the same name.
	 */
	private String isTCMLS = "";
	/**
	 * Filled from TCM.ParentID on lookup; createInstance writes the parent class id into that
	 * column.
	 */
	private int parentID = -1;
	
	/**
	 * Each map is keyed by the linked row's ID, with the text as value. LinkedHashMap keeps query
	 * order, so toXML emits entries in the order the database returned them. modify compares
	 * incoming XML values against these keys.
	 */
	private Map<String, String> semanticType = new LinkedHashMap<String,String>();
	private Map<String, String> definition = new LinkedHashMap<String,String>();
	private Map<String, String> explanation = new LinkedHashMap<String,String>();
	private Map<String, String> alias = new LinkedHashMap<String,String>();
	private Map<String, String> relatedConcepts = new LinkedHashMap<String,String>();
	/**
	 * No loader fills this map; only setValue and getValue touch it.
	 */
	private Map<String, Object> instanceValue = new LinkedHashMap<String,Object>();
	
	/**
	 * Looks up by id alone; the index and name parameters are bound as empty strings.
	 */
	public ConceptInstance(int id) throws SQLException{
		getConceptInstance(id,"","");
	}
	
	/**
	 * 通过ID、术语索引或术语名称的任意一个获取整个一个概念词实例
	 * 
	 * @param id ID
	 * @param index 术语索引
	 * @param name 术语名称
	 */
	public void getConceptInstance(int id, String index, String name) throws SQLException {
		Date start = new Date();
		
		//通过参数获取一个概念词实例
		Connection conn = (new OracleConnection()).getConn();		
		// One query accepts any of the three keys, so the caller can pass whichever is known and
		// leave the others empty.
		String sql = "select * from TCM where (TCMIndex = ? or Concept = ? or id = ?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, index);
		stmt.setString(2, name);
		// id is bound as text; it is -1 when the caller does not know it.
		stmt.setString(3, id + "");
		try {
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used. If nothing matches, the fields keep their
			// previous values, the maps are not loaded and only a log line records it; no
			// exception is thrown.
			if (rs.next()) {
				//填充字段
				this.conceptName = rs.getString("concept");
				this.index = rs.getString("TCMIndex");
				this.id = rs.getInt("id");
				this.parentID = rs.getInt("ParentID");
				
				// getInstance reuses this connection, so it must run before the finally block
				// closes it.
				getInstance(conn);
			} else {
				log.info(id + ":" + index + ":" + name + ": not found");
			}
			
			rs.close();
		} finally {
			stmt.close();
			conn.close();
		}
		
		Date end = new Date();
		// Reports elapsed milliseconds with the loaded name, which is still the old or default
		// name when nothing was found.
		log.info("获取概念词 "+ this.conceptName + " 共耗时 " + (end.getTime() - start.getTime()) + " 毫秒");
	}
	
	/**
	 * 将符合DTD规范的一个概念词实例插入数据库，并获取自动分配的ID
	 * 
	 * @param ins（String）符合DTD规范的一个概念词实例
	 */
	public ConceptInstance(int supercls, String ins) throws SQLException, ParserConfigurationException, SAXException, IOException, NotDefinedException{
		// superCls.getId() is what createInstance stores as the new row's ParentID.
		Cls cls = new DefaultCls(supercls);
		this.createInstance(cls, ins);
		// Reloads by the generated ID so that the maps reflect what the database now holds; if no
		// key came back, the lookup runs with id -1.
		getConceptInstance(this.id, "", "");
	}
	
	
	private void createInstance(Cls superCls, String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		// 解析ins中的各字段插入TCM表，再把别名、定义、释义、关联概念词和语义类型关联到新记录的ID
		
		Date start = new Date();
		
		// Parsing happens before the connection is opened, so malformed XML throws without
		// touching the database.
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = (new OracleConnection()).getConn();		
		
		String concept = "";
		String time = "";
		String author = "";
		String checker = "";
		String status = "";
		String reason = "";
		String isTCMLS = "";
				
		NodeList list;
		try {
			//插入基本信息到TCM表中
			list = doc.getElementsByTagName("ConceptName");
			// For each scalar tag only the first element's first child node is read; a missing tag
			// or an empty element leaves the value as "".
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				concept = list.item(0).getFirstChild().getNodeValue();
			
			list = doc.getElementsByTagName("EditTime");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				time = list.item(0).getFirstChild().getNodeValue();
			
			list = doc.getElementsByTagName("EditAuthor");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				author = list.item(0).getFirstChild().getNodeValue();
			list = doc.getElementsByTagName("Checker");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				checker = list.item(0).getFirstChild().getNodeValue();
			list = doc.getElementsByTagName("ConceptStatus");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				status = list.item(0).getFirstChild().getNodeValue();
			list = doc.getElementsByTagName("Reason");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				reason = list.item(0).getFirstChild().getNodeValue();
			list = doc.getElementsByTagName("isTCMLS");
			if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
				isTCMLS = list.item(0).getFirstChild().getNodeValue();
			String sql = "insert into TCM (Concept, EditTime, EditAuthor, ConceptStatus, Reason, Checker, SNOMEDIndex, ParentID, Type)"
								 		+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Naming the ID column makes getGeneratedKeys return the newly assigned ID.
			PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
			// Every value is bound as a string through String.valueOf, including the parent id and
			// the constant type 1; for example, parent id 12 is bound as "12".
			Object[] values = { concept, time, author, status, reason, checker, isTCMLS, superCls.getId(), 1 };
			for (int i = 0; i < values.length; i++)
				stmt.setString(i + 1, String.valueOf(values[i]));
			stmt.execute();
			
			//在新值插入数据库后取回该记录的ID
			ResultSet rs = stmt.getGeneratedKeys();
			// If the driver returns no generated key, id stays -1 and every link below is written
			// with "-1".
			if (rs.next()) {
				this.id = rs.getInt("ID");
			}
			rs.close();
			stmt.close();
			
			// Children are linked by the new numeric ID as text, not by a TCMIndex. This is why
			// each loader queries IndexedBy with the id first and then with the index.
			String index = this.id + "";

			
			//Alias,Definition,Explanation,RelatedConcepts处理
			//把ID更新到相应的表里
			list = doc.getElementsByTagName("Alias");
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getFirstChild() == null)
					continue;
				String value = list.item(i).getFirstChild().getNodeValue();
				sql = "update Alias set IndexedBy = ? where ID = ?";
				
				executeSql(conn, sql, index, value);
			}
			
			list = doc.getElementsByTagName("Definition");
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getFirstChild() == null)
					continue;
				String value = list.item(i).getFirstChild().getNodeValue();
				sql = "update Definition set IndexedBy = ? where ID = ?";
				executeSql(conn, sql, index, value);
			}
			
			list = doc.getElementsByTagName("Explanation");
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getFirstChild() == null)
					continue;
				String value = list.item(i).getFirstChild().getNodeValue();
				sql = "update Explanation set IndexedBy = ? where ID = ?";
				executeSql(conn, sql, index, value);
			}
			
			//处理SemanticEdit插入的关联概念词
			list = doc.getElementsByTagName("RelatedConcepts");
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getFirstChild() == null)
					continue;
				String value = list.item(i).getFirstChild().getNodeValue();
				sql = "insert into RelatedTCMLS (ConceptIndex, RelatedIndex)"
					+" values (?, ?)";
				// The value must parse as an int, or NumberFormatException is thrown midway
				// through the links. It is stored as "R." + (value - 1) + "I", so 5 becomes
				// "R.4I"; getRelatedConceptsValue joins that against
				// SemanticEdit.Semanticeditindex.
				executeSql(conn, sql, index, "R." +(Integer.parseInt(value)-1)+"I");
			}
			
			//处理SemanticEdit的语义信息插入
			list = doc.getElementsByTagName("SemanticType");
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getFirstChild() == null)
					continue;
				String value = list.item(i).getFirstChild().getNodeValue();
				sql = "insert into SemanticType (ConceptIndex, SemanticIndex)"
					+" values (?, ?)";
				executeSql(conn, sql, index, value);
			}	
		} finally {
			// The connection is closed whether or not a step failed; rows written before a failure
			// are not removed here.
			conn.close();
		}
		
		Date end = new Date();
		log.info("创建实例 "+concept +" 共耗时 " + (end.getTime() -start.getTime()) + " 毫秒");
	}
	
	/**
	 * 执行带参数的SQL语句，参数按顺序以字符串绑定
	 */
	private void executeSql(Connection conn, String sql, Object... params) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, params[i] == null ? null : String.valueOf(params[i]));
		}
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * 取出指定表中最大的ID并加一
	 * 
	 * @param tablename 表名
	 * @return 下一个可用的ID
	 * @throws SQLException
	 */
	private synchronized int getNextID(String tablename) throws SQLException{
		Connection conn = (new OracleConnection()).getConn();
		int next = -1;
		Statement stmt = conn.createStatement();
		String sql = "select max(ID) as MaxID from " + tablename;
		ResultSet rs = stmt.executeQuery(sql);
		if(rs.next()){
			next = rs.getInt("MaxID");
		}
		++next;
		rs.close();
		stmt.close();
		conn.close();
		return next;
	}
	
	/**
	 * 根据实例的类获取到该实例的索引头
	 * 
	 * @param clsindex 类索引
	 * @return 实例索引头
	 */
	private String getIndexPreFromCls(String clsindex){
		String indexPre = "";
		
		int pos = clsindex.lastIndexOf("C");
		if(pos > -1){
			indexPre = clsindex.substring(0, pos);
		}
		
		return indexPre;
	}
	
	/**
	 * 根据实例的索引算出它所属的类索引
	 * 
	 * @param insIndex 实例索引
	 * @return 类索引，索引中没有"."时为空串
	 */
	private String getClsIndex(String insIndex){
		String clsIndex = "";
		
		int pos = insIndex.lastIndexOf(".");
		if(pos > -1){
			clsIndex = insIndex.substring(0, pos) + "C+";
		}
		
		return clsIndex;
	}
	
	/**
	 * 通过ID到其它表中获取相应的信息
	 */
	private void getInstance(Connection conn) throws SQLException {
		getEditInfoValue(conn);
		getAliasValue(conn);
		getDefinitionValue(conn);
		getExplanationValue(conn);
		getRelatedConceptsValue(conn);
		getSemanticTypeValue(conn);
	}
	

	public int getId() {
		return this.id;
	}
	
	public String getIndex(){
		return this.index;
	}
	
	public String getName() {
		return this.conceptName;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}
	
	public void setName(String name) {
		this.conceptName = name;
	}
		
	/**
	 * 判断是不是重名概念词
	 * 
	 * 根据类实例寻找到它所在的目录，然后根据目录来找属于同一目录的重名概念词
	 * 
	 * @param superCls 给出要判断的概念词的所属类实例
	 * @param instance 要判断的概念词实例名称
	 * @return 有就返回true，否则false
	 * @throws SQLException
	 */
	private  boolean isDuplicate(Cls superCls, String instance) throws SQLException{
		Connection conn = (new OracleConnection()).getConn();
		String clspre = this.getIndexPreFromCls(superCls.getIndex());
		String sql = "select TCMLSIndex from TCM where concept = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, instance);
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			String index = rs.getString("TCMLSIndex");
			if(getIndexPreFromCls(index).equals(clspre)){
				stmt.close();
				return true;
			}
		}
		rs.close();
		stmt.close();
		conn.close();
		return false;
		
	}
	
	
	/**
	 * 获取它所属的类实例
	 * 
	 * 根据概念词的索引算出类索引，再构造类实例
	 * 
	 * @return 属性不全的类实例
	 */
	public Cls getCls() throws SQLException, NotDefinedException{
		Cls cls = null;
		
		String clsIndex = getClsIndex(index);
		
		cls = new DefaultCls(clsIndex);
		
		return cls;
	}
	
	/**
	 *  通过联合SemanticEdit和RelatedTCMLS表获取编辑中、正式的关联概念词
	 * 
	 * @param conn 数据库连接
	 */
	private void getRelatedConceptsValue(Connection conn) throws SQLException{		
		String sql = "select SemanticEdit.ID, RelatedConcept from SemanticEdit, RelatedTCMLS"
				+ " where ConceptIndex = ? and SemanticEdit.Semanticeditindex = RelatedTCMLS.RelatedIndex";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, this.id+"");
		// Re-executing the same PreparedStatement closes its previous ResultSet under JDBC, which
		// is why only the last one is closed explicitly.
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			// Keys are SemanticEdit IDs; a row found by both queries collapses to one entry.
			relatedConcepts.put(rs.getString("ID"), rs.getString("RelatedConcept"));
		}
		
		if(index != null && !index.equals("")){
			stmt.setString(1, index);
			rs = stmt.executeQuery();
			while(rs.next()){
				relatedConcepts.put(rs.getString("ID"), rs.getString("RelatedConcept"));
			}
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * 通过联合SemanticType和Type表获取编辑中、正式的语义类型
	 * 
	 * @param conn 数据库连接
	 * @throws SQLException 
	 */
	private void getSemanticTypeValue(Connection conn) throws SQLException{		
		String sql = "select Type.ID, Type.TypeName from SemanticType, Type"
				+ " where ConceptIndex = ? and SemanticType.SemanticIndex = Type.ID";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, this.id+"");
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			semanticType.put(rs.getString("ID"), rs.getString("TypeName"));
		}
		
		if(index != null && !index.equals("")){
			stmt.setString(1, index);		
			rs = stmt.executeQuery();
			while(rs.next()){
				semanticType.put(rs.getString("ID"), rs.getString("TypeName"));
			}
		}
		rs.close();
		stmt.close();
	}
		
	/**
	 * 通过Alias表获取编辑中、正式的别名
	 * 
	 * @param conn 数据库连接
	 * @throws SQLException 
	 */
	private void getAliasValue(Connection conn) throws SQLException{
		String sql = "select ID, Alias from Alias"
					+" where IndexedBy = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		//设置占位符
		stmt.setString(1, this.id+"");
		ResultSet rs = stmt.executeQuery();
		
		while(rs.next()){
			alias.put(rs.getString("ID"), rs.getString("Alias"));
		}
		
		if(index != null && !index.equals("")){		
			stmt.setString(1, index);
			rs = stmt.executeQuery();
			while(rs.next()){
				alias.put(rs.getString("ID"), rs.getString("Alias"));
			}
		}
		rs.close();
		stmt.close();		
	}
	
	/**
	 * 通过Definition表获取编辑中、正式的定义
	 * 
	 * @param conn 数据库连接
	 * @throws SQLException 
	 */
	private void getDefinitionValue(Connection conn) throws SQLException{
		String sql = "select ID, Definition from Definition"
				+" where IndexedBy = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, this.id + "");
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			definition.put(rs.getString("ID"), rs.getString("Definition"));
		}
		
		if(index != null && !index.equals("")){
			stmt.setString(1, index+"");
			rs = stmt.executeQuery();
			while(rs.next()){
				definition.put(rs.getString("ID"), rs.getString("Definition"));
			}
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * 根据概念词名称寻找它在TCM表中的索引
	 * 
	 * 先在TCM表中找到相应名称的概念词，然后返回它的索引
	 * @param conceptName 概念词名称
	 * @return 该概念词在TCM表中可能存在的索引值列表
	 */
	private Collection getAssociatedIndex(String conceptName) throws SQLException{
		Connection conn = (new OracleConnection()).getConn();
		List<String> indexes = new ArrayList<String>();
		String sql = "select TCMIndex from TCM where concept = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, conceptName);
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			indexes.add(rs.getString("TCMIndex"));
		}
		rs.close();
		stmt.close();
		conn.close();
		return indexes;
	}
	

	/** 
	 * 通过ID或索引获取编辑信息
	 * 
	 * @param conn 数据库连接
	 * @throws SQLException 
	 */
	private void getEditInfoValue(Connection conn) throws SQLException{
		String sql = "select * from TCM"
				+ " where ID = ?"
				+ " or TCMIndex = ?";		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, this.id + "");
		stmt.setString(2, this.index);
		ResultSet rs = stmt.executeQuery();

		if (rs.next()) {			
			this.conceptName = rs.getString("Concept");
			this.edittime = rs.getString("EditTime");
			this.editauthor = rs.getString("EditAuthor");
			this.status = rs.getString("ConceptStatus");
			this.reason = rs.getString("Reason");
			this.checker = rs.getString("Checker");
			this.isTCMLS = rs.getString("SNOMEDIndex");
		}				
		rs.close();
		stmt.close();
	}
	
	/**
	 * 通过Explanation表获取编辑中、正式的释义
	 * 
	 * @param conn 数据库连接
	 * @throws SQLException 
	 */
	private void getExplanationValue(Connection conn) throws SQLException{
		String sql = "select ID, Explanation from Explanation"
				+" where IndexedBy = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, this.id + "");
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			explanation.put(rs.getString("ID"), rs.getString("Explanation"));
		}
		
		if(index != null && !index.equals("")){		
			stmt.setString(1, index);
			rs = stmt.executeQuery();
			while(rs.next()){
				explanation.put(rs.getString("ID"), rs.getString("Explanation"));
			}
		}
		rs.close();
		stmt.close();
	}
	
	public String getConceptName() {
		return conceptName;
	}
	
	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	
	public String getEditauthor() {
		return editauthor;
	}
	
	public void setEditauthor(String editauthor) {
		this.editauthor = editauthor;
	}
	
	public String getEdittime() {
		return edittime;
	}
	
	public void setEdittime(String edittime) {
		this.edittime = edittime;
	}
	
	/**
	 * The setters replace the map references, and the getters return those same live maps. Changes
	 * made through either are what modify diffs against and what toXML prints.
	 */
	public void setAlias(Map<String, String> alias) {
		this.alias = alias;
	}
	
	public void setDefinition(Map<String, String> definition) {
		this.definition = definition;
	}
	
	public void setExplanation(Map<String, String> explanation) {
		this.explanation = explanation;
	}
	
	public void setValue(Map<String, Object> instanceValue) {
		this.instanceValue = instanceValue;
	}
	
	public void setRelatedConcepts(Map<String, String> relatedConcepts) {
		this.relatedConcepts = relatedConcepts;
	}
	
	public void setSemanticType(Map<String, String> semanticType) {
		this.semanticType = semanticType;
	}
	
	public Map getValue(){
		return instanceValue;
	}
	
	public Map getAlias(){
		return alias;
	}
	
	public Map getDefinition(){
		return definition;
	}
	
	public Map getExplanation(){
		return explanation;
	}
	
	public Map getRelatedConcepts(){
		return relatedConcepts;
	}
	
	public Map getSemanticType(){
		return semanticType;
	}
	
	/**
	 * 将概念词转化为JDOM的XML描述
	 * @return JDOM的Element
	 */
	public Element toXML(){		
		Element root = new Element("TCMLS");
		root.setAttribute("Type", "Concept");
		
		if(id != -1){
			Element e1 = new Element("ID").addContent(id+"");
			root.addContent(e1);
		}
		
		if(index != null && !index.equals("")){
			Element e2 = new Element("ConceptIndex").addContent(index);
			root.addContent(e2);
		}
		
		if(conceptName != null && !conceptName.equals("")){
			Element e3 = new Element("ConceptName").addContent(conceptName);
			root.addContent(e3);
		}
		
		if(edittime != null && !edittime.equals("")){
			Element e4 = new Element("EditTime").addContent(edittime);
			root.addContent(e4);
		}	
		
		if(editauthor != null && !editauthor.equals("")){
			Element e5 = new Element("EditAuthor").addContent(editauthor);
			root.addContent(e5);
		}

		if(checker != null && !checker.equals("")){
			Element e5 = new Element("Checker").addContent(checker);
			root.addContent(e5);
		}
		
		if(status != null && !status.equals("")){
			Element e11 = new Element("ConceptStatus").addContent(status);
			root.addContent(e11);
		}
		
		if(reason != null && !reason.equals("")){
			Element e12 = new Element("Reason").addContent(reason);
			root.addContent(e12);
		}
		
		if(isTCMLS != null && !isTCMLS.equals("")){
			Element e12 = new Element("isTCMLS").addContent(isTCMLS);
			root.addContent(e12);
		}

		Iterator it = alias.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String value = alias.get(key);
			Element e6 = new Element("Alias").addContent(value);
			e6.setAttribute("ID",key);
			root.addContent(e6);
		}
	
		Iterator it1 = definition.keySet().iterator();
		while(it1.hasNext()){
			String key = (String)it1.next();
			String value = definition.get(key);
			Element e7 = new Element("Definition").addContent(value);
			e7.setAttribute("ID",key);
			root.addContent(e7);
		}
		
		Iterator it2 = explanation.keySet().iterator();
		while(it2.hasNext()){
			String key = (String)it2.next();
			String value = explanation.get(key);
			Element e8 = new Element("Explanation").addContent(value);
			e8.setAttribute("ID",key);
			root.addContent(e8);
		}
		
		Iterator it3 = relatedConcepts.keySet().iterator();
		while(it3.hasNext()){
			String key = (String)it3.next();
			String value = relatedConcepts.get(key);
			Element e9 = new Element("RelatedConcepts").addContent(value);
			e9.setAttribute("ID",key);
			root.addContent(e9);
		}
		
		Iterator it4 = semanticType.keySet().iterator();
		while(it4.hasNext()){
			String key = (String)it4.next();
			String value = semanticType.get(key);
			Element e10 = new Element("SemanticType").addContent(value);
			e10.setAttribute("ID",key);
			root.addContent(e10);
		}		
		return root;
	}
	
	/**
	 * 修改概念词实例
	 * 
	 * 根据传进来的概念词实例字段值，与原有的实例比较，只更新不同的值
	 * @param ins XML字符串，即对应于DTD定义的概念词实例
	 * @throws SQLException SQL异常
	 * @throws IOException IO异常
	 * @throws SAXException SAX解析异常
	 * @throws ParserConfigurationException 解析配置异常
	 */
	public void modify(String ins) throws SQLException, ParserConfigurationException, SAXException, IOException{
		String index = this.id+"";
	
		Document doc = Utilities.parseXmlString(ins);
		Connection conn = (new OracleConnection()).getConn();
		try {
		
		String sql = "update TCM ";			
		String set = "";		
		List<String> setValues = new ArrayList<String>();
		String checker = "";
		// isFirst decides whether a comma is needed. If only EditTime and Reason differ, set
		// becomes " EditTime = ? , Reason = ? " and setValues is [time, reason], in that order.
		boolean isFirst = true;
		String value = "";
		
		//修改基本信息
		NodeList list = doc.getElementsByTagName("ConceptName");
		// A missing or empty tag counts as "", so a field that currently holds text is cleared in
		// the database.
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		
		if(!value.equals(this.conceptName)){
			set += " Concept = ? ";
			setValues.add(value);
			isFirst = false;
		}
		
		value = "";
		list = doc.getElementsByTagName("EditTime");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if(!value.equals(this.edittime)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " EditTime = ? ";
			setValues.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("EditAuthor");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if(!value.equals(this.editauthor)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " EditAuthor = ? ";
			setValues.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Checker");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
			checker = value;
		}
		if(!value.equals(this.checker)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " Checker = ? ";
			setValues.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("ConceptStatus");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if(!value.equals(this.status)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " ConceptStatus = ? ";
			setValues.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("Reason");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if(!value.equals(this.reason)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " Reason = ? ";
			setValues.add(value);
		}
		
		value = "";
		list = doc.getElementsByTagName("isTCMLS");
		if (list.getLength() > 0 && list.item(0).getFirstChild() != null) {
			value = list.item(0).getFirstChild().getNodeValue();
		}
		if(!value.equals(this.isTCMLS)){
			if(isFirst == false){
				set += " , ";
			}else{
				isFirst = false;
			}			
			set += " SNOMEDIndex = ? ";
			setValues.add(value);
		}
		
		value = "";		
		// The UPDATE runs only if at least one scalar differs; the id is concatenated into the
		// WHERE clause while the values are bound.
		if(!set.equals("")){
			sql += " set " + set + " where id = " + this.id;		
			executeSql(conn, sql, setValues.toArray());
		}

		/**
		 * 下面的几个集合的修改涉及互相关联的表项的信息，需要修改关联项中被管理的信息
		 * 如果是定义、别名、释义中的ID，则将IndexedBy中的ID清除
		 * 如果是插入的索引，则将关联概念词里面的关联表ID插入
		 * 如果是删除的索引，则将关联概念词里面的关联表ID去掉
		 */
		//根据索引修改别名
		Collection<String> haveChecked = new ArrayList<String>();
		
		list = doc.getElementsByTagName("Alias");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild() != null) {
				value = list.item(i).getFirstChild().getNodeValue();
				if(!alias.containsKey(value)){		
					sql = "update Alias set IndexedBy = ? where ID = ?";
					executeSql(conn, sql, index, value);
				}			
				else{
					haveChecked.add(value);
				}
			}			
		}		
		
		//旧值中存在的别名而新的值没有的删除indexedby索引
		alias.keySet().removeAll(haveChecked);
		
		Iterator it = alias.keySet().iterator();
		while(it.hasNext()){
			// Unlinked aliases are detached by blanking IndexedBy, not deleted.
			sql = "update Alias set IndexedBy = '' where ID = ?";
			executeSql(conn, sql, it.next());
		}		
		haveChecked.clear();
		
		//根据索引修改定义
		list = doc.getElementsByTagName("Definition");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild() != null) {
				value = list.item(i).getFirstChild().getNodeValue();
				if(!definition.containsKey(value)){		
					sql = "update Definition set IndexedBy = ? where ID = ?";
					executeSql(conn, sql, index, value);
				}			
				else{
					haveChecked.add(value);
				}
			}			
		}
				
		definition.keySet().removeAll(haveChecked);
		
		Iterator it1 = definition.keySet().iterator();
		while(it1.hasNext()){
			sql = "update Definition set IndexedBy = '' where ID = ?";
			executeSql(conn, sql, it1.next());
		}		
		haveChecked.clear();
				
		//根据索引修改释义
		list = doc.getElementsByTagName("Explanation");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild() != null) {
				value = list.item(i).getFirstChild().getNodeValue();
				if(!explanation.containsKey(value)){		
					sql = "update Explanation set IndexedBy = ? where ID = ?";
					executeSql(conn, sql, index, value);
				}			
				else{
					haveChecked.add(value);
				}
			}			
		}
				
		explanation.keySet().removeAll(haveChecked);
		
		Iterator it2 = explanation.keySet().iterator();
		while(it2.hasNext()){
			sql = "update Explanation set IndexedBy = '' where ID = ?";
			executeSql(conn, sql, it2.next());
		}
		
		haveChecked.clear();

		//修改关联概念词索引
		list = doc.getElementsByTagName("RelatedConcepts");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild() != null) {
				value = list.item(i).getFirstChild().getNodeValue();
				if(!relatedConcepts.containsKey(value)){		
					sql = "insert into RelatedTCMLS (ConceptIndex, RelatedIndex)"
						+" values (? , ?)";
					// id is passed as an Integer and executeSql binds it as its string form, the
					// same text as the index variable.
					executeSql(conn, sql, id, "R." +(Integer.parseInt(value)-1)+"I");
				}			
				else{
					haveChecked.add(value);
				}
			}			
		}

		//只删除关联概念词的关联表项而不删除概念词本身
		relatedConcepts.keySet().removeAll(haveChecked);		
		Iterator it3 = relatedConcepts.keySet().iterator();
		while(it3.hasNext()){
			// Keys must parse as ints or NumberFormatException stops the method. The delete
			// matches either the raw key or its "R." form, so key 5 removes RelatedIndex "5" or
			// "R.4I".
			String related = (String)it3.next();
			sql = "delete from RelatedTCMLS where ConceptIndex = ? and "
				+ "(RelatedIndex = ? or RelatedIndex = ?)";
			executeSql(conn, sql, index, related, "R."+(Integer.parseInt(related)-1) + "I");
		}
		
		haveChecked.clear();		
		list = doc.getElementsByTagName("SemanticType");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild() != null) {
				value = list.item(i).getFirstChild().getNodeValue();
				
				if(!semanticType.containsKey(value)){		
					sql = "insert into SemanticType (ConceptIndex, SemanticIndex)"
						+" values (?, ?)";
					executeSql(conn, sql, index, value);
				}			
				else{
					haveChecked.add(value);
				}
			}			
		}		
		
		semanticType.keySet().removeAll(haveChecked);
		Iterator it4 = semanticType.keySet().iterator();
		while(it4.hasNext()){
			// Semantic types are deleted outright, unlike aliases, definitions and explanations,
			// which are only detached.
			sql = "delete from SemanticType where ConceptIndex = ? and SemanticIndex = ?";
			executeSql(conn, sql, index, it4.next());
		}

		haveChecked.clear();

		//重新读取修改后的概念词
		alias.clear();
		definition.clear();
		explanation.clear();
		relatedConcepts.clear();
		semanticType.clear();
		getInstance(conn);

		} finally {
			conn.close();
		}
	}

}
