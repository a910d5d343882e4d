/*
 * A dialog that finds hosts in the local IPv4 subnets accepting TCP connections on port 445, the
 * SMB port, and lets the user pick one. The constructor collects the IPv4 addresses of the
 * interface holding the local host's address and passes them to checkHosts. Its SwingWorker probes
 * hosts .1 to .254 of each subnet off the event thread, publishing progress counts and found host
 * names. process applies these to the bar and the list; a click on an entry writes it into the
 * settings panel's server field and closes the dialog.
 */
package pelvidor.allegati;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Cerca nelle sottoreti locali i server/nas raggiungibili sulla porta 445.
 */
public class JDialogNetscan extends javax.swing.JDialog {

    /**
     * Set by casting the constructor's parent, so a parent of another type throws
     * ClassCastException.
     */
    JDialogImpostazioni padre;
    /**
     * The panel whose server text field receives the chosen host.
     */
    JPanelImpostazioniAllegati panelImpoAllegati;

    public JDialogNetscan(java.awt.Dialog parent, boolean modal, JPanelImpostazioniAllegati panel) {

        super(parent, modal);

        // The components must exist before the list model is replaced below.
        initComponents();

        padre = (JDialogImpostazioni) parent;
        panelImpoAllegati = panel;
        lstIndirizzi.setModel(new DefaultListModel());

        try {

            InetAddress localHost = Inet4Address.getLocalHost();
            System.out.println("localHost = " + localHost);

            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
            // No interface holds the name's address (e.g. 127.0.1.1): no subnet to scan.
            Enumeration<InetAddress> addresses = networkInterface == null ? Collections.emptyEnumeration() : networkInterface.getInetAddresses();
            ArrayList<InetAddress> myaddr = new ArrayList();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                System.out.println("addr = " + addr);
                // only accept ip4
                if (addr.getHostAddress().indexOf(".") >= 0) {
                    myaddr.add(addr);
                }
            }

            int i = 0;
            for (InetAddress addr : myaddr) {
                i++;

                String myIpAddress = addr.getHostAddress();// "192.168.1.36"
                String subnetPrefix = null;
                try {
                    subnetPrefix = myIpAddress.substring(0, myIpAddress.lastIndexOf("."));// "192.168.1"
                } catch (Exception e) {
                    System.out.println("myIpAddress: " + myIpAddress);
                    e.printStackTrace();
                }

            }

            // The background scan is started from the constructor, before the caller shows the
            // dialog.
            checkHosts(myaddr);

        } catch (Exception ex) {
            // A failure here is only printed, and the dialog still opens with an empty list.
            ex.printStackTrace();
        }

    }

    public void checkHosts(final ArrayList<InetAddress> myaddr) {

        // Kept for the error dialog in process, where this refers to the worker.
        final JDialogNetscan dialogPadre = this;

        final DefaultListModel listModel = (DefaultListModel) this.lstIndirizzi.getModel();

        listModel.clear();

        // The list stays disabled until done runs, so no entry can be picked mid-scan.
        lstIndirizzi.setEnabled(false);

        SwingWorker work1 = new SwingWorker() {
            @Override
            protected void done() {
                status.setText("scansione completata");

                SwingUtils.mouse_def(main.getPadreWindow());

                lstIndirizzi.setEnabled(true);

            }

            @Override
            protected Object doInBackground() throws Exception {

                // doInBackground runs off the event thread, so Swing is touched only through
                // invokeLater or publish.
                SwingUtilities.invokeLater(() -> {
                    progress.setMaximum(myaddr.size() * 255);
                    progress.setValue(0);
                    progress.setIndeterminate(false);
                });

                ArrayList<String> tutti = new ArrayList();

                for (InetAddress addr : myaddr) {

                    String myIpAddress = addr.getHostAddress();// "192.168.1.36"
                    // Every address is treated as a /24 network, and only the last part is varied.
                    String subnetPrefix = myIpAddress.substring(0, myIpAddress.lastIndexOf("."));// "192.168.1"

                    // Each subnet yields 254 candidates, because the loop stops before 255.
                    for (int i = 1; i < 255; i++) {

                        String host = subnetPrefix + "." + i;
                        tutti.add(host);

                    }
                }

                SwingUtilities.invokeLater(() -> status.setText("Inizio scansione"));

                // This is in milliseconds, so a subnet where no host answers takes about 254 × 25
                // ms, roughly 6.4 seconds.
                int timeout = 25;

                String host = null;

                for (int i = 1; i <= tutti.size(); i++) {

                    // An Integer is published before each attempt; process tells it apart from
                    // host-name Strings by type.
                    publish(i);

                    host = tutti.get(i - 1);

                    try {

                        Socket s = new Socket();
                        // A connection accepted within the timeout counts as a find. Timeouts and
                        // refusals go to the catch and the host is skipped.
                        s.connect(new InetSocketAddress(host, 445), timeout);
                        s.close();

                        // When no name resolves, getHostName returns the address text, so the list
                        // shows the IP.
                        String hostname = InetAddress.getByName(host).getHostName();

                        publish(hostname);

                    } catch (Exception ex) {

                        System.out.println(host + " non raggiungibile");

                    }

                }
                return null;
            }

            // Runs on the event thread with batched values. A name already in the list is not
            // added again, for example when two local addresses share a subnet.
            protected void process(List chunks) {
                for (Object o : chunks) {
                    if (o instanceof Integer) {
                        status.setText("Scansione in corso ...");
                        progress.setValue((Integer) o);
                    } else if (o instanceof String) {
                        try {

                            DefaultListModel listModel = (DefaultListModel) lstIndirizzi.getModel();

                            if (!listModel.contains(o)) {
                                listModel.addElement(o);
                            }
                        } catch (Exception e) {

                            SwingUtils.showExceptionMessage(dialogPadre, e);

                        }
                    }
                }
            }

        };

        work1.execute();

    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this
     * method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        status = new javax.swing.JLabel();
        progress = new javax.swing.JProgressBar();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Elements are Objects because process adds the published host-name strings directly.
        lstIndirizzi = new javax.swing.JList<Object>();
        jLabel1 = new javax.swing.JLabel();

        // Closing only disposes the dialog; nothing here cancels the worker, which keeps scanning
        // until its host list ends.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleziona server");

        status.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        status.setText("Scansione in corso..");

        lstIndirizzi.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstIndirizziMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstIndirizzi);

        jLabel1.setText("Server/Nas trovati");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(status, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(progress, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(status)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(progress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 19, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 216, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A click with no selection does nothing; otherwise the selected text becomes the panel's
     * server and the dialog closes.
     */
    private void lstIndirizziMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstIndirizziMouseClicked

        if (lstIndirizzi.getSelectedValue() == null) return;
        String selected = lstIndirizzi.getSelectedValue().toString();

        panelImpoAllegati.texImpoSmbServer.setText(selected);
        this.dispose();
        this.setVisible(false);
    }//GEN-LAST:event_lstIndirizziMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<Object> lstIndirizzi;
    private javax.swing.JProgressBar progress;
    private javax.swing.JLabel status;
    // End of variables declaration//GEN-END:variables
}
