/*
 * Builds a modal tabbed wizard for creating or editing a store folder. It has a name tab, an
 * archive-rule tab and, when the configured security provider reports any users or groups, a
 * permission tab. Back and Next move between tabs, and Next checks the current tab first. Finish
 * runs verify() across all tabs, asks before overwriting an existing folder, creates the folder
 * through the store admin with the chosen archive rule and then stores the permission through the
 * security provider. The tab indices (path 0, rule 1, permission 2) are relied on by verify() and
 * the Next handler, so tabs must be added in that order.
 */
package fendato.sree.store.gui;

import fendato.util.gui.Common2D;
import fendato.util.Catalog;
import fendato.sree.SreeEnv;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityProvider;
import fendato.sree.store.AgeArchiveRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Add folder dialog.
 *
 */
class AddFolderDialog extends JDialog {
   /**
    * Builds the tabs in fixed order and seeds the rule tab from the admin's rule for parentPath,
    * or from an AgeArchiveRule built with zeros when no admin is given; the same parentPath also
    * prefills the name field and is used to look up the existing permission.
    */
   public AddFolderDialog(Window frame, String parentPath, int type, DefaultStoreAdmin admin) {
      super(Common2D.findFrame(frame));
      setTitle(Catalog.getString("Add/Edit a folder"));

      this.frame = frame;
      this.parentPath = parentPath;
      this.storeAdmin = admin;

      // Modal, so setVisible(true) in showDialog blocks until the dialog is disposed.
      setModal(true);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(folder, BorderLayout.CENTER);
      JPanel pane = new JPanel();

      pane.add(backB);
      backB.addActionListener(backListener);
      pane.add(nextB);
      nextB.addActionListener(nextListener);
      pane.add(okB);
      okB.addActionListener(okListener);
      pane.add(cancelB);
      cancelB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });

      getContentPane().add(pane, BorderLayout.SOUTH);
      // PathPane lays out and prefills this dialog's nameTF, which already exists here because
      // Java runs field initializers before the constructor body.
      pathPane = new PathPane(this, parentPath);
      folder.add(pathPane, Catalog.getString("Path/Name"));
      // Only type 2 is passed on to the rule pane as a flag; every other type value is treated
      // alike.
      boolean isType2 = type == 2;

      if(admin == null) {
         rulePane = new ArchiveRulePane(isType2, new AgeArchiveRule(0, 0, 0));
      }
      else {
         rulePane = new ArchiveRulePane(isType2, admin.getArchiveRule(parentPath));
      }

      folder.add(rulePane, Catalog.getString("Archive Rule"));

      try {
         // The provider class name comes from the security.provider property and is loaded
         // reflectively through its no-argument constructor; without the property there is no
         // permission tab and security stays null.
         String providerClass = SreeEnv.getProperty("security.provider");

         if(providerClass != null) {
            security = (SecurityProvider) (Class.forName(providerClass).newInstance());
            users = security.getUsers();
            groups = security.getGroups();

            // The permission tab is added only when at least one user or group exists; verify()
            // and the Finish handler repeat this same test to know whether the tab is there.
            if((users != null && users.length > 0) || (groups != null && groups.length > 0)) {
               permPane = new PermissionPane(true, users, groups);
               folder.add(permPane, Catalog.getString("Permission"));

               Permission perm = security.getPermission(parentPath);

               if(perm != null) {
                  permPane.setPermission(perm);
               }
            }
         }
      }
      catch(Exception ex) {
         // A failure while loading the provider or reading users, groups or the permission is
         // shown to the user, and the dialog still opens with the tabs built so far.
         ex.printStackTrace();
         showMessage(ex.toString());
      }

      // Closing the window disposes it like Cancel, without saving anything.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            dispose();
         }
      });
   }

   /**
    * Creates, packs and shows the dialog 100 pixels right of and 50 pixels below the owner's
    * screen position; the owner must be showing on screen, since getLocationOnScreen requires it.
    */
   public static void showDialog(Window owner, String initpath, int type, DefaultStoreAdmin admin) {
      AddFolderDialog rep = new AddFolderDialog(owner, initpath, type, admin);

      rep.pack();

      Point pt = owner.getLocationOnScreen();
      rep.setLocation(pt.x + 100, pt.y + 50);
      rep.setVisible(true);
   }

   /**
    * Checks the tabs in order and stops at the first one that fails, selecting that tab so the
    * user sees where the problem is.
    */
   public boolean verify() {
      if(!pathPane.verify()) {
         folder.setSelectedIndex(0);
         return false;
      }

      if(!rulePane.verify()) {
         folder.setSelectedIndex(1);
         return false;
      }

      if(((users != null && users.length > 0) || (groups != null && groups.length > 0)) &&
         !permPane.verify()) {
         folder.setSelectedIndex(2);
         return false;
      }

      return true;
   }

   /**
    * Path pane.
    */
   static class PathPane extends JPanel {
      /**
       * Lays out a label and the dialog's shared nameTF in one grid row, with the text field
       * taking the remaining columns and all extra width; a null path leaves the field empty.
       */
      public PathPane(AddFolderDialog dialog, String path) {
         this.dialog = dialog;

         setLayout(new BorderLayout());
         setPreferredSize(new Dimension(500, 300));

         JPanel panel = new JPanel();
         add(panel, BorderLayout.NORTH);

         panel.setLayout(new GridBagLayout());

         GridBagConstraints gbc = new GridBagConstraints();

         gbc = new GridBagConstraints();
         gbc.weightx = 0;
         gbc.weighty = 0;
         gbc.insets = new Insets(20, 10, 5, 10);
         gbc.fill = GridBagConstraints.HORIZONTAL;

         int cnt = 0;

         gbc.gridy = cnt;
         gbc.gridx = 0;
         gbc.gridheight = 1;
         gbc.gridwidth = 1;

         panel.add(new JLabel(Catalog.getString("Folder Name") + ":", SwingConstants.RIGHT),
                   gbc);

         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.weightx = 1.0;
         gbc.gridx = 1;
         panel.add(dialog.nameTF, gbc);

         if(path == null) {
            dialog.nameTF.setText("");
         }
         else {
            dialog.nameTF.setText(path);
         }
      }

      /**
       * Returns the name field with surrounding whitespace removed; the Finish handler uses this
       * value as the folder path.
       */
      public String getPath() {
         return dialog.nameTF.getText().trim();
      }

      /**
       * Rejects a blank name and, when an admin is present, a name the admin reports as a report.
       * For example, a name of only spaces trims to empty and fails the first check.
       */
      public boolean verify() {
         String path = getPath().trim();

         if(path.equals("")) {
            JOptionPane.showMessageDialog(this, Catalog.getString("Please give a folder name..."),
               Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);

            return false;
         }

         if(dialog.storeAdmin != null && dialog.storeAdmin.isReport(path)) {
            JOptionPane.showMessageDialog(this,
               Catalog.getString("Sorry, this name is used as a report name..."),
               Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
         }

         return true;
      }

      private final AddFolderDialog dialog;
   }

   private void showMessage(String msg) {
      JOptionPane.showMessageDialog(this, msg);
   }

   /**
    * Returns true only when the user presses OK; Cancel or closing the prompt both yield false.
    */
   private boolean showConfirmDialog(String msg, String title) {
      return JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.OK_CANCEL_OPTION) ==
         JOptionPane.OK_OPTION;
   }

   /**
    * Moves one tab left without running any checks; on the first tab it does nothing.
    */
   ActionListener backListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         int idx = folder.getSelectedIndex();

         if(idx > 0) {
            folder.setSelectedIndex(idx - 1);
         }
      }
   };
   /**
    * Moves one tab right only after the current tab's verify passes, and does nothing on the last
    * tab. Example: with three tabs, idx 1 runs rulePane.verify and on success selects tab 2.
    */
   ActionListener nextListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         int idx = folder.getSelectedIndex();

         if(idx < folder.getTabCount() - 1) {
            switch(idx) {
            case 0:
                if(!pathPane.verify()){
                   return;
                }

                break;
            case 1:
               if(!rulePane.verify()) {
                  return;
               }

               break;
            case 2:
               if(!permPane.verify()) {
                  return;
               }

               break;
            }

            folder.setSelectedIndex(idx + 1);
         }
      }
   };
   /**
    * After verify() passes, declining the overwrite prompt closes the dialog without changes. A
    * failed newFolder shows a message, skips the permission and still closes the dialog. Any
    * exception shows its text and leaves the dialog open.
    */
   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {

         if(verify()) {
            try {
               String path = pathPane.getPath();

               if(storeAdmin == null) {
                  showMessage(Catalog.getString("Store Admin not available"));
               }
               else if(storeAdmin.isFolder(path)) {
                  if(!showConfirmDialog(Catalog.getString("Are you sure you want to modify the existing folder: " + path + " ?"),
                                     Catalog.getString("folder name"))) {
                     dispose();
                     return;
                  }
               }

               if(!storeAdmin.newFolder(path, rulePane.getArchiveRule())) {
                  JOptionPane.showMessageDialog(AddFolderDialog.this,
                     "Adding folder: " + path + " fails! ");
               }
               else if((users != null && users.length > 0) ||
                  (groups != null && groups.length > 0)) {
                  if(security == null) {
                     showMessage(Catalog.getString("Security provider not available"));
                     dispose();
                     return;
                  }

                  security.setPermission(path, permPane.getPermission());
               }

               AddFolderDialog.this.dispose();
            }
            catch(Exception ex) {
               ex.printStackTrace();
               JOptionPane.showMessageDialog(AddFolderDialog.this, ex.toString());
            }
         }
      }
   };

   JButton backB = new JButton("<<" + Catalog.getString("Back"));
   JButton nextB = new JButton(Catalog.getString("Next") + ">>");
   JButton okB = new JButton(Catalog.getString("Finish"));
   JButton cancelB = new JButton(Catalog.getString("Cancel"));
   static final String format_strs[] = {"Report (XML)", "Generated Report", "PDF", "Excel",
         "RTF", "HTML"};
   static final int format_opts[] = {2, 1002, 1001, 1003, 4, 5};
   /**
    * Both stay null without a security provider; whether either is non-empty decides if the
    * permission tab exists.
    */
   String[] users = null;
   String[] groups = null;
   /**
    * Owned by the dialog but laid out and read by PathPane.
    */
   JTextField nameTF = new JTextField(20);
   String parentPath;
   PathPane pathPane;
   ArchiveRulePane rulePane;
   PermissionPane permPane;
   /**
    * Tab container whose indices 0, 1 and 2 hold the path, rule and permission panes.
    */
   JTabbedPane folder = new JTabbedPane();
   Window frame;
   SecurityProvider security;
   DefaultStoreAdmin storeAdmin;
}
