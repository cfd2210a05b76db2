/*
 * Runs main end to end on an in-memory H2 database reached through the sqlserver stub URL. It
 * checks the three effects main has on the data and the log: ADSProductAPIs is pruned,
 * CustomQueryBlock ids are shifted, and nine warnings are logged for each table.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.OFFSET;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.logged;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;

class DBAExternalHooksMainTest {
    @Test
    void mainRunsPreAnalyzerUtilAndTheActionHooksForEachTable() throws Exception {
        try (Connection con = TestDb.sqlServer("start")) {
            TestDb.seedAds(con);
            TestDb.seedProbe(con);
            TestDb.update(con, "CREATE TABLE CustomQueryBlock (REPORTID BIGINT)");
            // REPORTID 3 is below OFFSET, so the shift should turn it into OFFSET + 3, as asserted
            // below.
            TestDb.update(con, "INSERT INTO CustomQueryBlock VALUES (?)", 3L);
            // Uses the same database name as TestDb.sqlServer("start"), and con stays open, so
            // main's own connection sees the seeded in-memory data.
            String url = "jdbc:sqlserver://localhost;databaseName=mem:start";

            List<String> warnings = logged(Level.WARNING,
                    () -> DBAExternalHooksMain.main(new String[]{url, "sa", "", "128000", "CustomQueryBlock", "Other"}));

            // Build 128000 is below 128164, so two of the three seeded rows are removed.
            assertEquals(1, rows(con, "SELECT * FROM ADSProductAPIs").size());
            assertEquals(List.of(List.of(OFFSET + 3)), rows(con, "SELECT REPORTID FROM CustomQueryBlock"));
            assertEquals(9, warnings.stream().filter(w -> w.endsWith(":: CustomQueryBlock")).count());
            // The table Other does not exist, yet it still gets one warning from each of the nine
            // hooks.
            assertEquals(9, warnings.stream().filter(w -> w.endsWith(":: Other")).count());
        }
    }
}
