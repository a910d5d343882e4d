/*
 * Tests storing an attachment in the database and reading it back. The worker is never executed.
 * Chunks published to it reach process on the event thread and are collected in pubblicati, which
 * lets the test check each progress message. A row in files is created first, then saved with and
 * without an html prefix, and read back as a local copy named after its MD5.
 */
package pelvidor.allegati;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvidor.Gui.aspetta;

import it.tnx.Db;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.jdesktop.swingworker.SwingWorker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvidor.Main;

public class FileDbUtilTest {

    @TempDir
    File dir;

    List<String> pubblicati = new ArrayList<>();

    /**
     * process runs on the event thread; aspetta also reads pubblicati there, through suEdt.
     */
    SwingWorker<Object, String> worker = new SwingWorker<Object, String>() {
        @Override
        protected Object doInBackground() {
            return null;
        }

        @Override
        protected void process(List<String> chunks) {
            pubblicati.addAll(chunks);
        }
    };

    List<String> progresso(File f, int id, String prefix) throws Exception {
        pubblicati.clear();
        assertTrue(FileDbUtil.saveFile(f, id, worker, prefix));
        // Progress is delivered asynchronously, so the test waits for the four messages before
        // copying them.
        aspetta("il progresso", () -> pubblicati.size() == 4);
        return new ArrayList<>(pubblicati);
    }

    @Test
    void salvaERileggeUnAllegato() throws Exception {
        byte[] dati = new byte[350000];
        // The fixed seed produces the same 350000 bytes, and so the same MD5 and file name, on
        // every run.
        new Random(7).nextBytes(dati);
        File f = new File(dir, "prova.bin");
        Files.write(f.toPath(), dati);
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(dati));
        Connection conn = Db.getConn();
        Main.creaTabelleBase(conn);
        int id;
        try (PreparedStatement st = conn.prepareStatement("insert into files (filename, md5, type) values (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, f.getName());
            st.setString(2, md5);
            st.setString(3, "bin");
            st.executeUpdate();
            ResultSet r = st.getGeneratedKeys();
            r.next();
            id = r.getInt(1);
        }

        // 28, 57 and 85 are 100000, 200000 and 300000 out of 350000 with the fraction dropped, for
        // example 100000 / 350000 = 28.57 → 28.
        assertEquals(List.of("salvataggio prova.bin 28%", "salvataggio prova.bin 57%", "salvataggio prova.bin 85%", "salvataggio prova.bin 100%"),
                progresso(f, id, null));
        // a second save starts from an empty column, inside the caller's html
        assertEquals("<html><div>Allegati<br> (prova.bin 100%)</div></html>", progresso(f, id, "<html><div>Allegati</div></html>").get(3));

        File letto = FileDbUtil.getFile(id);
        // The copy's name is built from the md5 and type columns written above.
        assertEquals("apri_att_" + md5 + ".bin", letto.getName());
        assertArrayEquals(dati, Files.readAllBytes(letto.toPath()));

        // the kept copy is reused, force writes it again from the database
        Files.write(letto.toPath(), new byte[]{1, 2, 3});
        assertEquals(letto, FileDbUtil.getFile(id));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(letto.toPath()));
        // With force set, the copy is rewritten from the database, and the 3-byte overwrite is
        // replaced by the original data.
        FileDbUtil.getFile(id, true);
        assertArrayEquals(dati, Files.readAllBytes(letto.toPath()));
    }
}
