// Stand-in for the host program's zip helper (no registry serves it).
package it.tnx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

    /** Writes zipFile holding the one file, under its own name. */
    public static void createZip(String file, String zipFile) throws IOException {
        File f = new File(file);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zos.putNextEntry(new ZipEntry(f.getName()));
            Files.copy(f.toPath(), zos);
            zos.closeEntry();
        }
    }
}
