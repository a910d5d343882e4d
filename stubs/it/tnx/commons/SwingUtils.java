// Stand-in for the maker's Swing helpers (no registry serves them). Messages may be asked for from
// a worker thread: they are shown on the event thread and the caller waits for the answer.
package it.tnx.commons;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SwingUtils {

    public static void mouse_def(Component c) {
        if (c != null) {
            c.setCursor(Cursor.getDefaultCursor());
        }
    }

    public static void showExceptionMessage(Component c, Exception e) {
        showErrorMessage(c, e.toString(), "Errore", true);
    }

    public static void showErrorMessage(Component c, String msg) {
        showErrorMessage(c, msg, "Errore", false);
    }

    public static void showErrorMessage(Component c, String msg, boolean lungo) {
        showErrorMessage(c, msg, "Errore", lungo);
    }

    public static void showErrorMessage(Component c, String msg, String titolo) {
        showErrorMessage(c, msg, titolo, false);
    }

    /** lungo: the text is shown wrapped in a text area, for long messages. */
    public static void showErrorMessage(Component c, String msg, String titolo, boolean lungo) {
        sulEdt(() -> {
            Object m = msg;
            if (lungo) {
                JTextArea area = new JTextArea(msg, 0, 50);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setEditable(false);
                area.setOpaque(false);
                m = area;
            }
            JOptionPane.showMessageDialog(c, m, titolo, JOptionPane.ERROR_MESSAGE);
            return null;
        });
    }

    public static boolean showYesNoMessage(Component c, String msg) {
        return showYesNoMessage(c, msg, "Attenzione");
    }

    public static boolean showYesNoMessage(Component c, String msg, String titolo) {
        return sulEdt(() -> JOptionPane.showConfirmDialog(c, msg, titolo, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
    }

    /** Opens the system browser where there is one, otherwise prints the address. */
    public static void openUrl(URL url) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            System.out.println("apri nel browser: " + url);
        }
    }

    private static <T> T sulEdt(Callable<T> c) {
        FutureTask<T> f = new FutureTask<>(c);
        if (SwingUtilities.isEventDispatchThread()) {
            f.run();
        } else {
            SwingUtilities.invokeLater(f);
        }
        try {
            return f.get();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
