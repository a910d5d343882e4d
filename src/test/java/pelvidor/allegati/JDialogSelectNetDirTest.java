/*
 * Runs the folder browser against the test Samba server through the settings panel. The panel is
 * opened once and shared, so the tests run in a fixed order and each one disposes the dialog it
 * leaves open. Each test fills the panel's fields, opens the dialog with its button, waits for the
 * listing, and drives the list and option panes through Gui.
 */
package pelvidor.allegati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvidor.Gui.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Needs the test Samba of .ci/run on 127.0.0.1 (user pelvidor, password segreta). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JDialogSelectNetDirTest {

    static JPanelImpostazioniAllegati pannello;

    @BeforeAll
    static void avvia() throws Exception {
        pannello = avviaImpostazioni();
    }

    /** Fills the panel and opens the dialog with its button; waits for the listing to end. */
    static JDialogSelectNetDir apri(String password, String cartella) throws Exception {
        // The fields are set on the event thread before the click, since the dialog reads them
        // when it opens.
        suEdt(() -> {
            pannello.texImpoSmbServer.setText("127.0.0.1");
            pannello.texImpoSmbUsername.setText("pelvidor");
            pannello.texImpoSmbPassword.setText(password);
            pannello.texImpoSmbDir.setText(cartella);
            return null;
        });
        JButton sfoglia = campo(pannello, "butSelezionaCartella");
        // invokeLater leaves the test thread free while the modal dialog blocks the click handler.
        SwingUtilities.invokeLater(sfoglia::doClick);
        aspetta("la finestra", () -> finestra(JDialogSelectNetDir.class) != null);
        return finestra(JDialogSelectNetDir.class);
    }

    static List<String> voci(JDialogSelectNetDir d) throws Exception {
        JLabel stato = campo(d, "labStatus");
        JList<String> lista = campo(d, "lstCartelle");
        // The list is ready only once it is re-enabled and the status shows the double-click
        // prompt; before then it may still hold the previous folder.
        aspetta("la lista", () -> lista.isEnabled() && stato.getText().startsWith("Fai doppio click"));
        return suEdt(() -> {
            List<String> l = new ArrayList<>();
            ListModel<String> m = lista.getModel();
            for (int i = 0; i < m.getSize(); i++) {
                l.add(m.getElementAt(i));
            }
            return l;
        });
    }

    static void scegli(JDialogSelectNetDir d, String voce, int click) throws Exception {
        JList<String> lista = campo(d, "lstCartelle");
        suEdt(() -> {
            lista.setSelectedValue(voce, false);
            // A count of 2 enters the folder and a count of 1 only selects it, as the tests use
            // them.
            lista.dispatchEvent(new MouseEvent(lista, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, click, false));
            return null;
        });
    }

    static JDialog conferma(JDialogSelectNetDir d) throws Exception {
        JButton salva = campo(d, "btnSave");
        SwingUtilities.invokeLater(salva::doClick);
        return messaggio();
    }

    @Test
    @Order(1)
    void sceglieUnaCartellaScrivibile() throws Exception {
        JDialogSelectNetDir d = apri("segreta", "");
        // At the server root, the listing shows the shares with no parent entry.
        assertEquals(List.of("scrivibile", "solalettura"), voci(d));
        scegli(d, "scrivibile", 2);
        // Entering a folder changes path asynchronously, so the test waits for it.
        aspetta("la cartella", () -> campo(d, "path").equals("smb://127.0.0.1/scrivibile/"));
        assertEquals(List.of(".. (cartella superiore)", "cartella1", "cartella2"), voci(d));
        scegli(d, "cartella1", 1);
        JDialog domanda = conferma(d);
        assertTrue(testo(domanda).contains("smb://127.0.0.1/scrivibile/cartella1/"));
        rispondi(domanda, JOptionPane.YES_OPTION);
        aspetta("la chiusura", () -> !d.isDisplayable());
        // The field holds the path without the server part, here "/scrivibile/cartella1/".
        assertEquals("/scrivibile/cartella1/", suEdt(pannello.texImpoSmbDir::getText));
    }

    @Test
    @Order(2)
    void rifiutaUnaCartellaDiSolaLettura() throws Exception {
        // A non-empty folder field makes the dialog open directly inside that folder.
        JDialogSelectNetDir d = apri("segreta", "/solalettura/");
        assertEquals(List.of(".. (cartella superiore)", "archivio"), voci(d));
        JDialog errore = conferma(d);
        // Saving with nothing selected checks the current folder, which is read-only here.
        assertTrue(testo(errore).contains("La cartella non è scrivibile"));
        rispondi(errore, JOptionPane.OK_OPTION);
        assertEquals("/solalettura/", suEdt(pannello.texImpoSmbDir::getText));
        // After the error the dialog stays open and the field keeps its old value.
        assertTrue(d.isDisplayable());
        suEdt(() -> {
            // Disposing the dialog stops finestra from finding it in the next test.
            d.dispose();
            return null;
        });
    }

    @Test
    @Order(3)
    void unaCartellaMancanteRisaleSulThreadDegliEventi() throws Exception {
        List<String> fuoriEdt = new CopyOnWriteArrayList<>();
        suEdt(() -> {
            // Records every component repainted away from the event thread, so list updates made
            // by the background listing would show up here.
            RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                    if (!SwingUtilities.isEventDispatchThread()) {
                        fuoriEdt.add(c.getClass().getName());
                    }
                    super.addDirtyRegion(c, x, y, w, h);
                }
            });
            return null;
        });
        JDialogSelectNetDir d = apri("segreta", "/scrivibile/manca/");
        rispondi(messaggio(), JOptionPane.OK_OPTION);
        aspetta("la cartella superiore", () -> campo(d, "path").equals("smb://127.0.0.1/scrivibile/"));
        assertEquals(List.of(".. (cartella superiore)", "cartella1", "cartella2"), voci(d));
        // An empty list means every repaint during the error and the move to the parent folder
        // happened on the event thread.
        assertEquals(List.of(), fuoriEdt);
        suEdt(() -> {
            d.dispose();
            return null;
        });
    }

    @Test
    @Order(4)
    void passwordErrataMostraErroreEChiude() throws Exception {
        JDialogSelectNetDir d = apri("sbagliata", "");
        JDialog errore = messaggio();
        // The title identifies the login error; the text only has to be non-empty.
        assertEquals("Impossibile procedere", errore.getTitle());
        assertFalse(testo(errore).isBlank());
        rispondi(errore, JOptionPane.OK_OPTION);
        // at the server root there is no folder above: the dialog closes, no further listing
        aspetta("la chiusura", () -> !d.isDisplayable());
        assertEquals("smb://127.0.0.1/", campo(d, "path"));
    }
}
