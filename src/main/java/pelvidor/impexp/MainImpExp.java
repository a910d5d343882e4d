/*
 * Prepares the parameters table for the electronic invoice export. The table is created only if it
 * is missing, then the row with id 1 is added with progressivo 0. Because of INSERT IGNORE, an
 * existing row with id 1, and whatever progressivo it has reached, is left as it is, so the method
 * can run at every start.
 */
package pelvidor.impexp;

import it.tnx.Db;
import it.tnx.commons.dbu;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Electronic invoice export: its parameters.
 */
public class MainImpExp {

    /** Makes sure the table export_xml_pa_parametri and its one parameters row exist. */
    public static void initDatiAziendaXmlPaSpesometro() throws Exception {
        Connection conn = Db.getConn();
        // A primary key on id is required: it is what lets INSERT IGNORE below skip the second
        // copy of row 1.
        dbu.tryExecQuery(conn, "CREATE TABLE IF NOT EXISTS `export_xml_pa_parametri` (\n"
                + "  `id` INT NOT NULL,\n"
                + "  `progressivo` INT NULL DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
        // Setting the values through parameters keeps the statement fixed; only id 1 and
        // progressivo 0 are bound.
        try (PreparedStatement st = conn.prepareStatement("INSERT IGNORE INTO `export_xml_pa_parametri` (`id`, `progressivo`) VALUES (?, ?)")) {
            st.setInt(1, 1);
            st.setInt(2, 0);
            st.executeUpdate();
        }
    }
}
