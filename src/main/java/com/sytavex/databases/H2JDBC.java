/*
 * Gives the whole program one shared H2 handle that keeps at most one open JDBC connection per
 * thread, and creates or drops the users, groups and configs tables. Callers get the singleton and
 * call createConnection to reuse or open their thread's connection. They run their statements,
 * then call closeConnection so the next createConnection on that thread opens a fresh one.
 * setupDatabase and deleteDatabase go through the same per-thread connection and leave it open.
 */
package com.sytavex.databases;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2JDBC {
    private static final Logger logger = LoggerFactory.getLogger(H2JDBC.class);
    // one connection per thread: the service, the auth socket and the window use the database side by side
    private final ThreadLocal<Connection> conn = new ThreadLocal<>();

    // JDBC driver name and database URL
    static final String JDBC_DRIVER = "org.h2.Driver";
    /**
     * File-mode URL, so the database lives under db relative to the process's working directory
     * and persists between runs.
     */
    static final String DB_URL = "jdbc:h2:file:./db/h2DBLDAP";

    // Database credentials
    static final String USER = "so";
    static final String PASS = "";
    /**
     * Built eagerly at class load, so the driver class is loaded before any caller can ask for a
     * connection.
     */
    private static final H2JDBC instance = new H2JDBC();

    private H2JDBC() {
        try {
            // Registers the H2 driver with DriverManager; if the class is absent the error is only
            // printed, and the later getConnection call fails instead.
            Class.forName(JDBC_DRIVER);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static H2JDBC getInstance() {
        return instance;
    }

    /**
     * Closes and forgets the calling thread's connection; a thread with none is left untouched, so
     * calling it twice does nothing the second time.
     */
    public void closeConnection() {
        if (conn.get() != null) {
            try {
                conn.get().close();
                conn.remove();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the calling thread's cached connection if it has one, otherwise opens one and caches
     * it for this thread until closeConnection is called.
     */
    public Connection createConnection(){
        if (conn.get() != null){
            return conn.get();
        }
        try {
            conn.set(DriverManager.getConnection(DB_URL, USER, PASS));
            return conn.get();
        } catch (SQLException e) {
            // no caller can go on without a connection: stop it with the cause, e.g. a database file in use
            throw new RuntimeException(e);
        }
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so this can run on every start without touching existing
     * data. The statement is closed in finally even when one DDL fails, but the thread's
     * connection stays open.
     */
    public void setupDatabase() throws SQLException {
        Statement stmt = createConnection().createStatement();
        // Rows are keyed by user principal name, and dirty starts TRUE on insert.
        String userTbl = "CREATE TABLE IF NOT EXISTS users" +
                " ( user_principal_name VARCHAR(255) not NULL," +
                " distinguished_name VARCHAR(255) not NULL," +
                " workhub_id VARCHAR(255)," +
                " email VARCHAR(255) not NULL," +
                " first_name VARCHAR(255)," +
                " last_name VARCHAR(255)," +
                " title VARCHAR(255)," +
                " manager_distinguished_name VARCHAR(255)," +
                " manager_workhub_id VARCHAR(255)," +
                " groups VARCHAR," +
                " last_update_time VARCHAR(255)," +
                " dirty BOOLEAN default TRUE," +
                " state VARCHAR(255)," +
                " status VARCHAR(255)," +
                " user_account_control int," +
                " primary_group_id int," +
                " custom_f01 VARCHAR(255)," +
                " custom_f02 VARCHAR(255)," +
                " custom_f03 VARCHAR(255)," +
                " custom_f04 VARCHAR(255)," +
                " custom_f05 VARCHAR(255)," +
                " PRIMARY KEY ( user_principal_name ))";
        String groupTbl = "CREATE TABLE IF NOT EXISTS groups" +
                " ( distinguished_name VARCHAR(255) not NULL," +
                " name VARCHAR(255)," +
                " description VARCHAR(255)," +
                " workhub_id VARCHAR(255)," +
                " last_update_time VARCHAR(255)," +
                " dirty BOOLEAN default TRUE," +
                " PRIMARY KEY ( distinguished_name ))";
        String configTbl = "CREATE TABLE IF NOT EXISTS configs" +
                " ( key VARCHAR(255) not NULL," +
                " value VARCHAR(255)," +
                " PRIMARY KEY ( key ))";
        try {
            stmt.executeUpdate(userTbl);
            // a user's groups may be longer than the 1024 characters that earlier tables allowed
            stmt.executeUpdate("ALTER TABLE users ALTER COLUMN groups VARCHAR");
            stmt.executeUpdate(groupTbl);
            stmt.executeUpdate(configTbl);
        } finally {
            stmt.close();
        }
        logger.debug("Table created successfully");
    }

    /**
     * Drops all three tables, skipping any that do not exist, and closes the statement even if a
     * drop fails.
     */
    public void deleteDatabase() throws SQLException {
        Statement stmt = createConnection().createStatement();
        String userTbl = "DROP TABLE IF EXISTS users";
        String groupTbl = "DROP TABLE IF EXISTS groups";
        String configTbl = "DROP TABLE IF EXISTS configs";
        try {
            stmt.executeUpdate(userTbl);
            stmt.executeUpdate(groupTbl);
            stmt.executeUpdate(configTbl);
        } finally {
            stmt.close();
        }
        logger.debug("Table deleted successfully");
    }
}
