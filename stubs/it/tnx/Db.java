// Stand-in for the host program's database access (no registry serves it): one shared JDBC
// connection to MariaDB. Settings (system properties): pelvidor.db.host (127.0.0.1),
// pelvidor.db.port (3306), pelvidor.db.name (pelvidor), pelvidor.db.user (root),
// pelvidor.db.password (empty). The database is created when missing.
package it.tnx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Db {

    private static Connection conn;

    public static synchronized Connection getConn() throws SQLException {
        if (conn == null || conn.isClosed()) {
            String url = "jdbc:mariadb://" + System.getProperty("pelvidor.db.host", "127.0.0.1")
                    + ":" + System.getProperty("pelvidor.db.port", "3306")
                    + "/" + System.getProperty("pelvidor.db.name", "pelvidor")
                    + "?createDatabaseIfNotExist=true";
            conn = DriverManager.getConnection(url, System.getProperty("pelvidor.db.user", "root"),
                    System.getProperty("pelvidor.db.password", ""));
        }
        return conn;
    }
}
