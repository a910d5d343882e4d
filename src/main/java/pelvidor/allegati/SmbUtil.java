package pelvidor.allegati;

import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Access to the folders of an SMB server, path given as "smb://server/share/folder/".
 */
public class SmbUtil {

    /**
     * The folders under the path; at the server root its disk shares. Throws when the login is
     * refused or the path cannot be read.
     */
    public static ArrayList<SmbFile> listSubdir(String smbPath, String user, String password) throws Exception {
        ArrayList<SmbFile> cartelle = new ArrayList<>();
        for (SmbFile f : new SmbFile(smbPath, auth(user, password)).listFiles()) {
            // at the root only disk shares: IPC$ is a named pipe, printers are printers
            if (f.getType() == SmbFile.TYPE_SHARE || (f.getType() == SmbFile.TYPE_FILESYSTEM && f.isDirectory())) {
                cartelle.add(f);
            }
        }
        return cartelle;
    }

    /** True when a file can really be created in the folder. Throws when the login is refused. */
    public static boolean isWritable(String smbPath, String user, String password) throws Exception {
        SmbFile cartella = new SmbFile(smbPath, auth(user, password));
        // Listing first lets a refused login or a missing folder throw, rather than being turned
        // into false by the catch below.
        cartella.list();
        // The time in the name keeps the probe from meeting an existing file.
        SmbFile prova = new SmbFile(cartella, "prova_scrittura_" + System.currentTimeMillis() + ".tmp");
        try {
            prova.createNewFile();
            prova.delete();
            return true;
        } catch (SmbException ex) {
            return false;
        }
    }

    private static NtlmPasswordAuthentication auth(String user, String password) {
        // No domain is given: the user name goes as it is.
        return new NtlmPasswordAuthentication(null, user, password);
    }
}
