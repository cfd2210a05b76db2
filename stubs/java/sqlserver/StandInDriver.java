/*
 * Stand-in for Microsoft SQL Server and its JDBC driver, which cannot run on these machines. It takes
 * jdbc:sqlserver: URLs and keeps the data in H2 (MSSQLServer mode, DATABASE_TO_UPPER=FALSE) in the
 * H2 database that the URL's databaseName names: a path, or mem:NAME. Every statement goes to H2
 * as it is, but a T-SQL batch of IF EXISTS (...) BEGIN ... END blocks, which H2 cannot parse: this
 * driver runs each block itself.
 */
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver:";
    private static final Pattern BLOCK = Pattern.compile(
            "IF\\s+EXISTS\\s*\\((.+?)\\)\\s*BEGIN\\s(.+?)\\sEND\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // T-SQL needs no separator between statements: each starts with one of these words.
    private static final Pattern STATEMENT_START = Pattern.compile(
            "\\s(?=(?:ALTER|UPDATE|INSERT|DELETE)\\s)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOCHECK = Pattern.compile(
            "ALTER\\s+TABLE\\s+(\\S+)\\s+NOCHECK\\s+CONSTRAINT\\s+ALL", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHECK = Pattern.compile(
            "ALTER\\s+TABLE\\s+(\\S+)\\s+CHECK\\s+CONSTRAINT\\s+ALL", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String databaseName = null;
        for (String part : url.split(";")) {
            String[] keyValue = part.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase("databaseName")) {
                databaseName = keyValue[1].trim();
            }
        }
        if (databaseName == null) {
            // A URL without databaseName throws in this stub, whereas the real SQL Server driver
            // connects and uses the login's default database.
            throw new SQLException("The URL names no databaseName: " + url);
        }
        Connection h2 = DriverManager.getConnection(
                "jdbc:h2:" + databaseName + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE", info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    // Only the one-argument prepareStatement handles an IF EXISTS batch here,
                    // whereas the real driver sends any T-SQL batch to the server whichever
                    // overload is used.
                    if (method.getName().equals("prepareStatement") && args.length == 1
                            && BLOCK.matcher((String) args[0]).lookingAt()) {
                        return batchStatement(h2, ((String) args[0]).trim());
                    }
                    return invoke(method, h2, args);
                });
    }

    private static PreparedStatement batchStatement(Connection h2, String batch) {
        return (PreparedStatement) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(),
                new Class<?>[]{PreparedStatement.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "executeUpdate" -> runBatch(h2, batch);
                    case "close" -> null;
                    default -> throw new SQLFeatureNotSupportedException(method.getName());
                });
    }

    /**
     * Runs each block's statements where its EXISTS query returns a row; returns the rows changed.
     */
    private static int runBatch(Connection h2, String batch) throws SQLException {
        int rowsChanged = 0;
        Matcher block = BLOCK.matcher(batch);
        while (block.find()) {
            try (PreparedStatement exists = h2.prepareStatement(block.group(1));
                 ResultSet rs = exists.executeQuery()) {
                if (!rs.next()) {
                    continue;
                }
            }
            for (String statement : STATEMENT_START.split(block.group(2).trim())) {
                String sql = NOCHECK.matcher(statement).replaceAll("ALTER TABLE $1 SET REFERENTIAL_INTEGRITY FALSE");
                sql = CHECK.matcher(sql).replaceAll("ALTER TABLE $1 SET REFERENTIAL_INTEGRITY TRUE NOCHECK");
                try (PreparedStatement stmt = h2.prepareStatement(sql)) {
                    rowsChanged += stmt.executeUpdate();
                }
            }
        }
        return rowsChanged;
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
