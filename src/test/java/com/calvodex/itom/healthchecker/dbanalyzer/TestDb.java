package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Seeding, reading back and log capture for the tests.
 */
final class TestDb {
    static final long OFFSET = 10000000000L;

    private TestDb() {
    }

    /** A connection through the SQL Server stand-in in stubs/, to an H2 in-memory database. */
    static Connection sqlServer(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=mem:" + name, "sa", "");
    }

    static void update(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    static List<List<Object>> rows(Connection con, String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** ADSProductAPIs with the two stale rows and a third that mixes their name and url. */
    static void seedAds(Connection con) throws SQLException {
        update(con, "CREATE TABLE ADSProductAPIs (API_NAME VARCHAR(64), API_URL VARCHAR(128))");
        String sql = "INSERT INTO ADSProductAPIs VALUES (?, ?)";
        update(con, sql, "UPDATE_PASSWORD", "/api/json/v2/admin/assignNewPassword");
        update(con, sql, "CHANGE_PASSWORD", "/api/json/admin/changePassword");
        update(con, sql, "CHANGE_PASSWORD", "/api/json/v2/admin/assignNewPassword");
    }

    /** The tables of isCentralHasEssToEEMigratedProbe, seeded so that it holds. */
    static void seedProbe(Connection con) throws SQLException {
        update(con, "CREATE TABLE CentralDetails (NOCServerProtocol VARCHAR(16))");
        update(con, "CREATE TABLE BatchStartID (StartID BIGINT)");
        update(con, "INSERT INTO BatchStartID VALUES (?)", 2L);
    }

    /** Runs the action and returns the messages that logger "dbanalyzer" logged at the level. */
    static List<String> logged(Level level, SqlAction action) throws SQLException {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger("dbanalyzer");
        logger.setFilter(record -> {
            if (record.getLevel() == level) {
                messages.add(new SimpleFormatter().formatMessage(record));
            }
            return true;
        });
        try {
            action.run();
        } finally {
            logger.setFilter(null);
        }
        return messages;
    }

    interface SqlAction {
        void run() throws SQLException;
    }
}
