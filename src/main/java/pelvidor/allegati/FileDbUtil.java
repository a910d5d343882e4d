/*
 * Stores a file's content in the bytes column of a files row and reads it back to a local copy.
 * saveFile sends the file in 100000-byte chunks, appending each one as a hex literal and checking
 * the stored length after every chunk, and can report progress to a SwingWorker. getFile writes
 * the row's bytes under the user's home folder, reusing an existing non-empty copy unless forced.
 */
package pelvidor.allegati;

import it.tnx.Db;
import it.tnx.Db2;
import it.tnx.commons.DbUtils;
import it.tnx.commons.MicroBench;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;

public class FileDbUtil {

    public static boolean saveFile(File ffile, Integer id_file, SwingWorker worker, String prefix) throws Exception {

        System.out.println("id_file = " + id_file);

        Connection conn = Db.getConn();

        int dimbuf = 100000;

        byte[] buffer = new byte[dimbuf];
        int read = 0;
        int read_tot = 0;
        long size = ffile.length();

        InputStream is = new FileInputStream(ffile);

        System.out.println("allegati: salvataggio bytes inizio");

        // The column is emptied first so the appends start from nothing rather than adding to an
        // earlier upload.
        DbUtils.tryExecQuery(conn, "update files set bytes = null where id = " + id_file);

        StringBuilder sbsql = new StringBuilder();

        byte[] buffer_read = null;

        // An empty file never enters the loop, so bytes stays NULL and true is still returned.
        while ((read = is.read(buffer)) > 0) {

            MicroBench mb = new MicroBench(true);

            read_tot += read;

            // The last read can be shorter than the buffer, so only the bytes actually read are
            // encoded.
            buffer_read = new byte[read];
            System.arraycopy(buffer, 0, buffer_read, 0, read);
            mb.out("arraycopy");

            String parte = Db2.bytesToHex(buffer_read);
            mb.out("bytestoarray");

            //accoda i bytes letti a quelli gia' salvati
            sbsql.setLength(0);
            // IFNULL is needed because MySQL's CONCAT with a NULL argument yields NULL, which
            // would lose the first chunk.
            sbsql.append("update files set bytes = CONCAT(IFNULL(bytes, ''), 0x");
            sbsql.append(parte);
            sbsql.append(") where id = ");
            sbsql.append(id_file);


            DbUtils.debug = false;

            mb.out("preparazione");

            DbUtils.tryExecQuery(conn, sbsql.toString());


            // If the stored length differs from the running total, the server did not keep the
            // whole chunk, and the upload stops with an error.
            int octlen = cu.i0(dbu.getObject(conn, "select OCTET_LENGTH(bytes) from files where id = " + id_file));

            if (octlen != read_tot) {
                is.close();
                throw new Exception("Il tuo server mysql non consente di salvare un file di questa dimensione");
            }

            // For example, 250000 of 1000000 bytes gives 25.
            int perc = (int) (read_tot * 100.0 / size);

            System.out.println("inviati " + read_tot + " (" + perc + "%)");

            mb.out("inviati");

            System.out.println("allegati: salvataggio bytes in corso perc:" + perc + " read:" + read + " read_tot:" + read_tot);

            if (worker != null) {

                if (prefix == null) {
                    worker.publish("salvataggio " + ffile.getName() + " " + perc + "%");
                } else {
                    // The prefix's closing tags are removed and added back after the file-name
                    // line, so the HTML stays closed.
                    worker.publish(StringUtils.replace(prefix, "</div></html>", "") + "<br> (" + ffile.getName() + " " + perc + "%)</div></html>");
                }

            }

        }

        is.close();

        return true;
    }

    public static File getFile(Integer id_file) throws Exception {
        return getFile(id_file, false);
    }

    public static File getFile(Integer id_file, boolean force) throws Exception {

        String sql = "select * from files where id = " + id_file;

        System.out.println("sql = " + sql);

        ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
        r.next();
        String md5 = r.getString("md5");
        String type = r.getString("type");
        InputStream is = r.getBinaryStream("bytes");

        String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;

        //crea dir
        try {
            File dirtmp = new File(dir);
            if (!dirtmp.exists()) {
                dirtmp.mkdir();
                dirtmp.mkdirs();
            }
        } catch (Exception etmp) {
            etmp.printStackTrace();
        }

        // The file is named by its MD5, so rows with the same content share one cached copy.
        File ftemp = new File(dir + "apri_att_" + md5 + "." + type);

        System.out.println("ftemp = " + ftemp);

        if (!ftemp.exists() || ftemp.length() == 0 || force) {

            FileOutputStream fout = new FileOutputStream(ftemp);

            try {
                IOUtils.copy(is, fout);
            } finally {
                fout.close();
            }

            is.close();

        }

        // Releases the row and its binary stream, also when the kept copy is reused; the
        // statement closes with it.
        r.close();

        return ftemp;
    }
}
