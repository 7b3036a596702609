/*
 * Modal dialog that walks the user through tabbed pages to save an item into the repository, with
 * Back, Next, Finish and Cancel buttons. Subclasses supply the folder, report, user and group
 * lists and the finish action. The constructor builds the path page and the rule page. The
 * constructor does not call init, so until init runs the path page is empty and there is no
 * permission page. Next checks only the current page before moving on, while Finish checks every
 * page in order and jumps to the first one that fails. Tab indices 0, 1 and 2 are tied to the
 * path, rule and permission panes.
 */
package fendato.sree.store.gui;

import fendato.util.gui.Common2D;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A step-by-step archiving wizard.
 *
 */
public abstract class ArchiveWizard extends JDialog {
    public ArchiveWizard(Component owner, boolean versioned) {
        super(Common2D.findFrame(owner));
        setTitle(Catalog.getString("Save in Repository"));
        // Being modal, showing the dialog blocks the caller until it is disposed.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(folder, BorderLayout.CENTER);

        JPanel panel = new JPanel();

        panel.add(backB);
        backB.addActionListener(backListener);
        panel.add(nextB);
        nextB.addActionListener(nextListener);
        panel.add(okB);
        okB.addActionListener(okListener);
        panel.add(cancelB);
        cancelB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel closes the dialog without calling finish.
                dispose();
            }
        });

        getContentPane().add(panel, BorderLayout.SOUTH);

        folder.add(pathPane = new ArchivePathPane(), Catalog.getString("Path/Name"));
        // A null rule makes the rule page start on Disabled.
        folder.add(rulePane = new ArchiveRulePane(versioned, null), Catalog.getString("Archive Rule"));

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Fill the path pane with the existing folders and reports, and add the
     * permission page if there are users or groups.
     */
    protected void init() {
        // Each folder is added and then followed by its own reports. An exception stops the
        // listing at that point and is shown, but the user and group lookup below still runs.
        try{
            String[] folders = getArchiveFolders();

            for(int i = 0; i < folders.length; i++) {
                pathPane.addFolder(folders[i]);

                String[] reports = getArchiveReports(folders[i]);

                for(int j = 0; j < reports.length; j++) {
                    pathPane.addReport(reports[j]);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            showMessage(e.toString());
        }

        try {
            String[] users = getUsers();
            String[] groups = getGroups();

            // Null arrays count as empty. The permission page is added only when there is at least
            // one user or group, and it becomes tab 2.
            if((users != null && users.length > 0) || (groups != null && groups.length > 0)) {
                folder.add(permPane = new PermissionPane(false, users, groups), Catalog.getString("Permission"));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            showMessage(e.toString());
        }
    }

    /**
     * Get the list of folder names of existing archive folders.
     * @exception Exception if anything goes wrong
     */
    protected abstract String[] getArchiveFolders() throws Exception;

    /**
     * Get the list of report names archived under a certain archive folder.
     * @param archiveFolder archive folder
     * @exception Exception if anything goes wrong
     */
    protected abstract String[] getArchiveReports(String archiveFolder) throws Exception;

    /**
     * Get the list of user names.
     * @exception Exception if anything goes wrong.
     */
    protected abstract String[] getUsers() throws Exception;

    /**
     * Get the list of group names.
     * @exception Exception if anything goes wrong.
     */
    protected abstract String[] getGroups() throws Exception;

    /**
     * Called when the wizard is finished and the input is verified.
     */
    protected abstract void finish();

    /**
     * Verify the user input on each page.
     */
    public boolean verify() {
        // The first failing page wins and its tab is selected, e.g. a valid path with an invalid
        // rule selects tab 1 and leaves the permissions unchecked.
        boolean passed = true;

        if(!pathPane.verify()) {
            folder.setSelectedIndex(0);
            passed = false;
        }
        else if(!rulePane.verify()) {
            folder.setSelectedIndex(1);
            passed = false;
        }
        else if(permPane != null && !permPane.verify()) {
            folder.setSelectedIndex(2);
            passed = false;
        }

        return passed;
    }

    private void showMessage(String s) {
        JOptionPane.showMessageDialog(this, s);
    }

    /**
     * Going back needs no validation and does nothing on the first tab.
     */
    ActionListener backListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int idx = folder.getSelectedIndex();

            if(idx > 0) {
                folder.setSelectedIndex(idx - 1);
            }
        }
    };

    ActionListener nextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int idx = folder.getSelectedIndex();

            // On the last tab Next does nothing; otherwise the current page must pass before the
            // switch.
            if(idx < folder.getTabCount() - 1) {
                switch(idx) {
                case 0:
                    if(!pathPane.verify()) {
                        return;
                    }
                    break;
                case 1:
                    if(!rulePane.verify()) {
                        return;
                    }
                    break;
                case 2:
                    if(permPane != null && !permPane.verify()) {
                        return;
                    }
                    break;
                }

                folder.setSelectedIndex(++idx);
            }
        }
    };

    /**
     * finish runs only after every page passes; the dialog is not closed here.
     */
    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(verify()) {
                finish();
            }
        }
    };

    JButton backB = new JButton("<<" + Catalog.getString("Back"));
    JButton nextB = new JButton(Catalog.getString("Next") + ">>");
    JButton okB = new JButton(Catalog.getString("Finish"));
    JButton cancelB = new JButton(Catalog.getString("Cancel"));

    /**
     * Left open to subclasses so finish can read the entered path, rule and permissions.
     */
    protected ArchivePathPane pathPane;
    protected ArchiveRulePane rulePane;
    /**
     * Stays null when there are no users or groups, which is why the checks test it first.
     */
    protected PermissionPane permPane;
    JTabbedPane folder = new JTabbedPane();
}
