// Stand-in for the host program's main class (no registry serves it): only the members this
// module reads.
package gestioneFatture;

import java.awt.Frame;

public class main {

    /** True when the program runs as a server; this module is a desktop client. */
    public static boolean isServer = false;

    /** The main window: the first visible frame, or null when there is none. */
    public static Frame getPadreWindow() {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }
}
