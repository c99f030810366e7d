// Stand-in for the host's SQL access: runs the given SQL with bound parameters on an in-memory H2 database per route,
// created on first use from every classpath resource sql/<route>.sql; inside TX.requiresNew the statements share its transaction.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;

public class DB {

    private static final Set<String> INITIALISED = Collections.synchronizedSet(new HashSet<>());

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate() > 0;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, c -> {
            int[] counts = new int[paramsList.size()];
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < counts.length; i++) {
                    bind(ps, paramsList.get(i));
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        });
    }

    /**
     * This stub ignores algoKey and reads every row into memory before it returns, whereas the
     * host's query returns a data set that is read as it is iterated and must be closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, c -> {
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof Clob) {
                            value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                        }
                        values.put(meta.getColumnLabel(i).toLowerCase(), value);
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        });
    }

    private interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        try {
            TXHandle tx = TXHandle.current();
            if (tx == null) {
                try (Connection c = open(route.getRouteKey())) {
                    return work.apply(c);
                }
            }
            Connection c = tx.connections().get(route.getRouteKey());
            if (c == null) {
                c = open(route.getRouteKey());
                c.setAutoCommit(false);
                tx.connections().put(route.getRouteKey(), c);
            }
            return work.apply(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection open(String routeKey) throws SQLException {
        Connection c = DriverManager.getConnection(
                "jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", "sa", "");
        synchronized (INITIALISED) {
            if (INITIALISED.add(routeKey)) {
                runScripts(c, "sql/" + routeKey + ".sql");
            }
        }
        return c;
    }

    private static void runScripts(Connection c, String resource) throws SQLException {
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream();
                     Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                     Statement st = c.createStatement()) {
                    while (scanner.hasNext()) {
                        String statement = scanner.next().trim();
                        if (!statement.isEmpty()) {
                            st.execute(statement);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}
