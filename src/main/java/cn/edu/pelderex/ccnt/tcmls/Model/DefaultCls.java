/*
 * Represents one class row of the TCM table, where rows with Type 0 are classes and Type 1 are
 * instances, linked to their parent by ParentID, with a ParentID of 0 marking a root. Constructors
 * either load an existing row by id or TCMIndex through getCls, or load a superclass first and
 * then insert a new child row through createCls. Each public method opens its own connection from
 * OracleConnection and closes it before returning, while the recursive counters share one
 * connection across their calls. An instance counts as checked when its Checker column is not
 * null.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultCls implements Cls {
	/**
	 * Stays -1 until a row is loaded or a generated key is read back.
	 */
	private int id = -1;
	private String name = "";
	private String index = "";
	private boolean isRoot = false;
	/**
	 * ParentID of the row; 0 marks a root class and sets isRoot.
	 */
	private int parent = -1;
	/**
	 * UncheckedCount column as read by getCls; createCls leaves it at 0.
	 */
	private int unchecked = 0;
	private static final Logger log = Logger.getLogger(DefaultCls.class);

	/**
	 * Throws NotDefinedException when getCls finds no matching row.
	 */
	public DefaultCls(int id) throws SQLException, NotDefinedException {
		this.getCls(id, "", "");
	}

	/**
	 * Looks up by TCMIndex, passing -1 as the id.
	 */
	public DefaultCls(String index) throws SQLException, NotDefinedException {
		this.getCls(-1, index, "");
	}

	// Loads the class matching the given index, id or concept name
	private void getCls(int id, String index, String name) throws SQLException,
			NotDefinedException {
		Connection conn = new OracleConnection().getConn();
		// The three conditions are joined by or, and only the first returned row is read, so a row
		// matching any one of them is taken.
		String sql = "select * from TCM where TCMIndex = ? or id = ? or Concept = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setString(1, index);
			stmt.setInt(2, id);
			stmt.setString(3, name);
			ResultSet rs = stmt.executeQuery();
			if (!(rs.next())) {
				log.info("你要查找的类尚无定义!");
				throw new NotDefinedException();
			}

			this.name = rs.getString("concept");
			this.index = rs.getString("TCMIndex");
			this.id = rs.getInt("id");
			this.unchecked = rs.getInt("UncheckedCount");
			this.parent = rs.getInt("ParentID");
			if (this.parent == 0)
				this.isRoot = true;
			else {
				this.isRoot = false;
			}
			rs.close();
		} catch (NotDefinedException e) {
			throw e;
		} catch (Exception e) {
			log.error(new StringBuilder().append("Get Cls ").append(id)
					.append(" Error").toString());
			log.error(e);
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Resolves the superclass by its index first, so a missing superclass throws
	 * NotDefinedException before anything is inserted.
	 */
	public DefaultCls(String clsname, String supercls) throws SQLException,
			NotDefinedException {
		Cls superCls = new DefaultCls(supercls);
		createCls(clsname, superCls);
	}

	/**
	 * Resolves the superclass by id, then inserts the same way.
	 */
	public DefaultCls(String clsname, int supercls) throws SQLException,
			NotDefinedException {
		Cls superCls = new DefaultCls(supercls);
		createCls(clsname, superCls);
	}

	/**
	 * Inserts a Type 0 row under superCls and reads back the generated ID; TCMIndex is not
	 * written, so index stays empty and isRoot stays false.
	 */
	private void createCls(String clsname, Cls superCls) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		int parentID = superCls.getId();
		this.name = clsname;

		String sql = "insert into TCM (Concept, ParentID, Type) values (?, ?, ?)";
		// The column-name array asks the driver to return the generated ID column through
		// getGeneratedKeys.
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		try {
			stmt.setString(1, clsname);
			stmt.setInt(2, parentID);
			stmt.setInt(3, 0);
			stmt.execute();

			ResultSet rs = stmt.getGeneratedKeys();
			// If no key comes back, id and parent keep their -1 defaults.
			if (rs.next()) {
				this.id = rs.getInt("ID");
				this.parent = parentID;
			}
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder().append("Create Cls ").append(clsname)
					.append(" Error!").toString());
			log.error(e);
			throw e;
		} finally {
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Builds a child index from the superclass index. It drops the last character, or the last two
	 * when a '+' occurs anywhere, then appends '.', subCounter + 1 and 'C'. For example, "1.2C"
	 * with subCounter 3 gives "1.2" and then "1.2.4C", and "1.2C+" gives the same result. An index
	 * shorter than the characters to drop makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getIndex(String superclsIndex, int subCounter)
			throws SQLException {
		int tag = superclsIndex.lastIndexOf("+");
		int endPos = superclsIndex.length();
		String index = "";
		subCounter++;

		if (tag != -1)
			endPos -= 2;
		else {
			endPos--;
		}
		index = superclsIndex.substring(0, endPos);
		index = new StringBuilder().append(index).append(".")
				.append(subCounter).append("C").toString();

		return index;
	}

	/**
	 * Returns the TCM row count plus one, for example 41 for 40 rows, or -1 if the count query
	 * yields no row; synchronized orders only calls made on the same instance.
	 */
	private synchronized int getNextID() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Statement stmt = conn.createStatement();
		String selectSql = "select count(*) as MaxID from TCM";
		ResultSet rs = stmt.executeQuery(selectSql);
		if ((rs != null) && (rs.next())) {
			int value = rs.getInt("MaxID");
			value++;
			stmt.close();
			conn.close();
			return value;
		}
		stmt.close();
		conn.close();
		return -1;
	}

	/**
	 * Returns the direct subclasses ordered by Concept, each as a three-element list of Integer
	 * id, String name and Boolean checked flag. Errors inside the query loop are logged, not
	 * thrown, so the list may be partial or empty.
	 */
	public ArrayList getDirectSubclasses(boolean toCheck) throws SQLException,
			NotDefinedException {
		long t = new Date().getTime();
		Connection conn = new OracleConnection().getConn();
		ArrayList subs = new ArrayList();
		String sql = "select ID, Concept, UncheckedCount from TCM where ParentID = ? and Type = 0 order by Concept";
		String checked = "select ID from TCM where ParentID = ? and Type = 1 and Checker is null";
		PreparedStatement stmt = conn.prepareStatement(sql);
		PreparedStatement checkstmt = conn.prepareStatement(checked);
		// This is bound outside the try, so a failure here propagates as SQLException instead of
		// being logged.
		stmt.setInt(1, this.id);
		try {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				int clsID = rs.getInt("ID");
				String clsName = rs.getString("Concept");
				boolean isChecked = false;
				// The flag is true only when toCheck is set, the subclass has at least one direct
				// instance, and none of those instances has a null Checker; otherwise it stays
				// false. Each check loads the subclass and counts its instances on further
				// connections.
				if (toCheck) {
					Cls tmp = new DefaultCls(clsID);
					if (tmp.getDirectInstanceCount() == 0)
						isChecked = false;
					else {
						checkstmt.setInt(1, clsID);
						ResultSet rs2 = checkstmt.executeQuery();
						if (!rs2.next())
							isChecked = true;
						rs2.close();
					}
				}
				ArrayList cls = new ArrayList();
				cls.add(Integer.valueOf(clsID));
				cls.add(clsName);
				cls.add(Boolean.valueOf(isChecked));
				subs.add(cls);
			}
			rs.close();
			log.info(new StringBuilder().append("共耗时：").append(
					new Date().getTime() - t).toString());
		} catch (Exception e) {
			log.error(new StringBuilder().append("Get Direct SubClses of ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (checkstmt != null)
				checkstmt.close();
			if (conn != null)
				conn.close();
		}
		return subs;
	}

	/**
	 * Maps instance ID to Concept, and the LinkedHashMap keeps the query's Concept order. Query
	 * errors are logged, and an empty or partial map is returned.
	 */
	public Map<String, String> getDirectInstance() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Map<String, String> directInstances = new LinkedHashMap<String, String>();
		String sql = "select ID, Concept from TCM where ParentID = ? and Type = 1 order by Concept";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			while (rs.next())
				directInstances.put(rs.getString("ID"),
						rs.getString("Concept"));
		} catch (Exception e) {
			log.error(new StringBuilder()
					.append("Get Direct Instances of Cls ").append(this.name)
					.append(" Error").toString());
			log.error(e);
		} finally {
			if (rs != null)
				rs.close();
			stmt.close();
			conn.close();
		}
		return directInstances;
	}

	public int getDirectSubclassCount() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		// The value stays -1 only when the query throws, since that exception is logged and
		// swallowed.
		int value = -1;
		String sql = "select count(*) as counter from TCM where ParentID = ? and Type = 0";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				value = rs.getInt("counter");
			}
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder()
					.append("Get Direct SubClses Count of Cls ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
		return value;
	}

	public int getDirectInstanceCount() throws SQLException {
		// On a query error 0 is returned, the same result as for a class with no instances.
		int value = 0;
		Connection conn = new OracleConnection().getConn();
		String sql = "select count(*) as counter from TCM where ParentID = ? and Type = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				value = rs.getInt("counter");
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder()
					.append("Get Direct Instances Count of Cls ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
		return value;
	}

	public int getId() {
		return this.id;
	}

	protected void setId(int id) {
		this.id = id;
	}

	public String getIndex() {
		return this.index;
	}

	public void setIndex(String index) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String sql = "update TCM set TCMIndex = ? where ID = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		// The field is updated before the database; if the update fails, the error is only logged
		// and the field keeps the new value.
		this.index = index;
		try {
			stmt.setString(1, index);
			stmt.setInt(2, this.id);
			stmt.execute();
		} catch (Exception e) {
			log.error(new StringBuilder().append("Set Index of Cls ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		String sql = "update TCM set Concept = ? where ID = ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		// Same order as setIndex: the in-memory name changes even when the update fails, and the
		// error log shows the new name.
		this.name = name;
		try {
			stmt.setString(1, name);
			stmt.setInt(2, this.id);
			stmt.execute();
		} catch (Exception e) {
			log.error(new StringBuilder().append("Set ClsName of Cls ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
	}

	public Cls getSupcls() throws SQLException, NotDefinedException {
		// For a root the parent is 0, so this resolves id 0 through getCls and throws
		// NotDefinedException when no row matches.
		return new DefaultCls(this.parent);
	}

	public void changeSuperCls(Cls to) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		// The Type = 0 condition limits the move to class rows. parent is updated after execute
		// even if no row matched, and isRoot is not recomputed.
		String sql = "update TCM set ParentID = ? where ID = ? and Type = 0";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, to.getId());
		stmt.setInt(2, this.id);
		try {
			stmt.execute();
			this.parent = to.getId();
		} catch (Exception e) {
			log.error(new StringBuilder().append("Cls ").append(this.name)
					.append(" change Super Cls failed").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
	}

	public boolean isRoot() {
		return this.isRoot;
	}

	/**
	 * Adds the checked instances directly under this class to those found under all of its
	 * subclasses; if the direct count fails, the error is logged inside it and the count is taken
	 * as 0.
	 */
	public int getCheckedInstanceCount() throws SQLException {
		int count = 0;
		count += getDirectCheckedInstanceCount();
		Connection conn = new OracleConnection().getConn();
		try {
			count += getCheckedInstanceCount(conn, this.id);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			conn.close();
		}
		return count;
	}

	// Recursively counts checked instances in all subclasses below clsID
	private int getCheckedInstanceCount(Connection conn, int clsID)
			throws SQLException {
		int count = 0;

		// Counts checked instances whose parent is a direct child of clsID, then recurses into
		// each direct subclass, so each depth below the top is counted once. Example: class R has
		// subclass A with 2 checked instances, and A has subclass B with 1. This query for R gives
		// 2, recursion on A gives 1 and recursion on B gives 0, for a total of 3; the caller then
		// adds R's own direct count.
		String sql = "select count(*) as counter from TCM where parentID in (select ID from TCM where parentID = ?) and Type = 1 and Checker is not null";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setInt(1, clsID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt("counter");
			rs.close();
			stmt.close();

			sql = "select ID from TCM where parentID = ? and Type = 0";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, clsID);
			rs = stmt.executeQuery();
			// The recursion runs while this result set is still open on the shared connection, so
			// each tree level keeps its own cursor open.
			while (rs.next()) {
				count += getCheckedInstanceCount(conn, rs.getInt("ID"));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			log.error(e);
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return count;
	}

	public int getDirectCheckedInstanceCount() throws SQLException {
		int counter = 0;
		Connection conn = new OracleConnection().getConn();
		String sql = "select count(*) as counter from TCM where parentID = ? and Type = 1 and Checker is not null";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				counter = rs.getInt("counter");
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder().append("Get Checked Instance Count of Cls ").append(this.name).append("Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
		return counter;
	}

	/**
	 * Same scheme as getCheckedInstanceCount without the Checker filter: direct instances plus all
	 * instances under subclasses.
	 */
	public int getInstanceCount() throws SQLException {
		int count = 0;
		count += getDirectInstanceCount();
		Connection conn = new OracleConnection().getConn();
		try {
			count += getInstanceCount(conn, this.id);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			conn.close();
		}
		return count;
	}

	// Recursively counts instances in all subclasses below clsID
	private int getInstanceCount(Connection conn, int clsID)
			throws SQLException {
		int count = 0;
		// Counts the instances of the children of clsID; the loop below recurses into each
		// subclass to reach deeper levels.
		String sql = "select count(*) as counter from TCM where parentID in (select ID from TCM where parentID = ?) and Type = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setInt(1, clsID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt("counter");
			rs.close();
			stmt.close();

			sql = "select ID from TCM where parentID = ? and Type = 0";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, clsID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				count += getInstanceCount(conn, rs.getInt("ID"));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			log.error(e);
			throw e;
		}
		return count;
	}

	/**
	 * Counts direct instances with a null Checker, returning 0 on a query error.
	 */
	public int getDirectUncheckedInstanceCount() throws SQLException {
		int count = 0;
		Connection conn = new OracleConnection().getConn();
		String sql = "select count(*) as counter from TCM where ParentID = ? and Type = 1 and checker is null";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		try {
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt("counter");
			rs.close();
		} catch (Exception e) {
			log.error(new StringBuilder()
					.append("Get Direct Instances Count of Cls ")
					.append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			stmt.close();
			conn.close();
		}
		return count;
	}

	public Map<String, String> getDirectUncheckedInstance() throws SQLException {
		Connection conn = new OracleConnection().getConn();
		Map<String, String> directInstances = new LinkedHashMap<String, String>();
		// Same as getDirectInstance, but limited to instances whose Checker is null.
		String sql = "select ID, Concept from TCM where ParentID = ? and Type = 1 and Checker is null order by Concept";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, this.id);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			while (rs.next())
				directInstances.put(rs.getString("ID"),
						rs.getString("Concept"));
		} catch (Exception e) {
			log.error(new StringBuilder().append("Get Direct Instances of Cls ").append(this.name).append(" Error").toString());
			log.error(e);
		} finally {
			if (rs != null)
				rs.close();
			stmt.close();
			conn.close();
		}
		return directInstances;
	}
}
