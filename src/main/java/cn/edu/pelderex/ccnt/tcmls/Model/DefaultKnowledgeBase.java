/*
 * Implements the knowledge base over a relational database whose main table TCM holds the concept
 * hierarchy. Rows with Type 0 are queried as classes and rows with Type 1 as instances, linked
 * upward by ParentID and placed by a TCMIndex string. Each public method opens its own connection
 * through OracleConnection, runs one or a few SQL statements, and closes the statement and
 * connection in a finally block, so no state is shared between calls. Most methods catch errors,
 * log them, and return whatever was gathered so far. Lookup tables (types, relations, books,
 * users) come back as insertion-ordered maps, and statistics come back as counts, nested lists or
 * a JDOM tree.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import cn.edu.pelderex.ccnt.tcmls.Configure;
import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class DefaultKnowledgeBase implements KnowledgeBase {
	/**
	 * One logger shared by all instances; every logged failure goes through it, and clsTrack also
	 * logs its walk at debug level.
	 */
	private static Logger log = Logger.getLogger(DefaultKnowledgeBase.class);

	/**
	 * Builds the class object from its numeric ID; the DefaultCls constructor does the lookup, and
	 * its SQLException or NotDefinedException passes straight to the caller.
	 */
	public Cls getCls(int id) throws SQLException, NotDefinedException {
		return new DefaultCls(id);
	}

	/**
	 * Same as the ID form, but the class is located by its TCMIndex string.
	 */
	public Cls getCls(String index) throws SQLException, NotDefinedException {
		return new DefaultCls(index);
	}


	/**
	 * Returns the integer IDs of rows whose configured slot column equals the value, in database
	 * order.
	 */
	public Collection getInstancesAtGivenSlot(String slot, String value) throws SQLException {
		Collection values = new ArrayList();
		// The slot name is resolved through the configured slot map; an unknown name returns an
		// empty list before any connection is opened.
		Slot given = (Slot) Configure.getInstance().getSlotsMap().get(slot);
		if (given == null)
			return values;
		Connection conn = new OracleConnection().getConn();
		// Table and column names come from the Slot configuration and are placed into the SQL
		// text; only the compared value is bound as a parameter.
		String sql = "select ID from " + given.getTable() + " where " + given.getField() + " = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, value);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				values.add(Integer.valueOf(rs.getInt("ID")));
			rs.close();
		} catch (Exception e) {
			log.error("Get Instances at Slot " + slot + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return values;
	}

	/**
	 * Re-parents a class under another class by giving it a new TCMIndex built from the target's
	 * index plus the target's current direct-subclass count.
	 */
	public void move(Cls cls, Cls to) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String toIndex = to.getIndex();
		String clsIndex = cls.getIndex();
		// The target's subclass count becomes the new child's ordinal, so with three existing
		// children the moved class gets ordinal 3.
		int i = to.getDirectSubclassCount();
		
		// Trims the tail of the target index: if it contains "+", the cut ends three characters
		// before it; otherwise the last two characters are dropped. Example: "ABCDEF" gives endPos
		// 4 and prefix "ABCD", so with i = 3 the new index is "ABCD.3I". The index must be at
		// least two characters long, and any "+" must sit at position 3 or later, or substring
		// throws before the try block is reached.
		int endPos = toIndex.indexOf("+");
		if (endPos != -1) {
			endPos -= 3;
		} else {
			endPos = toIndex.length() - 2;
		}
		
		toIndex = toIndex.substring(0, endPos);
		
		String newIndex = toIndex + "." + i + "I";
		// Only the row whose TCMIndex equals the moved class's current index is rewritten here.
		String sql = "update TCM set TCMIndex = ? where TCMIndex = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		
		try {
			stmt.setString(1, newIndex);
			stmt.setString(2, clsIndex);
			stmt.executeUpdate();
			fastUpdateAll(cls, newIndex);
		} catch (Exception e) {
		} finally {
			stmt.close();
			conn.close();
		}
	}
	
	/**
	 * Derives the old prefix of the class's index with the same trimming rule as move, then
	 * appends a dot to form the prefix that is looked up in each table.
	 */
	private void fastUpdateAll(Cls cls, String newIndex) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String index = cls.getIndex();
		int endPos = index.indexOf("+");
		if (endPos != -1) {
			endPos -= 3;
		} else {
			endPos = index.length() - 2;
		}
		
		String preIndex = index.substring(0, endPos);
		preIndex += ".";
		
		Collection tables = null;
		Statement stmt = conn.createStatement();
		String sql = "";
		ResultSet rs = null;
		String table = "";
		String updateIndex = "";
		try {
			for (Iterator it = tables.iterator(); it.hasNext(); ) {
				table = (String)it.next();
				sql = "select * from " + table + " where TCMIndex = ?";
				PreparedStatement query = conn.prepareStatement(sql);
				try {
					query.setString(1, preIndex);
					rs = query.executeQuery();
					while (rs.next()) {
						updateIndex = rs.getString("TCMIndex");
						updateIndex = updateIndex.replaceFirst(preIndex, newIndex.substring(0, newIndex.length()));
						rs.updateString("TCMIndex", updateIndex);
					}
					rs.close();
				} finally {
					query.close();
				}
			}	
		} catch (Exception e) {
		} finally {
			stmt.close();
			conn.close();
		}
	}
	
	/**
	 * Lists top-level classes, meaning rows with ParentID 0, sorted by concept name.
	 */
	public ArrayList getRootClses() throws SQLException, FileNotFoundException, IOException {
		Connection conn = new OracleConnection().getConn();
		ArrayList roots = new ArrayList();

		Statement stmt = conn.createStatement();
		String sql = "select ID, Concept from TCM where ParentID = 0 order by Concept";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			String name = "";
			String id = "";
			while (rs.next()) {
				// Each root becomes a three-element list: the ID as a string, the concept name,
				// and a constant Boolean false, in that order; callers index into these positions.
				ArrayList array = new ArrayList();
				id = rs.getString("id");
				name = rs.getString("Concept");
				array.add(id);
				array.add(name);
				array.add(Boolean.valueOf(false));
				roots.add(array);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Get Root Clses Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return roots;
	}

	/**
	 * Deletes by ID only; the empty index is passed through to the shared delete.
	 */
	public void removeCls(int id) throws SQLException {
		removeCls(id, "");
	}
	
	/**
	 * Deletes by index; -1 is passed as the ID, so on that side only a row whose ID is -1 would
	 * match.
	 */
	public void removeCls(String clsIndex) throws SQLException {
		removeCls(-1, clsIndex);
	}
	
	/**
	 * A single statement deletes every TCM row matching either the ID or the index, so both
	 * overloads share one code path.
	 */
	private void removeCls(int id, String clsIndex) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		
		//remove cls from TCM table by id or index
		String sql = "delete from TCM where ID = ? or TCMIndex = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setString(1, String.valueOf(id));
			stmt.setString(2, clsIndex);
			stmt.execute();
		} catch (Exception e) {
			log.error("Delete Cls " + id + " Error");
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
	}
	
	/**
	 * Removes one TCM row by ID regardless of its Type; failures are logged, not thrown.
	 */
	public void removeInstance(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "";
		
		//remove ins from TCM table
		sql = "delete from TCM where ID = '" + id + "'";
		try {
			stmt.execute(sql);
		} catch (Exception e) {
			log.error("Delete Instance " + id + " Error");
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Maps type ID to type name for standard types (isStd = 1); the LinkedHashMap keeps the SQL
	 * order, alphabetical by name.
	 */
	public Map<String, String> getAllSmtTypes() throws SQLException {	
		Connection conn = new OracleConnection().getConn();
		Map<String, String> types = new LinkedHashMap<String, String>();
		
		Statement stmt = conn.createStatement();
		String sql = "select ID, TypeName from type where isStd = 1 order by TypeName";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				types.put(rs.getString("ID"), rs.getString("TypeName"));
			}
			rs.close();
		} catch (Exception e) {
			log.error("Get SemanticType List Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return types;
	}
	
	/**
	 * Same pattern as getAllSmtTypes, over the Relation table.
	 */
	public Map<String, String> getAllSmtRelas() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Map<String, String> relas = new LinkedHashMap<String, String>();
		
		Statement stmt = conn.createStatement();
		String sql = "select ID, RelaName from Relation where isStd = 1 order by RelaName";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				relas.put(rs.getString("ID"), rs.getString("RelaName"));
			}
			rs.close();
		} catch (Exception e) {
			log.error("Get SemanticRelation List Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return relas;
	}
	
	/**
	 * Maps book ID to book name for standard books, sorted by name.
	 */
	public Map<String, String> getAllBooks(boolean isTips) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Map<String, String> books = new LinkedHashMap<String, String>();
		
		Statement stmt = conn.createStatement();
		
		String sql = "select * from ToolBook where isStd = 1  order by BookName";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				books.put(rs.getString("ID"), rs.getString("BookName"));
				
				// With isTips set, a second entry keyed by the ID plus the suffix "Tip" holds a
				// line labelling author, publisher and publication time. Both kinds of key share
				// one map, so callers iterating it must tell them apart by that suffix.
				if (isTips) {
					String tip = "作者：" + rs.getString("Author") + " 出版社：" 
						+ rs.getString("Press") + " 出版时间：" + rs.getString("PublishTime");
					books.put(rs.getString("ID") + "Tip", tip);
				}
			}
			rs.close();
		} catch (Exception e) {
			log.error("Get Book List Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return books;
	}

	/**
	 * Deletes a Definition row by ID; the same pattern is used for Explanation and Alias below.
	 */
	public void removeDefinition(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "";
		
		sql = "delete from Definition where id = '" + id + "'";
		try {
			stmt.execute(sql);
		} catch (Exception e) {
			log.error("Delete Definition " + id + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}
	
	public void removeExplanation(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "";
		
		sql = "delete from Explanation where id = '" + id + "'";
		try {
			stmt.execute(sql);
		} catch (Exception e) {
			log.error("Delete Explanation " + id + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}
	
	public void removeAlias(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "";
		
		sql = "delete from Alias where id = '" + id + "'";
		try {
			stmt.execute(sql);
		} catch (Exception e) {
			log.error("Delete Alias " + id + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}
	
	/**
	 * Deletes a semantic relation together with the RelatedTCMLS rows that point at it.
	 */
	public void removeRelation(int id) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String index = "";
		Statement stmt = conn.createStatement();
	
		// The relation's SemanticEditIndex must be read before its row is deleted, because it is
		// the only key linking RelatedTCMLS rows to this relation.
		String sql = "select SemanticEditIndex from semanticEdit where id = '" + id + "'";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				index = rs.getString("SemanticEditIndex");
			
			// If no SemanticEdit row had this ID, index stays empty and the later delete is run
			// with that empty value.
			sql = "delete from SemanticEdit where id = '" + id + "'";
			stmt.execute(sql);

			sql = "delete from RelatedTCMLS where RelatedIndex = ?";
			PreparedStatement relatedStmt = conn.prepareStatement(sql);
			try {
				relatedStmt.setString(1, index);
				relatedStmt.execute();
			} finally {
				relatedStmt.close();
			}
		} catch (Exception e) {
			log.error("Delete SemanticRelation " + id + "Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}	
	}
	
	/**
	 * Finds instances (Type 1) whose concept equals the given text exactly; every value in the
	 * returned map is the search string itself, keyed by row ID.
	 */
	public Map<Integer, String> insSrh(String ins) throws SQLException {
		Map<Integer, String> instances = new LinkedHashMap<Integer, String>();
		Connection conn = new OracleConnection().getConn();
		
		String sql = "select ID from TCM where Concept = ? and Type = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, ins);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("ID");
				instances.put(id, ins);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Instance " + ins + " Search Error");
			log.error(e);
		}
		stmt.close();
		conn.close();
		return instances;
	}

	/**
	 * Counts instances whose SNOMEDIndex is '1'; returns 0 if the query fails or returns no row.
	 */
	public int getStatistic() throws SQLException {
		int statistic = 0;
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();

		String sql = "select count(*) as counter from TCM where SNOMEDIndex = '1' and type = 1";
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				statistic = rs.getInt("Counter");
			rs.close();
		} catch (Exception e) {
			log.error("Get Statistic Adopted by TCMLS Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return statistic;
	}

	/**
	 * Exact-name class search (Type 0), optionally limited to indexes starting with start. An
	 * empty start adds no LIKE clause and binds only one parameter, so the SQL text and the
	 * bindings must change together.
	 */
	private Map<Integer, String> clsSrh(String cls, String start) throws SQLException {
		Map<Integer, String> clses = new HashMap<Integer, String>();
		Connection conn = new OracleConnection().getConn();
		String sql = "select ID from TCM where Concept = ? and Type = 0";
		if (!start.equals(""))
			sql += " and TCMIndex like ?";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, cls);
		if (!start.equals(""))
			stmt.setString(2, start + "%");
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("ID");
				clses.put(id, cls);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Cls Search for " + cls + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}	
		return clses;
	}
	
	public Map<Integer, String> clsSrh(String cls) throws SQLException {
		return clsSrh(cls, "");
	}
	
	/**
	 * Path from the root down to the class, with no lower bound on the walk.
	 */
	public String clsTrack(int id) throws SQLException, NotDefinedException {
		return clsTrack(id, 0);
	}
	
	/**
	 * If the ID belongs to an instance (Type 1), the path starts at its parent class; otherwise at
	 * the ID itself. If no row is found, end keeps the given ID. A start of 0 means walk all the
	 * way to a root.
	 */
	public String clsTrack(int id, int start) throws SQLException, NotDefinedException {
		int end = id;
		Connection conn = new OracleConnection().getConn();
		
		String sql = "select Type, ParentID from TCM where ID = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt("Type") == 1)
					end = rs.getInt("ParentID");
				else
					end = id;
			}
			rs.close();
		} catch (Exception e) {
			log.error("Cls Track Error for Cls " + id);
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		
		if (start == 0)
			return clsTrack(getCls(end), null);
		else
			return clsTrack(getCls(end), getCls(start));
	}
	
	/**
	 * Walks upward from end, prepending each superclass name with " -> ", until it reaches start's
	 * ID or a root. Example: root A, child B, grandchild C, no start: the result is "A -> B -> C".
	 * With start B, it is "B -> C".
	 */
	private String clsTrack(Cls end, Cls start) throws SQLException, NotDefinedException {
		String track = end.getName();
		int ending = -1;
		// Without a start class the stop ID is 0, so the loop ends at a root, or at a class whose
		// ID is 0.
		if (start == null)
			ending = 0;
		else
			ending = start.getId();
		while ((end.getId() != ending)&&(!end.isRoot())) {
			
			log.debug(track);
			log.debug(end.getId());
			
			if (!end.isRoot())
				end = end.getSupcls();
			track = end.getName() + " -> " + track;
		}
		return track;
	}
	
	/**
	 * Limits the search to the subtree of start, using its index cut just before its last "C".
	 * Example: "X1C2C" gives prefix "X1C2". The index must contain a "C", or substring throws.
	 */
	public Map<Integer, String> clsSrh(String cls, Cls start) throws SQLException {
		//index filter
		String index = start.getIndex();
		index = index.substring(0, index.lastIndexOf("C"));
		return clsSrh(cls, index);
	}

	/**
	 * Resolves the start class by ID first, so an unknown ID raises NotDefinedException from
	 * getCls.
	 */
	public Map<Integer, String> clsSrh(String cls, int start) throws SQLException, NotDefinedException {
		return clsSrh(cls, getCls(start));
	}

	/**
	 * Counts all instances (Type 1) in TCM, edited or not.
	 */
	public int getEdittedStatistic() throws SQLException {
		int statistic = 0;
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "select count(*) as counter from TCM where Type = 1";
		
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				statistic = rs.getInt("counter");
			rs.close();
		} catch (Exception e) {
			log.error("Get Editted Instance Count Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return statistic;
	}

	/**
	 * Counts every TCM row with a non-null Checker, classes and instances alike.
	 */
	public int getCheckedStatistic() throws SQLException {
		int statistic = 0;
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String sql = "select count(*) as counter from TCM where Checker is not null";
		
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				statistic = rs.getInt("counter");
			rs.close();
		} catch (Exception e) {
			log.error("Get Checked Instance Count Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}

		return statistic;
	}

	/**
	 * Collects instances named ins, first by exact concept, then through the Alias table, into an
	 * insertion-ordered map from ID to concept.
	 */
	public Map<Integer, String> getRelatedInstance(String ins) throws SQLException {
		Map<Integer, String> instances = new LinkedHashMap<Integer, String>();
		Connection conn = new OracleConnection().getConn();
		String sql = "select ID, TCM.Concept as concept from TCM where Concept = ? and Type = 1";
		
		PreparedStatement stmt = conn.prepareStatement(sql);

		try {
			stmt.setString(1, ins);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("ID");
				instances.put(id, rs.getString("concept"));
			}
			
			// The first statement is closed here and the variable reused, so the finally block
			// only needs to close the second one; closing a statement also closes its ResultSet.
			stmt.close();
			
			// An alias row links to a concept either by the concept's ID rendered as text or by
			// its TCMIndex, so both are compared to IndexedBy.
			sql = "select TCM.ID, TCM.Concept from TCM, Alias where Alias.Alias = ? and (To_char(TCM.ID) = Alias.IndexedBy " +
							"or TCM.TCMIndex = Alias.IndexedBy) and TCM.Type = 1";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ins);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("ID");
				// Direct name matches are kept first; alias hits only add IDs not already present,
				// so no ID appears twice.
				if (!instances.keySet().contains(id))
					instances.put(id, rs.getString("concept"));
			}
			rs.close();
		} catch (Exception e) {
			log.error("Navigator Instance " + ins + " Failed");
			log.error(e);
		} finally {
			if (stmt != null) 
				stmt.close();
			if (conn != null)
				conn.close();
		}
	
		return instances;
	}

	//per user: amount of instances edited and amount checked
	public ArrayList accountStatistic() throws SQLException {
		ArrayList stat = new ArrayList();
		Connection conn = new OracleConnection().getConn();
		
		// The right join keeps accounts with no edits; count(TCM.ID) ignores the null side, so
		// such accounts report 0.
		String sql = "select count(TCM.ID) as counter, Username from TCM right join Account "
			+ "on TCM.EditAuthor = Account.Username and TCM.Type = 1 group by Affiliation, Username "
			+ "order by Username";
		String checked = "select count(*) as counter from TCM where Checker = ? and Type = 1";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		// One prepared statement is rebound and re-run per user to count the instances that user
		// checked.
		PreparedStatement checkstmt = conn.prepareStatement(checked);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String editor = rs.getString("Username");
				int counter = rs.getInt("counter");
				
				int checkedNum = 0;
				checkstmt.setString(1, editor);
				ResultSet rs2 = checkstmt.executeQuery();
				if (rs2.next())
					checkedNum = rs2.getInt("counter");
				rs2.close();
				
				ArrayList account = new ArrayList();
				account.add(editor);
				account.add(Integer.valueOf(counter));
				account.add(Integer.valueOf(checkedNum));
				stat.add(account);
			}
			rs.close();
		} catch (SQLException e) {
			log.error("Account Statistic Failed");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (checkstmt != null)
				checkstmt.close();
			if (conn != null)
				conn.close();
		}
		return stat;
	}
	
	//both for edition and checking
	public ArrayList affiliStatistic() throws SQLException {
		ArrayList stat = new ArrayList();
		Connection conn = new OracleConnection().getConn();
		
		String sql = "select count(TCM.ID) as counter, Affiliation from TCM right join Account "
						+ "on TCM.EditAuthor = Account.Username and TCM.Type = 1 group by Affiliation";
		String checked = "select count(*) as counter from TCM, Account where Type = 1 and "
						+ "TCM.checker = Account.username and Account.Affiliation = ?";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		PreparedStatement checkstmt = conn.prepareStatement(checked);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String affili = rs.getString("Affiliation");
				int edited = rs.getInt("counter");
				
				int checkedNum = 0;
				checkstmt.setString(1, affili);
				ResultSet rs2 = checkstmt.executeQuery();
				if (rs2.next())
					checkedNum = rs2.getInt("counter");
				rs2.close();
				
				ArrayList affiliation = new ArrayList();
				affiliation.add(affili);
				affiliation.add(Integer.valueOf(edited));
				affiliation.add(Integer.valueOf(checkedNum));
				stat.add(affiliation);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Affiliation Statistic Failed");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (checkstmt != null)
				checkstmt.close();
			if (conn != null)
				conn.close();
		}
		return stat;
	}
	
	public Map<String, String> getAllUsers() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Map<String, String> users = new LinkedHashMap<String, String>();
		Statement stmt = conn.createStatement();
		String sql = "select ID, UserName from Account order by UserName";

		try {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				users.put(rs.getString("ID"), rs.getString("UserName"));
			}
			rs.close();
		} catch (Exception e) {
			log.error("Get User List Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return users;
	}
	
	/**
	 * Builds a JDOM tree with one child per distinct affiliation, each holding Checked, Added and
	 * Modified counts as text.
	 */
	public Element deptStatistic() throws SQLException{
		Element root = new Element("TCMLS");
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		
		String sql = "select distinct Affiliation from Account";
		// Checked counts instances authored by the affiliation's users that have any checker, not
		// instances those users checked.
		String checkedSql = "select count(*) as Checked from Account, TCM where Account.Affiliation = ? "
				+ "and  Account.UserName = TCM.EditAuthor and Type = 1 and Checker is not null";
		PreparedStatement checkedStmt = conn.prepareStatement(checkedSql);
		// count(case ...) counts only rows where the case yields 1, so Added counts ConceptStatus
		// '1' and Modified counts '2' in one pass.
		String countSql = "select count(case when ConceptStatus = '1' then 1 end) as Added, "
				+ "count(case when ConceptStatus = '2' then 1 end) as Modified from Account, TCM where Account.Affiliation = ? "
				+ "and  Account.UserName = TCM.EditAuthor and Type = 1";
		PreparedStatement countStmt = conn.prepareStatement(countSql);
		
		ResultSet rs1 = null, rs2 = null;
		try {
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			String affili = rs.getString("Affiliation");
			// The affiliation value becomes the element name; JDOM rejects names that are not
			// legal XML, which jumps to the catch and returns the tree built so far.
			Element tmp = new Element(affili);
			
			//checked count
			checkedStmt.setString(1, affili);
			rs1 = checkedStmt.executeQuery();
			Element checked = new Element("Checked");
			if (rs1.next())
				checked.addContent(rs1.getInt("Checked") + "");
			rs1.close();
			tmp.addContent(checked);
			
			//dept by dept
			countStmt.setString(1, affili);
			rs2 = countStmt.executeQuery();
			Element added = new Element("Added");
			Element modified = new Element("Modified");
			if (rs2.next()) {
				added.addContent(rs2.getInt("Added") + "");
				modified.addContent(rs2.getInt("Modified") + "");
			}
			rs2.close();
			
			tmp.addContent(added);
			tmp.addContent(modified);	
			root.addContent(tmp);
		}
			rs.close();
		} catch (Exception e) {
			log.error("Affiliation Statistic Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (checkedStmt != null)
				checkedStmt.close();
			if (countStmt != null)
				countStmt.close();
			if (conn != null)
				conn.close();
		}
		return root;
	}
	
	/**
	 * True when at least one class (Type 0) has exactly this name; also false if the query fails.
	 */
	public boolean isClsExist(String clsname) throws SQLException {
		boolean isExisted = false;
		Connection conn = new OracleConnection().getConn();
		String sql = "select ID from TCM where Concept = ? and Type = 0";
	
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, clsname);
		try {
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next())
				isExisted = true;
			else
				isExisted = false;
			rs.close();
		} catch (Exception e) {
			log.error("Check Cls " + clsname + " Error");
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	
		return isExisted;
	}
	
	/**
	 * Returns distinct concepts containing the text anywhere, at most counter of them; -1 means no
	 * limit.
	 */
	public ArrayList<String> fuzzySearch(String concept, int counter) throws SQLException {
		ArrayList<String> result = new ArrayList<String>();
		Connection conn = new OracleConnection().getConn();
		PreparedStatement stmt = null;
		String sql = "select distinct Concept from TCM where Concept like ?";
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + concept + "%");

			rs = stmt.executeQuery();
			if (counter == -1)
				counter = Integer.MAX_VALUE;
			int i = 1;
			// rs.next() runs before the limit check, so with counter 3 the fourth row is fetched
			// but not added; counter 0 returns an empty list.
			while ((rs.next()) && (i <= counter)) {
				result.add(rs.getString("Concept"));
				i++;
			}
		} catch (SQLException e) {
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
			if (conn != null)
				conn.close();
		}
		return result;
	}
	
	/**
	 * Finds concepts related to the given concept. The concept's TCM row joins RelatedTCMLS by ID
	 * text or TCMIndex, and each link must have a matching SemanticEdit row. The counter rule is
	 * the same as in fuzzySearch.
	 */
	public ArrayList<String> relatedKeyWordSearch(String concept, int counter) throws SQLException {
		ArrayList<String> result = new ArrayList<String>();
		Connection conn = new OracleConnection().getConn();
 		PreparedStatement stmt = null;
		String sql = "select RelatedConcept from TCM, RelatedTCMLS, SemanticEdit where Concept = ? and (To_char(TCM.ID) = RelatedTCMLS.ConceptIndex "
				+ "or TCM.TCMIndex = RelatedTCMLS.ConceptIndex) and RelatedTCMLS.RelatedIndex = SemanticEdit.SemanticEditIndex";
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, concept);
			rs = stmt.executeQuery();
			
			if (counter == -1)
				counter = Integer.MAX_VALUE;
			int i = 1;
			while ((rs.next()) && (i <= counter)) {
				result.add(rs.getString("RelatedConcept"));
				i++;
			}
		} catch (SQLException e) {
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
			if (conn != null)
				conn.close();
		}
		return result;
	}
}
