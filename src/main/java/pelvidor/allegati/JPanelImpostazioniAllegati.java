/*
 * A settings panel for the SMB attachment store: server, folder, user and password fields with the
 * Dropbox panel below them. Its two buttons open modal dialogs whose parent is the enclosing
 * settings dialog. Each dialog receives this panel and writes its choice straight into the public
 * fields. The server-search dialog writes texImpoSmbServer. The folder dialog is handed the
 * current server, login and folder, and writes texImpoSmbDir back.
 */
package pelvidor.allegati;

import java.awt.Dialog;

import javax.swing.SwingUtilities;

/**
 * Attachments settings: the SMB server, folder and login where attachments are kept, and the
 * Dropbox link.
 */
public class JPanelImpostazioniAllegati extends javax.swing.JPanel {

    public JPanelImpostazioniAllegati() {
        initComponents();
        // panDropbox only exists once initComponents has built it, so init has to come after that
        // call.
        panDropbox.init();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        texImpoSmbServer = new javax.swing.JTextField();
        butCercaServer = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        texImpoSmbDir = new javax.swing.JTextField();
        butSelezionaCartella = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        texImpoSmbUsername = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        texImpoSmbPassword = new javax.swing.JPasswordField();
        // This is the only Dropbox panel instance, and the constructor's panDropbox.init() call
        // depends on it.
        panDropbox = new pelvidor.allegati.JPanelDropboxAllegati();

        jLabel1.setText("Server SMB");

        texImpoSmbServer.setColumns(20);

        butCercaServer.setText("Cerca server...");
        // The listener only forwards to the handler, which opens the server-scan dialog.
        butCercaServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCercaServerActionPerformed(evt);
            }
        });

        jLabel2.setText("Cartella");

        texImpoSmbDir.setColumns(20);

        butSelezionaCartella.setText("Seleziona cartella...");
        butSelezionaCartella.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butSelezionaCartellaActionPerformed(evt);
            }
        });

        jLabel3.setText("Utente");

        jLabel4.setText("Password");

        // This GroupLayout comes from org.jdesktop.layout (swing-layout), not from javax.swing, so
        // its constants and add methods are that library's.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // The horizontal layout has three columns: labels, fields and buttons. Each field has a
        // preferred width of 220 px and can grow to Short.MAX_VALUE, so widening the dialog widens
        // the fields. The Dropbox panel spans the full width underneath.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel1)
                            .add(jLabel2)
                            .add(jLabel3)
                            .add(jLabel4))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(texImpoSmbServer, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .add(texImpoSmbDir, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .add(texImpoSmbUsername, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .add(texImpoSmbPassword, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(butCercaServer, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(butSelezionaCartella)))
                    .add(panDropbox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each row is aligned on its text baseline, and the password row has no button. An
        // UNRELATED gap separates the rows from the Dropbox panel, which starts at 180 px high and
        // takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(texImpoSmbServer, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(butCercaServer))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(texImpoSmbDir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(butSelezionaCartella))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(texImpoSmbUsername, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(texImpoSmbPassword, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(panDropbox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /** The dialogs' parent is the settings dialog this panel sits in. */
    private Dialog getDialogImpostazioni() {
        // The cast only holds when the panel sits in a Dialog, as Main arranges with
        // JDialogImpostazioni. With no window ancestor the result is null, and the new dialog then
        // has no owner.
        return (Dialog) SwingUtilities.getWindowAncestor(this);
    }

    private void butCercaServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butCercaServerActionPerformed
        // Passing this lets the dialog fill texImpoSmbServer. In JDialogNetscanTest, clicking
        // "localhost" sets the field and disposes the dialog.
        JDialogNetscan dialog = new JDialogNetscan(getDialogImpostazioni(), true, this);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_butCercaServerActionPerformed

    private void butSelezionaCartellaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butSelezionaCartellaActionPerformed
        // The field values are read once, at click time, and the password's char[] becomes a
        // String. texImpoSmbDir is the starting folder: an empty value opens the server root and
        // "/solalettura/" opens that share, as the tests show.
        JDialogSelectNetDir dialog = new JDialogSelectNetDir(getDialogImpostazioni(), true, this, texImpoSmbServer.getText(),
                texImpoSmbUsername.getText(), new String(texImpoSmbPassword.getPassword()), texImpoSmbDir.getText());
        dialog.setLocationRelativeTo(this);
        // The dialog is modal, so this call blocks the event handler until it closes.
        dialog.setVisible(true);
    }//GEN-LAST:event_butSelezionaCartellaActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butCercaServer;
    private javax.swing.JButton butSelezionaCartella;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private pelvidor.allegati.JPanelDropboxAllegati panDropbox;
    /**
     * These fields are public so the dialogs given this panel, and the tests, can read and write
     * them directly. The folder is stored as "/share/folder/", without the server part.
     */
    public javax.swing.JTextField texImpoSmbDir;
    public javax.swing.JPasswordField texImpoSmbPassword;
    public javax.swing.JTextField texImpoSmbServer;
    public javax.swing.JTextField texImpoSmbUsername;
    // End of variables declaration//GEN-END:variables
}
