/*
 * Starts the program and opens the SMB server search from the settings panel. When the scan ends,
 * the test checks that "localhost" was found exactly once, clicks it, and expects the panel's
 * server field to be filled and the dialog disposed.
 */
package pelvidor.allegati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static pelvidor.Gui.*;

import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The JVM resolves names only through the test hosts file: this machine is 127.0.0.1. */
public class JDialogNetscanTest {

    @Test
    void trovaIlServerSmbEdCompilaIlCampo() throws Exception {
        JPanelImpostazioniAllegati pannello = avviaImpostazioni();
        JButton cerca = campo(pannello, "butCercaServer");
        // invokeLater keeps the test thread free while the modal dialog blocks the click's event
        // handler.
        SwingUtilities.invokeLater(cerca::doClick);
        aspetta("la finestra", () -> finestra(JDialogNetscan.class) != null);
        JDialogNetscan d = finestra(JDialogNetscan.class);
        JLabel stato = campo(d, "status");
        JList<Object> lista = campo(d, "lstIndirizzi");
        aspetta("la fine della scansione", () -> stato.getText().equals("scansione completata") && lista.isEnabled());
        DefaultListModel<?> trovati = suEdt(() -> (DefaultListModel<?>) lista.getModel());
        // Checking the frequency catches duplicates as well as absence; the model's contents
        // become the failure message.
        assertEquals(1, Collections.frequency(Collections.list(trovati.elements()), "localhost"), trovati.toString());
        suEdt(() -> {
            lista.setSelectedValue("localhost", false);
            // A single MOUSE_CLICKED with click count 1, sent directly to the list, is enough to
            // confirm the selected entry.
            lista.dispatchEvent(new MouseEvent(lista, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return null;
        });
        assertEquals("localhost", suEdt(pannello.texImpoSmbServer::getText));
        // After dispose the dialog is no longer displayable, which shows it was closed and not
        // merely hidden.
        assertFalse(d.isDisplayable());
    }
}
