/*
 * Builds one process-wide pooled DataSource for an Oracle database from the classpath file
 * server.properties and lends connections from it. getConn builds the pool on its first call
 * through setupDataSource, then borrows a connection; on SQLException it logs and returns null.
 * setupDataSource reads the URL, credentials and pool sizes, loads the driver and joins a
 * GenericObjectPool to a PoolableConnectionFactory. On IOException or ClassNotFoundException it
 * logs and returns null.
 */
package cn.edu.pelderex.ccnt.tcmls.Connection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class OracleConnection {
	private static final Logger log = Logger.getLogger(OracleConnection.class);
	private static String loadURL = "";
	private static String password = "";
	private static Properties props = null;
	private static String username = "";
	/**
	 * Shared by every instance; stays null until getConn first calls setupDataSource.
	 */
	private static DataSource dataSource = null;
	
	public OracleConnection(){};
	
	public Connection getConn(){
		Connection conn = null;
		try{
			if(dataSource == null){
				dataSource = setupDataSource();
			}
			conn = dataSource.getConnection();
		}catch(SQLException e){
			log.error("创建Connection失败");
			log.error(e);
			return null;
		}
		return conn;
	}
	
	public static synchronized DataSource setupDataSource(){
		props = new Properties();
		
		PoolingDataSource dataSource = null;
		try {
			props.load(OracleConnection.class.getClassLoader().getResourceAsStream("server.properties"));
			
	
			if (props != null) {
				loadURL = props.getProperty("url");
				username = props.getProperty("username");
				password = props.getProperty("password");
			}
	
			// Loading the driver class registers it with DriverManager, which
			// DriverManagerConnectionFactory uses to open connections from the URL.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			GenericObjectPool connectionPool = new GenericObjectPool(null);
			// Absent keys fall back to 8, 8 and 0; a non-numeric value throws
			// NumberFormatException, which is not caught here.
			int maxActive = Integer.parseInt(props.getProperty("maxActive", "8"));
			int maxIdle = Integer.parseInt(props.getProperty("maxIdle", "8"));
			int minIdle = Integer.parseInt(props.getProperty("minIdle", "0"));
			
			connectionPool.setMaxActive(maxActive);
			connectionPool.setMaxIdle(maxIdle);
			connectionPool.setMinIdle(minIdle);
			
			// The pool factory below gets no statement pool and no validation query, and makes
			// connections read-write with auto-commit on.
			ConnectionFactory connectionFactory =  new DriverManagerConnectionFactory(loadURL, username, password);
			// registers itself as the pool's object factory
			new PoolableConnectionFactory(
					connectionFactory,
					connectionPool,
					null,
					null,
					false,
					true);
			dataSource = new PoolingDataSource(connectionPool); 
		} catch (IOException e) {
			log.error("配置问题有误");
			log.error(e);
		} catch (ClassNotFoundException e) {
			log.error("驱动未找到");
			log.error(e);
		}
		log.info("set up datasource");
		log.info("TCM-API-Version 2");
		return dataSource;
	}
}
