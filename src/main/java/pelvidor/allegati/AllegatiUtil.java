package pelvidor.allegati;

/**
 * Helpers of the attachments.
 */
public class AllegatiUtil {

    /** A byte count as text, e.g. "1.5 GB"; si counts in 1000s, otherwise in 1024s ("1.5 GiB"). */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the prefix: 1,572,864 bytes in 1024s give exp 2, and 1572864 / 1024² = 1.5, so
        // "1.5 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
