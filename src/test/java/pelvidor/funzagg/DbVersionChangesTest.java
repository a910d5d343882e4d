/*
 * Checks DbVersionChanges on a freshly recreated database. It drops and recreates the shared
 * connection's database, creates the base tables and inserts three files rows, then runs the
 * changes and checks the recorded version, new tables, columns and converted data. A second run
 * must leave a snapshot of the schema and key rows unchanged. Finally it sets the version back by
 * one while another connection holds the reservation, and expects the run to fail without moving
 * the version.
 */
package pelvidor.funzagg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.tnx.Db;
import it.tnx.commons.DbVersion;
import it.tnx.commons.dbu;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pelvidor.Main;

public class DbVersionChangesTest {

    /**
     * The snapshot joins the column list with the files and db_versioni rows, so equal snapshots
     * mean neither the structure nor these rows changed.
     */
    static String schema(Connection conn) throws Exception {
        return dbu.getListMap(conn, "select table_name, column_name, column_type from information_schema.columns where table_schema = database() order by 1, 2").toString()
                + dbu.getListMap(conn, "select * from files order by id") + dbu.getListMap(conn, "select * from db_versioni");
    }

    @Test
    void portaIlDatabaseVuotoAllUltimaVersioneUnaVolta() throws Exception {
        Connection conn = Db.getConn();
        String db = conn.getCatalog();
        // This wipes whatever database the shared connection points at, so it must point at a
        // disposable one.
        dbu.tryExecQuery(conn, "drop database if exists " + db);
        dbu.tryExecQuery(conn, "create database " + db);
        // Dropping the current database leaves the connection with no default database, so it is
        // selected again.
        conn.setCatalog(db);
        Main.creaTabelleBase(conn);
        try (PreparedStatement st = conn.prepareStatement("insert into files (filename, type) values (?, ?)")) {
            // The rows cover an upper-case extension after extra dots, a type already written in
            // capitals, and a name with no dot. The check below expects PDF, PDF and doc.
            for (String[] f : new String[][]{{"a.b.PDF", "doc"}, {"x.pdf", "PDF"}, {"senza_punto", "doc"}}) {
                st.setString(1, f[0]);
                st.setString(2, f[1]);
                st.executeUpdate();
            }
        }

        assertTrue(new DbVersionChanges(Main.MODULO).esegui());
        // The run must leave the shared connection in auto-commit.
        assertTrue(conn.getAutoCommit(), "the shared connection commits again");

        assertEquals(39, new DbVersion(conn, Main.MODULO, null).getVersion());
        assertTrue(dbu.existTable(conn, "note"));
        assertEquals(List.of(Map.of("nome", "Roma")), dbu.getListMap(conn, "select nome from comuni_istat where codice_catastale_comune = 'H501'"));
        for (String c : new String[]{"progressivob36", "progressivo_spesometro", "avviso_clie_forn", "provider_password", "fe_modalita_sconti_testata"}) {
            assertTrue(dbu.existColumn(conn, "export_xml_pa_parametri", c), c);
        }
        assertEquals("S", dbu.getObject(conn, "select fe_inserisci_note from export_xml_pa_parametri"));
        assertTrue(dbu.existColumn(conn, "test_fatt_xmlpa", "file_xml_prog_b36"));
        assertTrue(dbu.existColumn(conn, "test_fatt_acquisto_xmlpa", "file_xml_prog_gen_b36"));
        assertTrue(dbu.existColumn(conn, "dati_azienda", "export_profis"));
        assertEquals("[{type=PDF}, {type=PDF}, {type=doc}]", dbu.getListMap(conn, "select type from files order by id").toString());

        String prima = schema(conn);
        assertTrue(new DbVersionChanges(Main.MODULO).esegui());
        // Unchanged snapshots show the second run is a no-op.
        assertEquals(prima, schema(conn));

        // another client holds the reservation: the pending step is refused, the version stays
        new DbVersion(conn, Main.MODULO, null).setVersion(conn, 38);
        try (Connection altro = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "root", "")) {
            // altro takes the reservation within 1 second and keeps it until the try block closes
            // it.
            assertTrue(new DbVersion(altro, Main.MODULO, null).prenotaChanges(altro, 1));
            Exception e = assertThrows(Exception.class, () -> new DbVersionChanges(Main.MODULO).esegui());
            assertTrue(e.getMessage().startsWith("Impossibile apportare le modifiche\n"), e.getMessage());
            // The refused run must not advance the recorded version.
            assertEquals(38, new DbVersion(conn, Main.MODULO, null).getVersion());
        }
    }
}
