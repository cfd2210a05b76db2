/*
 * Provides hook points that a database analyzer calls before analysis and for each kind of
 * corrective action on a table, so table-specific fixes can sit outside the analyzer itself. Only
 * preAnalyzerUtil does real work. Depending on the product type, database kind and base build
 * number, it deletes two fixed rows from ADSProductAPIs. On non-PostgreSQL databases that pass a
 * probe query, it also shifts report and user id columns by 10000000000 through one generated
 * T-SQL script. Each do*Externally method currently reaches only its default branch and logs a
 * warning. All methods use the caller's Connection without closing it, and no exception they catch
 * is rethrown.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAExternalHooks {
    /**
     * Named logger, so every class that asks for "dbanalyzer" shares its handlers and level.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Protected, so only code in this package or a subclass can create an instance.
     */
    protected DBAExternalHooks() {
    }

    /**
     * preAnalyzerUtil() is used to perform the actions before the DBAnalyzer. Can be used for
     * some use cases(migrating the data to new column name etc) to make sure analyzer won't
     * complain that column is already available.
     * <p>
     * Please append your logic. Two cases mentioned below for reference.
     */
    protected void preAnalyzerUtil(Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAConstants.DBAType dbaType) {
        try {
            logger.log(Level.INFO, "Entered into preAnalyzerUtil");
            logger.log(Level.INFO, "baseBuildNumber :: {0} isPgSQLDB :: {1} :: dbaType :: {2}",
                    new Object[]{baseBuildNumber, isPgSQLDB, dbaType});

            // Case 1: Removing old version ADS api name/url entries from ADSProductAPIs
            if (dbaType == DBAConstants.DBAType.PPM && baseBuildNumber < 128164) {
                // Runs for PPM only when the base build is below 128164; for example, build 128200
                // skips this step but still qualifies for the second case, whose bound is 128407.
                checkAndRemoveStaleADSEntries(con);
            }

            // Case 2: Updating report id orphaned rows to avoid DBA constraints issue
            if (dbaType == DBAConstants.DBAType.PPM && !isPgSQLDB && baseBuildNumber < 128407) {
                // Limited to non-PostgreSQL databases because the generated script uses T-SQL IF
                // EXISTS, BEGIN/END and NOCHECK CONSTRAINT syntax. The two cases are checked
                // independently, so one call can run both.
                updateReportIdOrphanedRowValues(con);
            }

        } catch (Exception e) {
            // Both helpers catch their own exceptions, so a failed delete doesn't prevent the
            // update; nothing is rethrown here, and the caller carries on as if the pre-step
            // succeeded.
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ", e);
        }
    }

    /**
     * All 'NullColAction' flow to be done externally for the given table
     */
    protected void doNullColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        try {
            // Switching on a null tableName throws NullPointerException, which the catch below
            // records in actionFailureMessage; a table gets its own handling only by adding a case
            // ahead of default.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            // Appends the exception's toString, leaving the caller a non-empty failure message to
            // inspect after the hook returns; a builder shared across hooks accumulates every
            // failure.
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }

    /**
     * All 'UniqueColAction' flow to be done externally for the given table
     */
    protected void doUniqueColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        try {
            // Same dispatch as the NullColAction hook: unknown tables only log, and a null name
            // ends in the catch.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }

    /**
     * All 'SizeRedAction' flow to be done externally for the given table
     */
    protected void doSizeRedActionExternally(Connection con, String tableName, Map<String, Integer> columnMaxSizeMap, StringBuilder actionFailureMessage) {
        try {
            // columnMaxSizeMap is passed through unused until a case for the table is added.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }

    /**
     * All 'DataTypeCompAction' flow to be done externally for the given table
     */
    protected void doDataTypeCompActionExternally(Connection con, String tableName, Map<String, String> columnDataTypeMap, StringBuilder actionFailureMessage) {
        try {
            // columnDataTypeMap is unused until a case for the table is added.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }

    /**
     * All 'PkConsModAction' flow to be done externally for the given table
     */
    protected void doPKConsModActionExternally(Connection con, String tableName, List<String> columnList, List<String> filterColList, StringBuilder actionFailureMessage) {
        try {
            // columnList and filterColList are unused until a case for the table is added.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }

    /**
     * All 'UkConsModAction' flow to be done externally for the given table
     */
    protected void doUKConsModActionExternally(Connection con, String tableName, Map<String, List<String>> columnDetMap, StringBuilder actionFailureMessage) {
        try {
            // columnDetMap is unused until a case for the table is added.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }

    /**
     * All 'ColumnNullRowsAction' flow to be done externally for the given table
     */
    protected void doColumnNullRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }

    /**
     * All 'DuplicateRowsAction' flow to be done externally for the given table
     */
    protected void doDuplicateRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }

    /**
     * All 'OrphanedRowsAction' flow to be done externally for the given table
     */
    protected void doOrphanedRowsActionExternally(Connection con, String tableName, StringBuilder actionFailureMessage) {
        try {
            // Takes no column data, unlike the other hooks; only the table name drives dispatch.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }

    // For PPM builds below 128164
    private void checkAndRemoveStaleADSEntries(Connection con) {
        // Delete the old version ADS api name/url entries from ADSProductAPIs
        String delQuery = "DELETE FROM ADSProductAPIs WHERE (API_NAME= 'UPDATE_PASSWORD' AND API_URL ='/api/json/v2/admin/assignNewPassword') OR (API_NAME= 'CHANGE_PASSWORD' AND API_URL ='/api/json/admin/changePassword');";
        logger.log(Level.INFO, "Query to remove stale entries :: {0}", delQuery);

        // try-with-resources closes the statement even if executeUpdate fails. A second run
        // matches no rows and logs 0 deleted.
        try (PreparedStatement delStmt = con.prepareStatement(delQuery)) {
            int rowsCount = delStmt.executeUpdate();
            logger.log(Level.INFO, "Number of rows deleted :: {0}", rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }

    // For PPM builds below 128407
    private void updateReportIdOrphanedRowValues(Connection con) {

        // If the probe is false or fails, the whole script is skipped and no row is touched.
        if (!isCentralHasEssToEEMigratedProbe(con)) {
            return;
        }
        StringBuffer finalQuery = new StringBuffer();
        // The template is built once and reused as the source text for every table/column
        // substitution from both maps.
        StringBuffer updateQuery = getReportIdOrphanedRowsUpdateQuery(con);
        // Report-id tables are emitted first, then user-id tables; QueryBlockUserMap and
        // REPORTUSERDETAILS appear in both maps and so get separate blocks for different columns.
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getReportIDTablesForOrphanedRowsUpdate(), updateQuery));
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getUserIDTablesForOrphanedRowsUpdate(), updateQuery));

        logger.log(Level.INFO, "Query to update stale entries :: {0}", finalQuery.toString());

        // The whole concatenated script is sent as one statement, and rowsCount is whatever update
        // count the driver reports for it.
        try (PreparedStatement updateStmt = con.prepareStatement(finalQuery.toString())) {
            int rowsCount = updateStmt.executeUpdate();
            logger.log(Level.INFO, "Number of rows updated :: {0}", rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updateOrphanedRowValues ", e);
        }
    }

    private boolean isCentralHasEssToEEMigratedProbe(Connection con) {
        // COUNT(NOCServerProtocol) counts only non-null values, so the inner test holds when
        // CentralDetails is empty or that column is null in every row; then the result is the
        // number of BatchStartID rows with StartID above 1, and otherwise zero.
        String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
        try (PreparedStatement statement = con.prepareStatement(query)) {
            try (ResultSet rs = statement.executeQuery()) {
                // A COUNT query returns one row, so the false result below is normally reached
                // only after an exception.
                if (rs.next()) {
                    boolean isCentralHasEssToEEMigratedProbe = rs.getInt(1) > 0;
                    logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", isCentralHasEssToEEMigratedProbe);
                    return isCentralHasEssToEEMigratedProbe;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking isCentralHasEssToEEMigratedProbe ", e);
        }
        logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", false);
        return false;
    }

    private StringBuffer getReportIdOrphanedRowsUpdateQuery(Connection con) {
        // The schema limits the INFORMATION_SCHEMA existence check, so a table absent from the
        // current schema is skipped instead of failing the batch.
        String dbSchema = DBAUtil.getCurrentSchema(con);
        StringBuffer updateQuery = new StringBuffer();
        updateQuery.append(
                "IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '");
        updateQuery.append(dbSchema);
        updateQuery.append("' AND TABLE_NAME = '$TABLENAME$') BEGIN");
        // Constraints are switched off around the update so it isn't rejected while related tables
        // still hold unshifted ids, then switched back on.
        updateQuery.append(" ALTER TABLE $TABLENAME$ NOCHECK CONSTRAINT ALL");
        // Example: id 42 becomes 10000000042, while an id of 10000000005 fails the WHERE test and
        // is left alone, so a rerun doesn't shift a value twice.
        updateQuery.append(" UPDATE $TABLENAME$ SET $COLUMNNAME$ = $COLUMNNAME$ + 10000000000 WHERE $COLUMNNAME$ < 10000000000");
        updateQuery.append(" ALTER TABLE $TABLENAME$ CHECK CONSTRAINT ALL ");
        // The UVHValues row for the same table and column gets the same shift under the same
        // bound, keeping GENVALUES in step with the shifted ids.
        updateQuery.append(
                " UPDATE UVHValues set GENVALUES = GENVALUES + 10000000000 WHERE TABLE_NAME = '$TABLENAME$' and COLUMN_NAME = '$COLUMNNAME$' and ");
        // Each block ends with END and a trailing space, so consecutive substituted blocks join
        // into one script.
        updateQuery.append(" GENVALUES < 10000000000 END ");

        return updateQuery;
    }

    /**
     * Expands the template per column. A String value gives one block, a List gives one block per
     * entry, and any other value is logged and skipped. For example, SCHEDULETOUSERMAPPING with
     * two columns yields two blocks.
     */
    private String getReportIdOrphanedRowsFinalQuery(Map<String, Object> tableMap, StringBuffer updateQuery) {
        StringBuffer query = new StringBuffer();
        for (String table : tableMap.keySet()) {
            Object colName = tableMap.get(table);
            if (colName instanceof String) {
                // The $ signs are escaped because replaceAll treats its first argument as a regex,
                // where $ is an end anchor.
                query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", (String) colName));
            } else if (colName instanceof List) {
                List<String> colNames = (List<String>) colName;
                for (String column : colNames) {
                    query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", column));
                }
            } else {
                logger.log(Level.WARNING, "Invalid column name for table {0}", table);
            }
        }
        return query.toString();
    }

    private Map<String, Object> getReportIDTablesForOrphanedRowsUpdate() {
        // LinkedHashMap keeps insertion order, so the script updates these tables in the order
        // listed here.
        Map<String, Object> reportIDMigrationTables = new LinkedHashMap<>();

        reportIDMigrationTables.put("REPORTBUILDERTOMOIDMAPPING", "REPORTID");
        reportIDMigrationTables.put("CustomQueryBlock", "REPORTID");
        reportIDMigrationTables.put("QueryBlockUserMap", "REPORTID");
        reportIDMigrationTables.put("CPReportToRule", "REPORTID");
        reportIDMigrationTables.put("REPORTUSERDETAILS", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultBusinessRule", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultVendor", "REPORTID");
        // From here on, the shifted column is ID rather than REPORTID.
        reportIDMigrationTables.put("ReportDefaultSSID", "ID");
        reportIDMigrationTables.put("MerakiOrgNetworkFilter", "ID");
        reportIDMigrationTables.put("ReportDefinition", "ID");
        reportIDMigrationTables.put("ReportWidgetID", "ID");

        return reportIDMigrationTables;
    }

    private Map<String, Object> getUserIDTablesForOrphanedRowsUpdate() {
        Map<String, Object> userIDTableMap = new LinkedHashMap<>();

        userIDTableMap.put("QueryBlockUserMap", "USER_ID");
        userIDTableMap.put("QueryVariablesUserMap", "USER_ID");
        // A List value makes the expansion emit one block per listed column for this table.
        userIDTableMap.put("SCHEDULETOUSERMAPPING", Arrays.asList("USERID", "LAST_MODIFIED_USERID"));
        userIDTableMap.put("REPORTUSERDETAILS", Arrays.asList("USERID", "MODUSERID"));

        return userIDTableMap;
    }
}
