// Stand-in for the maker's schema version keeper (no registry serves it). One version number per
// module in the table db_versioni; the reservation is a server lock (GET_LOCK) named after the
// database and the module, so it is exclusive across connections and ends with its connection.
package it.tnx.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DbVersion {

    private static final String LOCK = "concat('db_versioni/', database(), '/', ?)";

    /** Who holds the reservation (connection id, user, host), null when nobody does. */
    public Object running = null;

    private final Connection conn;
    private final String modulo;
    private final RunnableWithArgs showAttesa;

    public DbVersion(Connection conn, String modulo, RunnableWithArgs showAttesa) throws SQLException {
        this.conn = conn;
        this.modulo = modulo;
        this.showAttesa = showAttesa;
        dbu.tryExecQuery(conn, "create table if not exists db_versioni (modulo varchar(100) not null primary key, versione int not null) engine=InnoDB");
        running = chi(conn);
    }

    public int getVersion() throws SQLException {
        return cu.i0(DbUtils.valore(conn, "select versione from db_versioni where modulo = ?", modulo));
    }

    /** Waits up to timeoutSeconds for the reservation; false when the time runs out. */
    public boolean prenotaChanges(Connection conn, int timeoutSeconds) throws SQLException {
        long fine = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            // a reservation already held by this connection is not taken twice
            int preso = cu.i0(DbUtils.valore(conn, "select if(is_used_lock(" + LOCK + ") = connection_id(), 1, get_lock(" + LOCK + ", 1))", modulo, modulo));
            running = chi(conn);
            if (preso == 1) {
                return true;
            }
            if (System.currentTimeMillis() >= fine) {
                return false;
            }
            if (showAttesa != null) {
                showAttesa.run(running);
            }
        }
    }

    public void setVersion(Connection conn, int versione) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement("insert into db_versioni (modulo, versione) values (?, ?) on duplicate key update versione = values(versione)")) {
            st.setString(1, modulo);
            st.setInt(2, versione);
            st.executeUpdate();
        }
    }

    public void rimuoviPrenotazioneChanges(Connection conn) throws SQLException {
        DbUtils.valore(conn, "select release_lock(" + LOCK + ")", modulo);
        running = null;
    }

    private Object chi(Connection conn) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement("select id, user, host from information_schema.processlist where id = is_used_lock(" + LOCK + ")")) {
            st.setString(1, modulo);
            try (ResultSet r = st.executeQuery()) {
                return r.next() ? Map.of("id", r.getObject(1), "user", r.getObject(2), "host", r.getObject(3)) : null;
            }
        }
    }
}
