/*
 * Modal dialog for choosing where archive storage lives: a root directory only, or a CVS
 * repository plus a working root when the cvs flag is set. The dialog owns both text fields and
 * places them into whichever content pane it builds. Their starting text comes from SreeEnv
 * properties read while the dialog's fields initialize. Auto Config saves the properties and asks
 * the DefaultStoreAdmin to create the storage. Ok saves them only after the admin confirms the
 * entered configuration. Both buttons run verify first, and Auto Config closes the dialog even if
 * creating the storage fails.
 */
package fendato.sree.store.gui;

import fendato.util.gui.Common2D;
import fendato.util.internal.Property2Panel;
import fendato.util.Catalog;
import fendato.sree.SreeEnv;
import fendato.sree.adm.AdmGui;
import fendato.sree.store.ArchiveException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The ConfigPane is used to config archive storage.
 *
 */
class ConfigPane extends JDialog {
    /**
     * Places the dialog 100 pixels right of and below the owner's screen position;
     * getLocationOnScreen requires the owner to be showing. Because the dialog is modal, this call
     * returns only after it closes.
     */
    public static void showDialog(Window owner, DefaultStoreAdmin admin, boolean cvs) {
        ConfigPane dialog = new ConfigPane(owner, admin, cvs);
        dialog.pack();
        Point loc = owner.getLocationOnScreen();
        dialog.setLocation(loc.x + 100, loc.y + 100);
        dialog.setVisible(true);
    }

    public ConfigPane(Window owner, DefaultStoreAdmin admin, boolean cvs) {
        super(Common2D.findFrame(owner));
        setTitle(Catalog.getString("Storage Configuration"));
        this.frame = owner;
        this.storeAdmin = admin;
        this.cvs = cvs;
        setModal(true);
        getContentPane().setLayout(new BorderLayout());

        // Only the CVS layout shows the repository field; in file mode repTF is never placed on
        // screen.
        if(cvs) {
            getContentPane().add(contentPane = new CVSPane(this), BorderLayout.CENTER);
        }
        else {
            getContentPane().add(contentPane = new FilePane(this), BorderLayout.CENTER);
        }

        JPanel panel = new JPanel();

        panel.add(configB);
        configB.addActionListener(configListener);
        panel.add(okB);
        okB.addActionListener(okListener);
        panel.add(cancelB);
        cancelB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        getContentPane().add(panel, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Content for CVS storage: repository directory plus working root.
     */
    static class CVSPane extends Property2Panel {
        public CVSPane(ConfigPane owner) {
            this.owner = owner;
            setPreferredSize(new Dimension(500, 300));
            Object[][] inner = {
                { Catalog.getString("CVS Repository Directory") + ":", owner.repTF }
            };
            add(Catalog.getString("CVS Repository"), inner);
            // The owner's field initializers run before its constructor body, so repository and
            // root are already loaded from SreeEnv here.
            owner.repTF.setText(owner.repository);

            Object[][] inner2 = {
                { Catalog.getString("Root Directory ") + ':', owner.rootTF }
            };
            add(Catalog.getString("Working Directory"), inner2);
            owner.rootTF.setText(owner.root);
        }
        private final ConfigPane owner;
    }

    /**
     * Content for plain file storage: working root only.
     */
    static class FilePane extends Property2Panel {
        public FilePane(ConfigPane owner) {
            this.owner = owner;
            setPreferredSize(new Dimension(500, 300));
            Object[][] inner = {
                { Catalog.getString("Root Directory ") + ':', owner.rootTF }
            };
            add(Catalog.getString("Working Directory"), inner);
            owner.rootTF.setText(owner.root);
        }
        private final ConfigPane owner;
    }

    /**
     * Verify the user input.
     */
    public boolean verify() {
        // Whitespace-only input counts as empty. The repository is checked only in CVS mode, and
        // before the root.
        if(cvs && repTF.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this,
                Catalog.getString("Please give a name to CVS repository..."),
                Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(rootTF.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this,
                Catalog.getString("Please give a storage root directory..."),
                Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Set storage properties.
     */
    public void set1() {
        // Writes the trimmed values to SreeEnv and saves them. A save failure is shown but not
        // rethrown, so callers carry on.
        SreeEnv.setProperty("report.archive.root", rootTF.getText().trim());

        if(cvs) {
            SreeEnv.setProperty("report.archive.CVSRepository", repTF.getText().trim());
        }

        try {
            AdmGui.saveSreeEnv();
        }
        catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame, e.toString(), Catalog.getString("Error"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Config the storage system.
     */
    public void set() {
        // The properties are stored before the admin check, so they are saved even when the store
        // admin is missing.
        set1();

        try {
            if(storeAdmin == null) {
                throw new ArchiveException(Catalog.getString("Store Admin not available"));
            }

            // Read back only for the success message, with the same default path used when the
            // field was filled.
            String  rtpath = SreeEnv.getPath("report.archive.root",
                "." + File.separator + "store");

            if(cvs) {
                // Called after set1 has stored the new paths, with no arguments passed.
                storeAdmin.configCVSStorage();

                String repositoryPath = SreeEnv.getPath("report.archive.CVSRepository",
                    "." + File.separator + "cvsroot");

                showMessage(Catalog.getString(
                    "Congratulations! The CVS storage is successfully created.\n" +
                    "The CVS repository directory is: " + repositoryPath + "\n" +
                    "The working directory is: " + rtpath));
            }
            else {
                storeAdmin.configFileSystemStorage();
                showMessage(Catalog.getString(
                    "Congratulations! The storage system is successfully created.\n" +
                    "The working directory is: " + rtpath));
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame, e.toString(), Catalog.getString("Error"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Parented on the owner window rather than this dialog.
     */
    private void showMessage(String s) {
        JOptionPane.showMessageDialog(frame, s);
    }

    ActionListener configListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(verify()) {
                set();
                // Closes even when set reported an error, since set handles its own failures.
                dispose();
            }
        }
    };

    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(verify()) {
                if(storeAdmin == null) {
                    JOptionPane.showMessageDialog(frame,
                        Catalog.getString("Store Admin not available"),
                        Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Trimmed values are checked without saving. In file mode the repository text
                // passed is whatever repTF holds, which starts empty. On failure the dialog stays
                // open and nothing is written.
                if(!storeAdmin.verifyConfig(rootTF.getText().trim(), cvs, repTF.getText().trim()))
                {
                    JOptionPane.showMessageDialog(frame,
                        Catalog.getString("Please config the storage first..."),
                        Catalog.getString("Warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Only stores the properties; no storage is created on this path.
                set1();
                dispose();
            }
        }
    };

    JButton okB = new JButton(Catalog.getString("Ok"));
    JButton configB = new JButton(Catalog.getString("Auto Config"));
    JButton cancelB = new JButton(Catalog.getString("Cancel"));
    JTextField repTF = new JTextField(20);
    JTextField rootTF = new JTextField(20);
    /**
     * Read once when the dialog is created, so later property changes do not refresh an open
     * dialog.
     */
    String root = SreeEnv.getProperty("report.archive.root", "." +
        File.separator + "store");
    String repository = SreeEnv.getProperty("report.archive.CVSRepository",
        "." + File.separator + "cvsroot");
    JPanel contentPane;
    boolean cvs;
    DefaultStoreAdmin storeAdmin;
    /**
     * Owner window, used as the parent for the error and success messages.
     */
    Window frame; // parent
}
