/*
 * Command-line entry that connects over JDBC using the URL, user and password given as arguments.
 * It runs preAnalyzerUtil once for the given base build number, then runs nine action hooks of
 * DBAExternalHooks on each table named after the fourth argument. The product type is always PPM,
 * and the PostgreSQL flag comes only from the URL prefix. Every hook shares the one connection,
 * which try-with-resources closes after the last table. Each hook gets empty column lists or maps
 * and a fresh message builder.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does the DB analyzer's part for the hooks: opens the database, runs preAnalyzerUtil, then every
 * action hook for each table named, printing each actionFailureMessage that is not empty.
 */
public class DBAExternalHooksMain {
    public static void main(String[] args) throws SQLException {
        // The fourth argument is the last one required, and with fewer the program exits with
        // status 1. Exactly four arguments is valid: subList(4, 4) is empty, so only
        // preAnalyzerUtil runs.
        if (args.length < 4) {
            System.err.println("Usage: DBAExternalHooksMain <jdbc-url> <user> <password> <base-build-number> [<table>...]");
            System.exit(1);
        }
        String url = args[0];
        // Any other prefix, jdbc:sqlserver: included, counts as not PostgreSQL.
        boolean isPgSQLDB = url.startsWith("jdbc:postgresql:");
        DBAExternalHooks hooks = new DBAExternalHooks();
        try (Connection con = DriverManager.getConnection(url, args[1], args[2])) {
            // A build number that is not numeric throws NumberFormatException here, before any
            // table is processed, and the connection is still closed.
            hooks.preAnalyzerUtil(con, Integer.parseInt(args[3]), isPgSQLDB, DBAConstants.DBAType.PPM);
            for (String table : Arrays.asList(args).subList(4, args.length)) {
                List<Consumer<StringBuilder>> actions = List.of(
                        message -> hooks.doNullColActionExternally(con, table, List.of(), message),
                        message -> hooks.doUniqueColActionExternally(con, table, List.of(), message),
                        message -> hooks.doSizeRedActionExternally(con, table, Map.of(), message),
                        message -> hooks.doDataTypeCompActionExternally(con, table, Map.of(), message),
                        message -> hooks.doPKConsModActionExternally(con, table, List.of(), List.of(), message),
                        message -> hooks.doUKConsModActionExternally(con, table, Map.of(), message),
                        message -> hooks.doColumnNullRowsActionExternally(con, table, List.of(), message),
                        message -> hooks.doDuplicateRowsActionExternally(con, table, List.of(), message),
                        message -> hooks.doOrphanedRowsActionExternally(con, table, message));
                for (Consumer<StringBuilder> action : actions) {
                    // A new builder for each action keeps one hook's failure text from being
                    // printed again under the next hook.
                    StringBuilder actionFailureMessage = new StringBuilder();
                    action.accept(actionFailureMessage);
                    if (actionFailureMessage.length() > 0) {
                        System.out.println(table + " :: " + actionFailureMessage);
                    }
                }
            }
        }
    }
}
