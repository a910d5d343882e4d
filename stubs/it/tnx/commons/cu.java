// Stand-in for the maker's conversion helpers (no registry serves them).
package it.tnx.commons;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class cu {

    /** The date of a "yyyy-MM-dd" text, or null when it is not one. */
    public static Date toDate(Object o) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return f.parse(s(o).trim());
        } catch (ParseException ex) {
            return null;
        }
    }

    /** The int value, 0 when null or not a number. */
    public static int i0(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return new BigDecimal(s(o).trim()).intValue();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The Integer value, null for null. */
    public static Integer i(Object o) {
        return o == null ? null : i0(o);
    }

    /** The text, "" for null. */
    public static String s(Object o) {
        return o == null ? "" : o.toString();
    }
}
