// Stand-in for the maker's JDBC helpers (no registry serves them).
package it.tnx.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    /** When true every statement is printed before it runs. */
    public static boolean debug = false;

    /** The value as an SQL literal: null, a quoted and escaped text, 'yyyy-MM-dd' or a bare number. */
    public static String sql(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number) {
            return o.toString();
        }
        String s = o instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) o) : o.toString();
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** The first column of the first row, null when there is no row. */
    public static Object getObject(Connection conn, String sql) throws SQLException {
        return valore(conn, sql);
    }

    public static boolean existTable(Connection conn, String table) throws SQLException {
        return cu.i0(valore(conn, "select count(*) from information_schema.tables where table_schema = database() and table_name = ?", table)) > 0;
    }

    public static boolean existColumn(Connection conn, String table, String column) throws SQLException {
        return cu.i0(valore(conn, "select count(*) from information_schema.columns where table_schema = database() and table_name = ? and column_name = ?", table, column)) > 0;
    }

    /** The first column of the first row of a statement with parameters, null when there is no row. */
    static Object valore(Connection conn, String sql, String... valori) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < valori.length; i++) {
                st.setString(i + 1, valori[i]);
            }
            try (ResultSet r = st.executeQuery()) {
                return r.next() ? r.getObject(1) : null;
            }
        }
    }

    public static void tryExecQuery(Connection conn, String sql) throws SQLException {
        tryExecQuery(conn, sql, false, true);
    }

    public static void tryExecQuery(Connection conn, String sql, boolean log) throws SQLException {
        tryExecQuery(conn, sql, log, true);
    }

    /** Runs the statement; log prints it, logErrors prints a failure before it is thrown. */
    public static void tryExecQuery(Connection conn, String sql, boolean log, boolean logErrors) throws SQLException {
        if (log || debug) {
            System.out.println("sql = " + sql);
        }
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException ex) {
            if (logErrors) {
                System.out.println("sql error " + ex.getErrorCode() + ": " + ex.getMessage());
            }
            throw ex;
        }
    }

    /** The rows as maps of column label to value. */
    public static List<Map> getListMap(Connection conn, String sql) throws SQLException {
        List<Map> list = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet r = st.executeQuery(sql)) {
            ResultSetMetaData md = r.getMetaData();
            while (r.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    m.put(md.getColumnLabel(i), r.getObject(i));
                }
                list.add(m);
            }
        }
        return list;
    }

    /** An open result set; its statement closes with it. */
    public static ResultSet tryOpenResultSet(Connection conn, String sql) throws SQLException {
        Statement st = conn.createStatement();
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }
}
