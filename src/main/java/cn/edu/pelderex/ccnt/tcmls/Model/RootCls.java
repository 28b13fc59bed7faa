/*
 * Creates a new top-level class by inserting a TCM row with Type 0 and ParentID 0 at construction
 * time, keeping the generated id and the name in memory. The setters change only fields and never
 * the row. Tree queries return null or 0, or do nothing, and isRoot reports true.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import cn.edu.pelderex.ccnt.tcmls.Connection.OracleConnection;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class RootCls implements Cls{
	private int id = -1;
	private String name = "";
	private String index = "";
	private static Logger log = Logger.getLogger(RootCls.class);
    
	/**
	 * The insert happens immediately. id stays -1 if no generated key is returned, name is set
	 * only after the insert succeeds, and errors are logged and rethrown.
	 */
	public RootCls(String name) throws SQLException {
		Connection conn = new OracleConnection().getConn();
		
		// Type and ParentID are given as the literal '0', the values DefaultCls reads as a class
		// row and a root.
		String sql = "insert into TCM (Concept, Type, ParentID) values (?, '0', '0')";
		PreparedStatement stmt = conn.prepareStatement(sql, new String[] { "ID" });
		stmt.setString(1, name);
		try {
			stmt.execute();
			ResultSet rs = stmt.getGeneratedKeys();
			if (rs.next())
				this.id = rs.getInt("ID");
			rs.close();
			this.name = name;
		} catch (Exception e) {
			log.error(new StringBuilder().append("Create Root Cls ").append(name).append("Error").toString());
			throw e;
		}finally{
			if(stmt!=null)
				stmt.close();
			if(conn!=null)
				conn.close();
		}
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIndex() {
		return this.index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null rather than an empty map, so callers must check the result before iterating.
	 */
	public Map<String, String> getDirectSubclasses() throws SQLException {
		return null;
	}

	public Map<String, String> getDirectInstance() throws SQLException {
		return null;
	}

	public int getDirectSubclassCount() throws SQLException {
		return 0;
	}

	public int getDirectInstanceCount() throws SQLException {
		return 0;
	}

	public Cls getSupcls() throws SQLException, NotDefinedException {
		return null;
	}

	public void changeSuperCls(Cls to) throws SQLException {
	}

	public int getCheckedInstanceCount() throws SQLException, NotDefinedException {
		return 0;
	}

	public int getDirectCheckedInstanceCount() throws SQLException {
		return 0;
	}

	/**
	 * Returns null, where DefaultCls returns a list even when its query fails.
	 */
	public ArrayList getDirectSubclasses(boolean toCheck) throws SQLException,
			NotDefinedException {
		return null;
	}

	public int getInstanceCount() throws SQLException, NotDefinedException {
		return 0;
	}

	public boolean isRoot() {
		return true;
	}
	
	@Override
	public int getDirectUncheckedInstanceCount() throws SQLException {
		return 0;
	}

	@Override
	public Map<String, String> getDirectUncheckedInstance() throws SQLException {
		return null;
	}
}
