/*
 * Shows the state of the Dropbox link used to store attachments and walks the user through
 * activating it. init runs a SwingWorker that checks the saved token, reads the account and its
 * space usage, and lists or creates the "/Allegati" folder. It publishes status strings, which
 * process turns into label text and colours, and it reveals the activation panel when the link
 * needs setting up. To activate, attiva fetches an authorisation URL from DropboxUtil and opens it
 * in the browser. conferma_codice then sends the code the user pastes back and runs init again if
 * it is accepted. The constructor does not call init, so whoever creates the panel must call it.
 */
package pelvidor.allegati;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;

import pelvidor.dropbox.DropboxUtil;

import it.tnx.commons.FormatUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.awt.Color;
import java.net.URL;
import java.util.List;

import org.jdesktop.swingworker.SwingWorker;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JPanelDropboxAllegati extends javax.swing.JPanel {

    /**
     * Handles the token and authorisation flow through attiva, conferma, isValidToken and
     * getAuthToken. It is created before initComponents and used for the panel's whole life.
     */
    DropboxUtil du = null;
    
    /**
     * Set on the worker thread before "attivo" is published, so process reads values that are
     * already filled in when it handles that string.
     */
    FullAccount dbxAccountInfo = null;
    SpaceUsage dbxSpaceUsage = null;
    
    public JPanelDropboxAllegati() {
        du = new DropboxUtil();
        
        initComponents();
        
        // The activation controls stay hidden until init reports that the link is missing or
        // broken.
        pan_attivazione.setVisible(false);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        stato = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        loading = new org.jdesktop.swingx.JXBusyLabel();
        pan_attivazione = new javax.swing.JPanel();
        attiva = new javax.swing.JButton();
        msg1 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        codice = new javax.swing.JTextField();
        conferma_codice = new javax.swing.JButton();

        setBackground(new java.awt.Color(255, 255, 255));

        stato.setFont(stato.getFont().deriveFont(stato.getFont().getStyle() | java.awt.Font.BOLD));

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pelvidor/dropbox/dropbox_logo.png"))); // NOI18N

        loading.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        loading.setHorizontalAlignment(org.jdesktop.swingx.JXBusyLabel.RIGHT);
        loading.setText("...caricamento in corso");
        loading.setBusy(true);
        loading.setHorizontalTextPosition(org.jdesktop.swingx.JXBusyLabel.LEFT);

        pan_attivazione.setBackground(new java.awt.Color(255, 255, 255));

        attiva.setFont(attiva.getFont().deriveFont(attiva.getFont().getStyle() | java.awt.Font.BOLD, attiva.getFont().getSize()+3));
        attiva.setText("Attiva collegamento con Dropbox");
        attiva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                attivaActionPerformed(evt);
            }
        });

        msg1.setText("<html><b>Importante: Copia la chiave assegnata da Dropbox qui sotto</b></html>");

        jLabel1.setText("Codice Dropbox");

        codice.setEditable(false);
        codice.setColumns(20);

        conferma_codice.setText("Conferma Codice");
        conferma_codice.setEnabled(false);
        conferma_codice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                conferma_codiceActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pan_attivazioneLayout = new org.jdesktop.layout.GroupLayout(pan_attivazione);
        pan_attivazione.setLayout(pan_attivazioneLayout);
        pan_attivazioneLayout.setHorizontalGroup(
            pan_attivazioneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pan_attivazioneLayout.createSequentialGroup()
                .addContainerGap()
                .add(pan_attivazioneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(attiva, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pan_attivazioneLayout.createSequentialGroup()
                        .add(msg1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(pan_attivazioneLayout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(codice, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(conferma_codice)))
                .addContainerGap())
        );
        pan_attivazioneLayout.setVerticalGroup(
            pan_attivazioneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pan_attivazioneLayout.createSequentialGroup()
                .add(1, 1, 1)
                .add(attiva)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(msg1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pan_attivazioneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(codice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(conferma_codice))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pan_attivazione, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(stato)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(loading, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(5, 5, 5)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel2)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(loading, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(stato)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pan_attivazione, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the logo, the busy label and the status label the same height, so the row stays
        // aligned when the status text wraps onto two HTML lines.
        layout.linkSize(new java.awt.Component[] {jLabel2, loading, stato}, org.jdesktop.layout.GroupLayout.VERTICAL);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Gets the authorisation URL first, then asks before opening the browser. Only when the user
     * agrees do the code field and its button become usable. Any failure is only printed, so the
     * panel stays as it was.
     */
    private void attivaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_attivaActionPerformed
        try {
            String authorizeUrl = du.attiva();            
            
            String msg = "Adesso si aprirà il browser sulla pagina di Dropbox per consentire ad Invoicex di accedere al tuo spazio Dropbox.\n";
            msg += "Una volta eseguito il login su Dropbox e consentito l'accesso ti verrà assegnata una chiave alfanumerica da riportare in Invoicex.\n";
            
            if(SwingUtils.showYesNoMessage(this, msg)) {
                SwingUtils.openUrl(new URL(authorizeUrl));
                codice.setEditable(true);
                conferma_codice.setEnabled(true);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }//GEN-LAST:event_attivaActionPerformed

    /**
     * Rejects a blank code, then sends the trimmed code to DropboxUtil. When conferma returns
     * true, the activation panel is hidden and init checks the link again.
     */
    private void conferma_codiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_conferma_codiceActionPerformed
        if(codice.getText().trim().equals("")) {
            SwingUtils.showErrorMessage(this, "Inserisci il codice !");
            return;
        }
        String code = codice.getText().trim();
        try {
            if(du.conferma(code)) {
                pan_attivazione.setVisible(false);
                init();
            } else {
                SwingUtils.showErrorMessage(this, "Errore nell'attivazione", "Impossibile attivare");
            }
        } catch (DbxException dbe) {
            dbe.printStackTrace();
            JSONParser p = new JSONParser();
            try {
                JSONObject jsono = (JSONObject)p.parse(dbe.getMessage());
                 System.out.println("jsono = "+jsono);
                SwingUtils.showErrorMessage(this, (String)jsono.get("error_description"), true);
            } catch(Exception e2) {
                e2.printStackTrace();
                SwingUtils.showErrorMessage(this, dbe.getMessage(), true);
            }
        } catch(Exception e) {
            e.printStackTrace();
            SwingUtils.showExceptionMessage(this, e);
        }
    }//GEN-LAST:event_conferma_codiceActionPerformed

    /**
     * Runs the link check in the background and reports each stage through publish, so only
     * process touches the labels. It can be called again after activation, and each call starts a
     * new worker.
     */
    public void init() {
        SwingWorker w = new SwingWorker() {            
            @Override
            protected Object doInBackground() throws Exception {
                System.out.println("init panel dropbox allegati");
                // Without a valid token, no client is built and the panel just asks for
                // activation.
                if(!du.isValidToken()) {
                    publish("da_attivare");
                } else {
                    String token = du.getAuthToken(false); 
                    
                    // The string passed here is the client identifier that the Dropbox SDK sends
                    // with each request.
                    DbxRequestConfig requestConfig = new DbxRequestConfig("Invoicex");
                    DbxClientV2 dbxClient = new DbxClientV2(requestConfig, token);
                    
                    //get current account info
                    try {
                        // The account email and the space usage are both read before "attivo" is
                        // published. If either call fails, the catch below publishes "errore"
                        // instead.
                        dbxAccountInfo = dbxClient.users().getCurrentAccount();      
                        dbxSpaceUsage = dbxClient.users().getSpaceUsage();
                        publish("attivo");

                        ListFolderResult list = null;                        
                        try {
                            list = dbxClient.files().listFolder("/Allegati");
                        }  catch(ListFolderErrorException ex){
                            ex.printStackTrace();
                            System.err.println("Error in getAccountInfo(): " + ex.getMessage());
                            publish("errore");
                        }  
                        // the attachments folder is created when it cannot be listed
                        if(list == null) {
                            dbxClient.files().createFolder("/Allegati");
                            list = dbxClient.files().listFolder("/Allegati");
                        } 
                    } catch(DbxException ex){
                        ex.printStackTrace();
                        System.err.println("Error in getAccountInfo(): " + ex.getMessage());
                        publish("errore");
                    } catch(Throwable tr){
                        tr.printStackTrace();
                        System.err.println("Error in getAccountInfo(): " + tr.getMessage());
                        publish("errore");
                    }                    
                }
                return null;
            }
            
            @Override
            protected void done() {
                // The busy label is hidden once the worker finishes, whether it succeeded or not.
                loading.setVisible(false);
            }
            
            @Override
            protected void process(List chunks) {
                // Each chunk is handled in the order it was published. A later status replaces the
                // text and colour set by an earlier one.
                for(Object o : chunks) {
                    if(o instanceof String) {
                        String s = (String)o;
                        if(s.equals("da_attivare")) {
                            stato.setText("Il collegamento con Dropbox deve essere attivato");
                            stato.setForeground(new Color(150,100,50));
                            pan_attivazione.setVisible(true);
                        } else if(s.equals("attivo")) {                            
                            // The free space is the individual allocation minus the used bytes.
                            // For example, 2,000,000,000 allocated and 500,000,000 used gives
                            // 1,500,000,000 free, and 75 for freePerc.
                            long used = dbxSpaceUsage.getUsed();
                            long total = dbxSpaceUsage.getAllocation().getIndividualValue().getAllocated();
                            long free = total -used;
                            String freeHuman = AllegatiUtil.humanReadableByteCount(free, true);
                            double freePerc = (free*100D)/total;
                            System.out.println(dbxSpaceUsage);
                            stato.setText("<html>Collegamento Dropbox attivo<br>"+dbxAccountInfo.getEmail()+", free "+freeHuman+" "+FormatUtils.formatNumNoDec(freePerc)+"%</html>");
                            stato.setForeground(new Color(50,150,50));
                        } else if(s.equals("errore")) {
                            // Showing the activation panel again lets the user redo the
                            // authorisation flow after a failed check.
                            stato.setText("Errore nel collegamento con Dropbox, ripetere l'attivazione");
                            stato.setForeground(new Color(200,50,50));
                            pan_attivazione.setVisible(true);
                        }
                    } else if(o instanceof Integer) {
                        Integer fileFounded = cu.i(o);
                        stato.setText("Salvataggio allegati attivo, file caricati: "+fileFounded);
                        stato.setForeground(new Color(50,150,50));
                    }
                }
            }                

        };
        w.execute();
    }    
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton attiva;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JTextField codice;
    private javax.swing.JButton conferma_codice;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    /**
     * Public so that code outside this panel can reach the busy label.
     */
    public org.jdesktop.swingx.JXBusyLabel loading;
    private javax.swing.JLabel msg1;
    private javax.swing.JPanel pan_attivazione;
    private javax.swing.JLabel stato;
    // End of variables declaration//GEN-END:variables

    
}
