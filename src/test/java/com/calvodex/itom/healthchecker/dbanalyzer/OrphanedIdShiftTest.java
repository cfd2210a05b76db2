/*
 * Each test gets its own in-memory database seeded with the probe tables, and REPORTUSERDETAILS
 * references ReportDefinition through a foreign key. UVHValues holds counters for both tables. The
 * first test runs preAnalyzerUtil twice and expects every id below OFFSET to gain OFFSET exactly
 * once. The second test checks three conditions under which nothing is shifted.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.OFFSET;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.rows;
import static com.calvodex.itom.healthchecker.dbanalyzer.TestDb.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/**
 * The orphaned-id shift of preAnalyzerUtil on SQL Server, through the stand-in in stubs/.
 */
class OrphanedIdShiftTest {
    private static final String USER_DETAILS = "SELECT REPORTID, USERID, MODUSERID FROM REPORTUSERDETAILS";
    private static final String UVH_VALUES = "SELECT GENVALUES FROM UVHValues ORDER BY TABLE_NAME, COLUMN_NAME";

    private final DBAExternalHooks hooks = new DBAExternalHooks();
    private Connection con;

    @BeforeEach
    void seed(TestInfo info) throws SQLException {
        // Naming the database after the test method keeps the two tests' data apart, and the
        // connection stays open until close() so the in-memory database survives the whole test.
        con = TestDb.sqlServer(info.getTestMethod().orElseThrow().getName());
        TestDb.seedProbe(con);
        // REPORTUSERDETAILS is shifted before the ReportDefinition ids that it references.
        update(con, "CREATE TABLE ReportDefinition (ID BIGINT PRIMARY KEY)");
        update(con, "INSERT INTO ReportDefinition VALUES (?)", 5L);
        // After the shift the foreign key still holds because both sides end at OFFSET + 5.
        update(con, "CREATE TABLE REPORTUSERDETAILS (REPORTID BIGINT REFERENCES ReportDefinition(ID), USERID BIGINT, MODUSERID BIGINT)");
        // MODUSERID is already OFFSET + 9, at or above the offset, so it is left unchanged while 5
        // and 7 each gain OFFSET.
        update(con, "INSERT INTO REPORTUSERDETAILS VALUES (?, ?, ?)", 5L, 7L, OFFSET + 9);
        update(con, "CREATE TABLE UVHValues (TABLE_NAME VARCHAR(64), COLUMN_NAME VARCHAR(64), GENVALUES BIGINT)");
        String uvh = "INSERT INTO UVHValues VALUES (?, ?, ?)";
        // In UVH_VALUES the uppercase name REPORTUSERDETAILS sorts before ReportDefinition ('E'
        // before 'e'), which gives the expected order 100, 200, then OFFSET + 1.
        update(con, uvh, "REPORTUSERDETAILS", "REPORTID", 100L);
        update(con, uvh, "REPORTUSERDETAILS", "USERID", 200L);
        // This counter is already at OFFSET + 1, so it is not shifted again.
        update(con, uvh, "ReportDefinition", "ID", OFFSET + 1);
    }

    @AfterEach
    void close() throws SQLException {
        con.close();
    }

    @Test
    void shiftsIdsBelowTheOffsetOnceEvenWithoutAnAdsTable() throws Exception {
        // By the second run every value is at or above OFFSET, so the same assertions prove the
        // shift happens only once. seedAds is never called, so a missing ADSProductAPIs table does
        // not stop the shift.
        for (int run = 1; run <= 2; run++) {
            hooks.preAnalyzerUtil(con, 128000, false, DBAConstants.DBAType.PPM);

            assertEquals(List.of(List.of(OFFSET + 5, OFFSET + 7, OFFSET + 9)), rows(con, USER_DETAILS), "run " + run);
            assertEquals(List.of(List.of(OFFSET + 5)), rows(con, "SELECT ID FROM ReportDefinition"), "run " + run);
            assertEquals(List.of(List.of(OFFSET + 100), List.of(OFFSET + 200), List.of(OFFSET + 1)),
                    rows(con, UVH_VALUES), "run " + run);
        }
    }

    @Test
    void shiftsNothingOnPostgreSqlFromBuild128407OrWhenTheProbeFails() throws Exception {
        List<List<Object>> before = rows(con, USER_DETAILS);

        // A PostgreSQL flag of true alone prevents the shift.
        hooks.preAnalyzerUtil(con, 128000, true, DBAConstants.DBAType.PPM);
        assertEquals(before, rows(con, USER_DETAILS), "PostgreSQL");

        // Build 128407 prevents the shift, while 128000 in the first test allows it.
        hooks.preAnalyzerUtil(con, 128407, false, DBAConstants.DBAType.PPM);
        assertEquals(before, rows(con, USER_DETAILS), "build 128407");

        // seedProbe left CentralDetails empty, and an https row here makes the probe fail.
        update(con, "INSERT INTO CentralDetails VALUES (?)", "https");
        hooks.preAnalyzerUtil(con, 128000, false, DBAConstants.DBAType.PPM);
        assertEquals(before, rows(con, USER_DETAILS), "probe fails");
        // UVHValues is also left as seeded after all three calls.
        assertEquals(List.of(List.of(100L), List.of(200L), List.of(OFFSET + 1)), rows(con, UVH_VALUES));
    }
}
