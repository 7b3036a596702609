/*
 * Shows a modal dialog that lists repository entries for the viewer's principal in a tree and lets
 * the user open or delete the selected entry. One static instance is created on first use and
 * refreshed on later calls, keeping expanded nodes and the selection. The selection listener
 * drives setEnabled, which decides which buttons apply. Open shows replets directly and archived
 * replets through the viewer. For other archived formats it writes the content on a background
 * thread to a chosen or temporary file, optionally launching an external program on it.
 */
package fendato.sree.viewer;

import fendato.sree.ArchiveEntry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.gui.ReportFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree view window for viewing the repository content.
 *
 */
public class TreeDialog extends JDialog {
   /**
    * Show the repository tree dialog.
    */
   public static void showDialog(Window win, String title, Viewer viewer) {
      // The title is set only when the instance is first created; later calls reuse it and only
      // update the model's principal.
      if(TreeDialog.win == null) {
         TreeDialog.win = new TreeDialog(win, viewer);
         TreeDialog.win.setTitle(title);
      }
      else {
         TreeDialog.win.rmodel.setPrincipal(viewer.getPrincipal());
      }

      TreeDialog.win.refresh();
      Tool.show(TreeDialog.win);
   }

   /**
    * Constructor.
    */
   public TreeDialog(Window win, Viewer viewer) {
      super(Common2D.findFrame(win));
      setModal(true);

      this.viewer = viewer;
      catalog = Catalog.getCatalog(viewer.getPrincipal());

      getContentPane().setLayout(new BorderLayout());
      rmodel = new RepositoryTreeModel(getRepository(), viewer.getPrincipal());
      rtree = new JTree(rmodel);
      // Registering the tree lets the cell renderer's tooltips appear.
      ToolTipManager.sharedInstance().registerComponent(rtree);
      rtree.getSelectionModel().setSelectionMode(
         TreeSelectionModel.SINGLE_TREE_SELECTION);
      // don't allow user to edit report name in the server
      rtree.setEditable(false);
      rtree.addMouseListener(treeListener);
      rtree.setCellRenderer(new RepositoryTreeRenderer(catalog));
      getContentPane().add(new JScrollPane(rtree), BorderLayout.CENTER);

      JPanel bp = new JPanel();
      bp.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 2));
      okb = new JButton(catalog.getString("Open"));
      bp.add(okb);
      okb.addActionListener(okListener);
      removeb = new JButton(catalog.getString("Delete"));
      bp.add(removeb);
      removeb.addActionListener(removeListener);
      cancelb = new JButton(catalog.getString("Cancel"));
      bp.add(cancelb);
      cancelb.addActionListener(cancelListener);
      getContentPane().add(bp, BorderLayout.SOUTH);

      // Closing clears the selection before hiding; the static reference still points to this
      // instance, so the next showDialog reuses it.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            rtree.clearSelection();
            setVisible(false);
            dispose();
         }
      });

      // No selection exists yet, so Open and Delete both start disabled.
      setEnabled();
   }

   /**
    * Get the preferred dimension.
    */
   public Dimension getPreferredSize() {
      return new Dimension(500, 500);
   }

   /**
    * Get the repository of the server connected to the viewer.
    */
   private RepletRepository getRepository() {
      return viewer.getRepletRepository();
   }

   /**
    * Get the current user.
    */
   private Principal getUser() {
      return viewer.getPrincipal();
   }

   /**
    * Enable/disable buttons.
    */
   private void setEnabled() {
      // Both buttons are disabled first and re-enabled only from the current selection, so
      // clearing the selection leaves both off.
      okb.setEnabled(false);
      removeb.setEnabled(false);

      TreePath path = rtree.getSelectionPath();

      if(path == null) {
         return;
      }

      RepositoryEntry entry = (RepositoryEntry) path.getLastPathComponent();
      RepletRepository rep = getRepository();
      Principal user = getUser();

      try {
         // Delete needs both the entry's support for operation 3 and the repository's 'd'
         // permission for the user on its path; if the check throws, it is logged and Delete stays
         // disabled.
         if(entry.supportsOperation(3) &&
            rep.checkPermission(user, entry.getPath(), 'd'))
         {
            removeb.setEnabled(true);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      // Open applies to replets and to archives that are not composite; any other entry leaves it
      // disabled.
      if(entry.isReplet()) {
         okb.setEnabled(true);
      }
      else if(entry.isArchive()) {
         if(!((ArchiveEntry) entry).isCompositeArchive()) {
            okb.setEnabled(true);
         }
      }
   }

   /**
    * Refresh the tree.
    */
   private void refresh() {
      // refresh the tree when re-opening the same one, but keep the expand
      // status and the selection.
      TreePath rootPath = rmodel.getTreePath(
         (RepositoryEntry) rmodel.getRoot());
      // Expanded paths and the selection are captured before rmodel.refresh so they can be
      // reapplied to the rebuilt tree.
      Enumeration enum1 = rtree.getExpandedDescendants(rootPath);
      TreePath path = rtree.getSelectionPath();

      // Detaching the listener keeps setEnabled from running on the transient clear and restore;
      // it runs once at the end instead.
      rtree.removeTreeSelectionListener(selectionListener);
      rtree.clearSelection();
      rmodel.refresh();

      while(enum1 != null && enum1.hasMoreElements()) {
         TreePath tpath = (TreePath) enum1.nextElement();
         rtree.expandPath(tpath);
      }

      // The old selection is restored only if it still exists; e.g. after the selected entry is
      // deleted, nothing is selected and both buttons end disabled.
      if(rmodel.exists(path)) {
         rtree.setSelectionPath(path);
      }

      rtree.addTreeSelectionListener(selectionListener);
      setEnabled();
   }

   /**
    * Tree  mouse listener.
    */
   MouseListener treeListener = new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
         // Only a double-click opens, and only when Open is enabled; okListener never reads its
         // event, so null is passed.
         if(evt.getClickCount() != 2) {
            return;
         }

         if(okb.isEnabled()) {
            okListener.actionPerformed(null);
         }
      }
   };

   /**
    * OK button listener.
    */
   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         // Relies on a selection existing, which holds because Open is enabled only when there is
         // one.
         RepositoryEntry entry = (RepositoryEntry)
            rtree.getSelectionPath().getLastPathComponent();
         RepletRepository rep = getRepository();
         Principal user = getUser();

         if(entry.isArchive()) {
            ArchiveEntry archive = (ArchiveEntry) entry;
            String rid = null;

            try {
               rid = (String) rep.getArchiveReport(
                  archive.getPath(), archive.getVersion(), user);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               GuiTool.showMessageDialog(TreeDialog.this, ex.getMessage());
               return;
            }

            // Archived replets are shown by id without the suffix; e.g. "a/b.replet" drops its
            // 7-character ".replet" to give "a/b".
            if(rid.endsWith(".replet")) {
               viewer.showReplet(rid.substring(0, rid.length() - 7));
            }
            else { // last resort, save the file
               // Splits at the last dot; no dot or a dot at index 0 leaves ext empty and rid
               // whole. E.g. "x.pdf" gives ext "pdf" and rid "x".
               int index = rid.lastIndexOf('.');
               String ext = "";

               if(index > 0) {
                  ext = rid.substring(index + 1);
                  rid = rid.substring(0, index);
               }

               // use zip for web archive
               if(ext.equals("html_bundle")) {
                  ext = "zip";
               }

               String app = null;

               // With no extension no launcher is looked up, so the content is saved through a
               // file prompt.
               if(ext.length() > 0) {
                  String name = "viewer.launcher." + ext;
                  app = ViewerEnv.getProperty(name);

                  // no launcher selected for this extension yet, ask the
                  // user to select one
                  if(app == null) {
                     app = LauncherDialog.showDialog(TreeDialog.this, ext);

                     // canceled
                     if(app == null) {
                        return;
                     }

                     // remember the launcher so the user doesn't have to
                     // select it again
                     ViewerEnv.setProperty(name, app);
                  }
               }

               // if it's opened in an application, save to a temporary file
               // we can automatically remove later on
               File file;
               final String rid0 = rid;

               // A missing launcher or the value "save" lets the user pick the destination;
               // otherwise a temporary file is used and deleted after the program exits.
               if(app == null || app.equals("save")) {
                  ReportFileFilter filter =
                     new ReportFileFilter(ext, catalog.getString("Style Report File"));

                  file = viewer.promptFile(catalog.getString("Save File"), false, filter);

                  if(file == null) {
                     return;
                  }
               }
               else {
                  String tmp = ViewerEnv.getProperty("viewer.temp.dir");

                  // The first existing fallback directory is stored in viewer.temp.dir, so later
                  // opens skip these checks.
                  if(tmp == null) {
                     if(new File("c:/temp").exists()) {
                        tmp = "c:/temp";
                        ViewerEnv.setProperty("viewer.temp.dir", tmp);
                     }
                     else if(new File("/tmp").exists()) {
                        tmp = "/tmp";
                        ViewerEnv.setProperty("viewer.temp.dir", tmp);
                     }
                  }

                  // prompt for the name
                  if(tmp == null) {
                     String msg = catalog.getString("Enter temporary directory");
                     tmp = GuiTool.showInputDialog(TreeDialog.this, msg);
                  }

                  // Names use seconds since the epoch, counted up until the name is free; e.g. if
                  // rpt5000.pdf exists, the next try is rpt5001.pdf.
                  long tick = System.currentTimeMillis() / 1000L;

                  // find available file name
                  while(true) {
                     file = new File(tmp, "rpt" + tick + "." + ext);

                     if(!file.exists()) {
                        break;
                     }

                     tick++;
                  }
               }

               // Adds the extension when the chosen name lacks it, e.g. "out" becomes "out.pdf".
               if(ext.length() > 0 && !file.getName().endsWith("." + ext)) {
                  file = new File(file.getPath() + "." + ext);
               }

               final File outFile = file;
               final String app0 = (app == null || app.equals("save")) ? null : app ;
               final String extension = ext;

               // Download and launch run off the event thread; the dialog is hidden right after
               // start while the status line reports the target file.
               new GroupedThread() {
                  public void run() {
                     try {
                        RepletRepository rep = getRepository();

                        String msg = catalog.getString("viewer.report.saveInFile", outFile);
                        viewer.showStatus(msg);

                        FileOutputStream fos = new FileOutputStream(outFile);
                        byte[] buffer;

                        try {
                           // Copies blocks for the id until nextBlock returns null; the stream is
                           // closed even if a read or write fails.
                           while((buffer = rep.nextBlock((Object) rid0)) != null) {
                              fos.write(buffer);
                           }
                        }
                        finally {
                           fos.close();
                        }

                        // application specified, launch the application
                        if(app0 != null) {
                           String[] cmds = new String[] {app0 , outFile.getAbsolutePath()};

                           try {
                              // Waits for the launched program to exit before deleting the file it
                              // was given.
                              Runtime.getRuntime().exec(cmds).waitFor();
                           }
                           catch(IOException ioe) {
                              // If the launcher cannot be started, the launcher property for this
                              // extension is set to null; the file is still deleted below.
                              ViewerEnv.setProperty("viewer.launcher." + extension, null);
                           }

                           // remove the temporary file
                           try {
                              outFile.delete();
                           }
                           catch(Throwable delEx) {
                              //do nothing
                           }
                        }
                     }
                     catch(Throwable ex) {
                        // Any failure is logged as a warning and shown through the viewer, and the
                        // status line is cleared in every case.
                        SreeLog.print(ex, SreeLog.WARNING);
                        viewer.showMessage(ex.getMessage());
                     }
                     finally {
                        viewer.showStatus("");
                     }
                  }
               }.start();
            }
         }
         else if(entry.isReplet()) {
            viewer.showReplet(entry.getPath(), null);
         }

         // Reached after starting the background save or showing a replet; early returns on errors
         // or cancelled prompts leave the dialog visible.
         setVisible(false);
      }
   };

   /**
    * Remove button listener.
    */
   ActionListener removeListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         RepositoryEntry entry = (RepositoryEntry)
            rtree.getSelectionPath().getLastPathComponent();
         RepletRepository rep = getRepository();
         Principal user = getUser();

         String msg = catalog.getString("viewer.treeDialog.removeReport");

         // show confirm dialog
         int ret = GuiTool.showConfirmDialog(TreeDialog.this, msg,
            catalog.getString("Confirm"), JOptionPane.YES_NO_OPTION);

         // Only an explicit Yes deletes; a successful removal rebuilds the tree, while a failure
         // is logged and shown without refreshing.
         if(ret != JOptionPane.YES_OPTION) {
            return;
         }

         try {
            rep.removeRepositoryEntry(entry, user);
            refresh();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            viewer.showMessage(ex.getMessage());
         }
      }
   };

   /**
    * Cancel button listener.
    */
   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         // Clearing the selection fires the selection listener, which disables Open and Delete, so
         // the reused dialog starts without a stale choice.
         rtree.clearSelection();
         setVisible(false);
      }
   };

   TreeSelectionListener selectionListener = new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
         setEnabled();
      }
   };

   /**
    * Holds the single dialog shared by every showDialog call.
    */
   private static TreeDialog win;
   private JTree rtree;
   private RepositoryTreeModel rmodel;
   private Catalog catalog;
   private Viewer viewer;
   private JButton okb, removeb, cancelb;
}
