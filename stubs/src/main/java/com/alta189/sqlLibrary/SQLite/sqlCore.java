// Stand-in for sqlLibrary's SQLite core, handing on to sqlite-jdbc: the file NAME.db in the folder
// it is given. Query results are copied out, so no statement stays open and every write commits.
package com.alta189.sqlLibrary.SQLite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class sqlCore {
    private final Logger log;
    private final String prefix;
    private final File file;
    private Connection connection;

    public sqlCore(Logger log, String prefix, String dbName, String folder) {
        this.log = log;
        this.prefix = prefix;
        this.file = new File(folder, dbName + ".db");
    }

    public void initialize() {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        } catch (SQLException e) {
            log.log(Level.SEVERE, prefix + "Cannot open " + file + ": " + e.getMessage());
        }
    }

    public boolean checkTable(String table) {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            return tables.next();
        } catch (SQLException e) {
            log.log(Level.WARNING, prefix + e.getMessage());
            return false;
        }
    }

    public void createTable(String query) {
        sqlQuery(query);
    }

    // Runs any statement; returns its rows, or null where it has none or fails.
    public ResultSet sqlQuery(String query) {
        try (Statement statement = connection.createStatement()) {
            if (!statement.execute(query)) {
                return null;
            }
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(statement.getResultSet());
            return rows;
        } catch (SQLException e) {
            log.log(Level.WARNING, prefix + "Error in query " + query + " " + e.getMessage());
            return null;
        }
    }

    public void insertQuery(String query) {
        sqlQuery(query);
    }

    public void deleteQuery(String query) {
        sqlQuery(query);
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            log.log(Level.WARNING, prefix + e.getMessage());
        }
    }
}
