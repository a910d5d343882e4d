// Stand-in for the maker's number formats (no registry serves them).
package it.tnx.commons;

import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtils {

    public static String formatNumNoDec(double n) {
        NumberFormat f = NumberFormat.getNumberInstance(Locale.ITALY);
        f.setMaximumFractionDigits(0);
        return f.format(n);
    }
}
