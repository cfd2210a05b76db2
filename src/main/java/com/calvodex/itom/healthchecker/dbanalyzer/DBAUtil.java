package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAUtil {
    private static Logger logger = Logger.getLogger("dbanalyzer");

    private DBAUtil() {
    }

    /**
     * Returns the schema that the connection's unqualified tables are in (its TABLE_SCHEMA), or
     * null when it cannot be read.
     */
    public static String getCurrentSchema(Connection con) {
        try {
            return con.getSchema();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getCurrentSchema ", e);
            return null;
        }
    }
}
