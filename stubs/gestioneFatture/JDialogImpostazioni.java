// Stand-in for the host program's settings dialog (no registry serves it): a plain dialog that
// the settings panels are put in.
package gestioneFatture;

import java.awt.Frame;

import javax.swing.JDialog;

public class JDialogImpostazioni extends JDialog {

    public JDialogImpostazioni(Frame parent, boolean modal) {
        super(parent, "Impostazioni", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
