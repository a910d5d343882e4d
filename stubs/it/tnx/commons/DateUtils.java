// Stand-in for the maker's date helpers (no registry serves them).
package it.tnx.commons;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static int getYear(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR);
    }
}
