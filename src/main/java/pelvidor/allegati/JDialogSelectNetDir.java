package pelvidor.allegati;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.combo.SortedComboBoxModel;
import it.tnx.commons.cu;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import jcifs.smb.SmbFile;

import org.jdesktop.swingworker.SwingWorker;

public class JDialogSelectNetDir extends javax.swing.JDialog {

    /**
     * The parent dialog passed to the constructor. It is the owner of the error and exception
     * messages shown by the background search and the save button.
     */
    JDialogImpostazioni padre;
    JPanelImpostazioniAllegati panelImpoAllegati;
    String server, username, password;
    /**
     * The starting folder relative to the server, such as "/docs/". The constructor replaces an
     * empty value with "/".
     */
    String curDir = "";
    /**
     * The full smb URL of the folder being listed. changeDirectory changes it and searchDirectory,
     * the save button and the name stripping in process all read it.
     */
    String path = "";
    /**
     * The smb URL of the server's share root. At this URL the ".." entry is left out, and a failed
     * listing here closes the dialog instead of moving up.
     */
    String rootDir = "";

    /** Creates new form JDialogSelectNetDir */
    public JDialogSelectNetDir(java.awt.Dialog parent, boolean modal, JPanelImpostazioniAllegati panel, String server, String username, String password, String curDir) {
        super(parent, modal);
        initComponents();
        // The constructor needs a JDialogImpostazioni as its parent, because any other Dialog type
        // makes this cast fail.
        padre = (JDialogImpostazioni)parent;
        panelImpoAllegati = panel;
        // The list gets this model so that searchDirectory and process can cast it to
        // DefaultComboBoxModel and add or remove folder names.
        lstCartelle.setModel(new SortedComboBoxModel());
        this.server = server;
        this.password = password;
        this.username = username;
        this.curDir = curDir.equals("") ? "/" : curDir;        
        path = "smb://" + this.server + this.curDir;
        rootDir = "smb://"+this.server+"/";
        labCurDir.setText(path);
        searchDirectory();
    }

    /**
     * Clears the list, then fetches the subfolders of path off the event thread. Each name appears
     * in the list as process receives it. The list stays disabled until done runs.
     */
    private void searchDirectory() {
        labStatus.setText("Elaborazione cartelle in corso..");
        lstCartelle.setEnabled(false);
        DefaultComboBoxModel list = (DefaultComboBoxModel)lstCartelle.getModel();
        list.removeAllElements();
        // The parent entry goes in before any folder names. changeDirectory recognises it by its
        // leading "..".
        if(!path.equals(rootDir)) list.addElement(".. (cartella superiore)");
        SwingWorker work1 = new SwingWorker() {
            // Set on the worker thread and read in done, which runs after doInBackground has
            // returned.
            boolean risali = false;

            @Override
            protected void done() {
                labStatus.setText("Fai doppio click su una condivisione per vedere il suo contenuto");
                SwingUtils.mouse_def(main.getPadreWindow());
                lstCartelle.setEnabled(true);
                // Moving up here, on the event thread, runs changeDirectory and a new search once
                // this worker has finished.
                if (risali) changeDirectory("..");
            }

            protected Object doInBackground() throws Exception {           
                try {                    
                    ArrayList<SmbFile> listFiles = SmbUtil.listSubdir(path, username, password);      
                    // The count is published first, so the status label shows how many folders
                    // were found while the names are still being added.
                    publish(listFiles.size());
                    for(SmbFile smbf : listFiles) {                        
                        publish(smbf.toString());
                    }                                                           
                } catch(Exception e) {                    
                    e.printStackTrace();
                    SwingUtils.showErrorMessage(padre, e.getMessage(), "Impossibile procedere", true);
                    // If listing fails, done() moves one level up on the event thread and starts a
                    // new search from the parent folder; at the server root the dialog closes.
                    if (path.equals(rootDir)) publish(true);
                    else risali = true;
                }                
                return null;
            }            

            protected void process(List chunks) {                
                for(Object o : chunks) {         
                    if(o instanceof Integer) {
                        labStatus.setText("Ricerca in corso: trovate "+cu.s(o)+" condivisioni"); 
                        continue;
                    }
                    if(o instanceof String) {
                        try {                            
                            String directory = cu.s(o);
                            String dirName = directory.replace(path, "");
                            if(dirName.endsWith("/")) dirName = dirName.substring(0, dirName.length() - 1);
                            DefaultComboBoxModel list = (DefaultComboBoxModel)lstCartelle.getModel();
                            list.addElement(dirName);
                        } catch(Exception e) {
                            SwingUtils.showExceptionMessage(padre, e);
                            changeDirectory("..");
                        }
                    }
                    // The worker publishes true only after a failed listing at the server root, so
                    // the dialog closes.
                    if(o instanceof Boolean) {
                        dispose();
                        setVisible(false);
                    }
                }
            }

        };
        work1.execute();
    }


    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        labStatus = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstCartelle = new javax.swing.JList<String>();
        jPanel9 = new javax.swing.JPanel();
        btnAnnulla = new javax.swing.JButton();
        btnSave = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        labCurDir = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleziona cartella");

        labStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labStatus.setText("Ricerca condivisioni in corso..");

        lstCartelle.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstCartelleMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstCartelle);

        btnAnnulla.setIcon(Main.mygetIcon("annulla"));
        btnAnnulla.setText("Annulla");
        btnAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAnnullaActionPerformed(evt);
            }
        });
        jPanel9.add(btnAnnulla);

        btnSave.setIcon(Main.mygetIcon("conferma"));
        btnSave.setText("Conferma percorso");
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        jPanel9.add(btnSave);

        jLabel1.setText("Percorso corrente:");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, labStatus, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
                    .add(jPanel9, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(labCurDir, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(labStatus)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(labCurDir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 14, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel9, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds the chosen URL from path and the selected folder. It asks SmbUtil whether that URL is
     * writable before asking the user to confirm.
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        try {            
            String nuovopath = path;
            // If nothing is selected, or the parent entry is selected, the current folder itself
            // is used.
            if(lstCartelle.getSelectedValue() != null && !lstCartelle.getSelectedValue().toString().startsWith("..")) {
                nuovopath += (nuovopath.endsWith("/") ? "" : "/") + lstCartelle.getSelectedValue() + "/";
            }
            if(SmbUtil.isWritable(nuovopath, username, password)) {
                String messagge = "Vuoi usare la cartella "+nuovopath+" come destinazione per gli allegati?";
                boolean response = SwingUtils.showYesNoMessage(this, messagge, "Selezione cartella");
                if(response) {                
                    panelImpoAllegati.texImpoSmbDir.setText("/" + nuovopath.replace(rootDir, ""));
                    dispose();
                    setVisible(false);
                }
            } else {
                SwingUtils.showErrorMessage(padre, "Impossibie usare la cartella:\n"+nuovopath+"\nLa cartella non è scrivibile.", "Errore impostazione cartella");
            }
        } catch(Exception e) {
            SwingUtils.showExceptionMessage(padre, e);
        }
    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAnnullaActionPerformed
        dispose();
        setVisible(false);
    }//GEN-LAST:event_btnAnnullaActionPerformed

    private void lstCartelleMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstCartelleMouseClicked
        // Only a double click changes folder. A single click just selects the entry that the save
        // button will use.
        if(evt.getClickCount() == 2) {
            String selected = cu.s(lstCartelle.getSelectedValue());            
            changeDirectory(selected);
        } 
    }//GEN-LAST:event_lstCartelleMouseClicked

    private void changeDirectory(String selected) {
        if (selected.startsWith("..")) path = path.substring(0, path.substring(0, path.length()-1).lastIndexOf("/")+1);
        else path += selected+"/";
        labCurDir.setText(path);
        // The label is updated before the new search so that it shows the folder being listed.
        searchDirectory();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAnnulla;
    private javax.swing.JButton btnSave;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labCurDir;
    private javax.swing.JLabel labStatus;
    private javax.swing.JList<String> lstCartelle;
    // End of variables declaration//GEN-END:variables

}
