/*
 * Unit tests for DBAExternalHooks. The first checks the ADSProductAPIs pruning in preAnalyzerUtil
 * against a plain in-memory H2 database, without the probe tables. The second checks that each of
 * the nine action hooks logs exactly one warning and leaves its message empty when given a table
 * name. It also checks that a hook given a null table name writes the failure into the message
 * instead of throwing. Warnings are captured with TestDb.logged on the "dbanalyzer" logger.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.logged;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.rows;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.seedAds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;

class DBAExternalHooksTest {
    private final DBAExternalHooks hooks = new DBAExternalHooks();

    @Test
    void preAnalyzerUtilRemovesTheTwoStaleAdsRowsBelowBuild128164() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:ads")) {
            seedAds(con);
            String query = "SELECT API_NAME, API_URL FROM ADSProductAPIs";

            // At build 128164 all three rows remain, so pruning happens only for builds strictly
            // below 128164. The PostgreSQL flag is true and no probe tables exist, which shows
            // pruning does not depend on either.
            hooks.preAnalyzerUtil(con, 128164, true, DBAConstants.DBAType.PPM);
            assertEquals(3, rows(con, query).size());

            // At 128000 the UPDATE_PASSWORD/assignNewPassword row and the
            // CHANGE_PASSWORD/changePassword row are removed. The kept row mixes their name and
            // URL, so a row is removed only when its name and URL match together.
            hooks.preAnalyzerUtil(con, 128000, true, DBAConstants.DBAType.PPM);
            assertEquals(List.of(List.of("CHANGE_PASSWORD", "/api/json/v2/admin/assignNewPassword")), rows(con, query));
        }
    }

    @Test
    void actionHooksWarnForATableAndReportAFailureInTheMessage() throws Exception {
        // Map.of has no fixed iteration order, so the hooks run in any order; every check stands
        // alone with its own builders.
        Map<String, BiConsumer<String, StringBuilder>> actions = Map.of(
                "NullColAction", (table, message) -> hooks.doNullColActionExternally(null, table, List.of(), message),
                "UniqueColAction", (table, message) -> hooks.doUniqueColActionExternally(null, table, List.of(), message),
                "SizeRedAction", (table, message) -> hooks.doSizeRedActionExternally(null, table, Map.of(), message),
                "DataTypeCompAction", (table, message) -> hooks.doDataTypeCompActionExternally(null, table, Map.of(), message),
                "PKConsModAction", (table, message) -> hooks.doPKConsModActionExternally(null, table, List.of(), List.of(), message),
                "UKConsModAction", (table, message) -> hooks.doUKConsModActionExternally(null, table, Map.of(), message),
                "ColumnNullRowsAction", (table, message) -> hooks.doColumnNullRowsActionExternally(null, table, List.of(), message),
                "DuplicateRowsAction", (table, message) -> hooks.doDuplicateRowsActionExternally(null, table, List.of(), message),
                "OrphanedRowsAction", (table, message) -> hooks.doOrphanedRowsActionExternally(null, table, message));
        for (Map.Entry<String, BiConsumer<String, StringBuilder>> action : actions.entrySet()) {
            StringBuilder message = new StringBuilder();
            List<String> warnings = logged(Level.WARNING, () -> action.getValue().accept("ReportDefinition", message));
            // The map key is the action name expected inside the warning text, and it also labels
            // a failed assertion.
            assertEquals(List.of(" [DB_ACTION] " + action.getKey() + " flow is not specified externally for tableName :: ReportDefinition"),
                    warnings, action.getKey());
            assertEquals("", message.toString(), action.getKey());

            StringBuilder failure = new StringBuilder();
            // A null table name must not throw out of accept: each hook catches the
            // NullPointerException and its text ends up in the builder.
            action.getValue().accept(null, failure);
            assertTrue(failure.toString().contains("NullPointerException"), action.getKey());
        }
    }
}
