package pelvidor;

import gestioneFatture.JDialogImpostazioni;

import pelvidor.allegati.JPanelImpostazioniAllegati;
import pelvidor.funzagg.DbVersionChanges;

import it.tnx.Db;
import it.tnx.commons.dbu;

import java.net.URL;
import java.sql.Connection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Start of the attachments module: brings the database up to date, then shows the attachments
 * settings.
 */
public class Main {

    /** The module whose schema version DbVersionChanges keeps. */
    public static final String MODULO = "pelvidor";

    /**
     * Order matters: the base tables must exist before the schema changes run, because those
     * changes alter them. The dialog is only queued, so main returns before it shows.
     */
    public static void main(String[] args) throws Exception {
        Connection conn = Db.getConn();
        creaTabelleBase(conn);
        new DbVersionChanges(MODULO).esegui();
        SwingUtilities.invokeLater(() -> {
            JDialogImpostazioni dialog = new JDialogImpostazioni(null, true);
            dialog.getContentPane().add(new JPanelImpostazioniAllegati());
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
    }

    /** Creates the base tables that the schema changes alter, when they are missing. */
    public static void creaTabelleBase(Connection conn) throws Exception {
        // The script is split on every ";", so no statement in it may hold a semicolon inside a
        // string or a comment. The blank piece after the last ";" is skipped.
        String schema = IOUtils.toString(Main.class.getResourceAsStream("/pelvidor/res/tabelle_base.sql"), "UTF-8");
        for (String sql : schema.split(";")) {
            if (StringUtils.isNotBlank(sql)) {
                dbu.tryExecQuery(conn, sql);
            }
        }
    }

    /** The icon of that name among the module's resources, null when there is none. */
    public static Icon mygetIcon(String name) {
        // getResource gives null for a missing icon, and that null is passed on rather than an
        // empty icon.
        URL url = Main.class.getResource("/pelvidor/res/icons/" + name + ".png");
        return url == null ? null : new ImageIcon(url);
    }
}
