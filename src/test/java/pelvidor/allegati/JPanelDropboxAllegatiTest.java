/*
 * Tests the Dropbox attachments panel. Each test first writes or removes the stored token in the
 * preferences node of DropboxUtil's package, then builds the settings panel on the event thread
 * and waits until its loading label hides before checking what it shows. Class-wide setup saves
 * the token already stored and sets the key and secret system properties, and teardown puts that
 * token back. Clicks are queued on the event thread, so the test thread stays free to answer the
 * dialogs they open.
 */
package pelvidor.allegati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvidor.Gui.*;

import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvidor.dropbox.DropboxUtil;

/** Dropbox cannot be reached here: its names do not resolve through the test hosts file. */
public class JPanelDropboxAllegatiTest {

    /**
     * Tests write the token into this node before each panel is built.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(DropboxUtil.class);
    static String tenuto;
    /**
     * Counts conferma calls. JUnit's default lifecycle makes a new instance for each test method,
     * so the count starts at 0 in every test.
     */
    int conferme = 0;

    @BeforeAll
    static void salva() {
        // Kept so ripristina can restore the token stored before the tests ran.
        tenuto = PREFS.get("dropbox_token", null);
        // attivazioneSenzaToken expects this key to appear as client_id in the activation text.
        System.setProperty("pelvidor.dropbox.key", "chiave123");
        System.setProperty("pelvidor.dropbox.secret", "segreto456");
    }

    @AfterAll
    static void ripristina() {
        // Null means there was no token, so the key is removed; Preferences.put rejects a null
        // value.
        if (tenuto == null) {
            PREFS.remove("dropbox_token");
        } else {
            PREFS.put("dropbox_token", tenuto);
        }
    }

    /** The Dropbox panel as the settings panel makes it and calls its init(). */
    JPanelDropboxAllegati pannello(String token) throws Exception {
        // A null token gives the not-yet-activated case.
        if (token == null) {
            PREFS.remove("dropbox_token");
        } else {
            PREFS.put("dropbox_token", token);
        }
        JPanelDropboxAllegati p = campo(suEdt(JPanelImpostazioniAllegati::new), "panDropbox");
        JLabel caricamento = p.loading;
        // Without this wait the assertions could read the state before the panel has set it.
        aspetta("lo stato", () -> !caricamento.isVisible());
        return p;
    }

    static void clic(Object panel, String bottone) throws Exception {
        JButton b = campo(panel, bottone);
        // invokeLater does not block, because the click may open a modal dialog that would
        // otherwise stop the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    void attivazioneSenzaToken() throws Exception {
        JPanelDropboxAllegati p = pannello(null);
        JLabel stato = campo(p, "stato");
        JPanel attivazione = campo(p, "pan_attivazione");
        JTextField codice = campo(p, "codice");
        assertEquals("Il collegamento con Dropbox deve essere attivato", stato.getText());
        assertTrue(attivazione.isVisible());
        assertTrue(new DropboxUtil().attiva().contains("client_id=chiave123"));

        clic(p, "attiva");
        // Answers yes to the dialog that the activate button opens.
        rispondi(messaggio(), JOptionPane.YES_OPTION);
        aspetta("il campo del codice", () -> codice.isEditable() && ((JButton) campo(p, "conferma_codice")).isEnabled());

        // an empty code is refused before Dropbox is asked
        p.du = new DropboxUtil() {
            @Override
            public boolean conferma(String code) throws com.dropbox.core.DbxException {
                conferme++;
                return super.conferma(code);
            }
        };
        // The code field is still empty at this point.
        clic(p, "conferma_codice");
        JDialog errore = messaggio();
        assertEquals("Inserisci il codice !\n", testo(errore));
        rispondi(errore, JOptionPane.OK_OPTION);
        // A count of 0 shows the empty code never reached conferma.
        assertEquals(0, conferme);

        // a code goes to Dropbox, whose network error is shown
        suEdt(() -> {
            codice.setText(" abc ");
            return null;
        });
        clic(p, "conferma_codice");
        errore = messaggio();
        assertEquals(1, conferme);
        // Dropbox is unreachable, so the error names the API host.
        assertTrue(testo(errore).contains("dropboxapi.com"), testo(errore));
        rispondi(errore, JOptionPane.OK_OPTION);
        // A failed confirmation leaves no token stored.
        assertEquals(null, PREFS.get("dropbox_token", null));
    }

    @Test
    void tokenTenutoMaDropboxIrraggiungibile() throws Exception {
        // A token is stored, but the check against Dropbox fails, so the panel must fall back to
        // the error state with activation shown.
        JPanelDropboxAllegati p = pannello("token-di-prova");
        assertEquals("Errore nel collegamento con Dropbox, ripetere l'attivazione", ((JLabel) campo(p, "stato")).getText());
        assertTrue(((JPanel) campo(p, "pan_attivazione")).isVisible());
        assertFalse(p.loading.isVisible());
    }
}
