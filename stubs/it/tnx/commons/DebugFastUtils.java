// Stand-in for the maker's debug printer (no registry serves it).
package it.tnx.commons;

import java.util.Arrays;

public class DebugFastUtils {

    public static String dumpAsString(Object o) {
        return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
    }
}
