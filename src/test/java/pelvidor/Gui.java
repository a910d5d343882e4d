/*
 * Test helpers that start the program and find Swing windows and components. Every read of Swing
 * state goes through suEdt so that it runs on the event thread. aspetta polls a condition there
 * until it holds, and finestra, messaggio and trova locate dialogs, option panes and nested
 * components. rispondi closes an option pane by setting its value.
 */
package pelvidor;

import gestioneFatture.JDialogImpostazioni;

import pelvidor.allegati.JPanelImpostazioniAllegati;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Test helpers: Swing state read on the event thread, waits, option panes. */
public class Gui {

    /**
     * Runs c on the event thread and returns its result.
     */
    public static <T> T suEdt(Callable<T> c) throws Exception {
        // Already on the event thread, c runs directly, because invokeAndWait called from that
        // thread throws instead of waiting.
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        FutureTask<T> f = new FutureTask<>(c);
        // FutureTask catches any exception from c, so invokeAndWait returns normally and get
        // rethrows the failure wrapped in ExecutionException.
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    /** Waits up to 60 s for the condition, read on the event thread. */
    public static void aspetta(String cosa, Callable<Boolean> condizione) throws Exception {
        // The deadline is checked only after a false result, so a condition that is true at once
        // returns without sleeping.
        long fine = System.currentTimeMillis() + 60000;
        // An exception thrown by the condition ends the wait immediately rather than counting as
        // false.
        while (!suEdt(condizione)) {
            if (System.currentTimeMillis() > fine) {
                throw new AssertionError("non avvenuto: " + cosa);
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T campo(Object o, String nome) throws Exception {
        // getDeclaredField only sees fields declared by the object's own runtime class. A field
        // inherited from a superclass gives NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Starts the program and returns the attachments panel of the settings dialog it shows. */
    public static JPanelImpostazioniAllegati avviaImpostazioni() throws Exception {
        // Main.main returns once it has queued the dialog with invokeLater. Showing that modal
        // dialog blocks only the event handler, so the test thread has to poll until the dialog is
        // visible.
        Main.main(new String[0]);
        aspetta("impostazioni", () -> finestra(JDialogImpostazioni.class) != null);
        return suEdt(() -> trova(finestra(JDialogImpostazioni.class).getContentPane(), JPanelImpostazioniAllegati.class));
    }

    /** The first showing window of that class. */
    public static <T extends Window> T finestra(Class<T> tipo) throws Exception {
        return suEdt(() -> {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists hidden and disposed windows, so isShowing excludes
                // dialogs from earlier tests.
                if (tipo.isInstance(w) && w.isShowing()) {
                    return tipo.cast(w);
                }
            }
            return null;
        });
    }

    /** Waits for a showing option pane and returns its dialog. */
    public static JDialog messaggio() throws Exception {
        aspetta("un messaggio", () -> opzioni() != null);
        return suEdt(() -> (JDialog) SwingUtilities.getWindowAncestor(opzioni()));
    }

    /** Answers the showing option pane, e.g. JOptionPane.YES_OPTION or OK_OPTION. */
    public static void rispondi(JDialog d, int valore) throws Exception {
        suEdt(() -> {
            // A JOptionPane dialog closes itself when its value changes, so this has the same
            // effect as clicking the button.
            trova(d.getContentPane(), JOptionPane.class).setValue(valore);
            return null;
        });
    }

    /**
     * Reads Swing state without switching threads; callers run it inside suEdt.
     */
    private static JOptionPane opzioni() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane p = trova(((JDialog) w).getContentPane(), JOptionPane.class);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public static <T> T trova(Container c, Class<T> tipo) {
        // The search is depth-first and checks each component before its children. A matching
        // container is returned without looking inside it.
        for (Component k : c.getComponents()) {
            if (tipo.isInstance(k)) {
                return tipo.cast(k);
            }
            if (k instanceof Container) {
                T t = trova((Container) k, tipo);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** All the text of the labels and text components inside. */
    public static String testo(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            // A JLabel with null text falls through to the Container branch, and its children are
            // searched instead. Text components are read but not descended into.
            if (k instanceof JLabel && ((JLabel) k).getText() != null) {
                sb.append(((JLabel) k).getText()).append('\n');
            } else if (k instanceof JTextComponent) {
                sb.append(((JTextComponent) k).getText()).append('\n');
            } else if (k instanceof Container) {
                sb.append(testo((Container) k));
            }
        }
        return sb.toString();
    }
}
