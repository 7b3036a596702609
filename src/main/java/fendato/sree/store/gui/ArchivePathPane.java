/*
 * Lets the user pick an archive location and describe a report, with a tree of registered folders
 * and reports on the left and fields for folder, name, format and comment on the right. Callers
 * fill the tree through addFolder and addReport, which also record each path in a lookup table.
 * The selection listener uses those tables to accept only registered nodes and to copy the chosen
 * folder, or a report's folder and name, into the fields. getPath joins folder and name with '/',
 * and getFormat maps the chosen list entry to the number at the same index in format_opts.
 */
package fendato.sree.store.gui;

import fendato.report.Common;
import fendato.util.Catalog;
import fendato.widget.Grid2Layout;
import fendato.widget.STree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Archive path pane.
 *
 */
public class ArchivePathPane extends JPanel {
   public ArchivePathPane() {
      super();
      setLayout(new BorderLayout());
      add(new JLabel(Catalog.getString("Select a folder") + ":"), BorderLayout.NORTH);
      JComponent comp = new JScrollPane(rtree);
      comp.setPreferredSize(new Dimension(250, 250));
      add(comp, BorderLayout.CENTER);

      JPanel pane0 = new JPanel();
      Grid2Layout gl = new Grid2Layout(new Insets(2, 3, 2, 3));
      pane0.setLayout(gl);
      pane0.add(new JLabel(Catalog.getString("Folder") + ":"), gl.at(0, 0, 1, 1, 4));
      pane0.add(folderTF, gl.at(0, 1));
      pane0.add(new JLabel(Catalog.getString("Name") + ":"), gl.at(1, 0, 1, 1, 4));
      pane0.add(nameTF, gl.at(1, 1));
      pane0.add(new JLabel(Catalog.getString("Format") + ":"), gl.at(2, 0, 1, 1, 4));
      pane0.add(formatCB, gl.at(2, 1));
      pane0.add(new JLabel(Catalog.getString("Comment") + ":"), gl.at(3, 0, 1, 2, 1));
      pane0.add(commentTF, gl.at(4, 0, 1, 2));

      JPanel pane1 = new JPanel();
      pane1.setLayout(new BorderLayout());
      pane1.add(pane0, BorderLayout.NORTH);
      add(pane1, BorderLayout.EAST);

      // Tree paths use '/' as separator, matching the split in the selection listener and the join
      // in getPath.
      rtree.setSeparator('/');
      icon = new ImageIcon(Common.getImage(this, "/fendato/sree/store/gui/images/folder.gif"));
      ricon = new ImageIcon(Common.getImage(this, "/fendato/sree/store/gui/images/report.gif"));
      // This local icon shadows the icon field; the field keeps folder.gif for addFolder, while
      // foldert.gif is passed to setIcon with 1, 2 and 3.
      ImageIcon icon = new ImageIcon(
         Common.getImage(this, "/fendato/sree/store/gui/images/foldert.gif"));
      rtree.setIcon(icon, 1);
      rtree.setIcon(icon, 2);
      rtree.setIcon(icon, 3);
      // Read-only, so the folder can be set only by selecting a node in the tree.
      folderTF.setEditable(false);

      rtree.addTreeSelectionListener(new TreeSelectionListener() {
         public void valueChanged(TreeSelectionEvent e) {
            // A cleared selection empties the folder field but keeps the name.
            String path = rtree.getSelectedPath();

            if(path == null) {
               folderTF.setText("");
               return;
            }

            boolean fmatch = foldermap.get(path) != null;
            boolean rmatch = reportmap.get(path) != null;

            // only registered folders and reports may stay selected
            if(!fmatch && !rmatch) {
               rtree.setSelected(path, false);
               return;
            }

            if(fmatch) {
               folderTF.setText(path);
            }
            else if(rmatch) {
               // A report path is split at its last '/': 'sales/east/q1' gives folder 'sales/east'
               // and name 'q1'. A path with no '/' or only a leading one (idx 0, as in '/q1') goes
               // whole into the folder field and the name is left unchanged.
               int idx = path.lastIndexOf('/');

               if(idx > 0) {
                  folderTF.setText(path.substring(0, idx));
                  nameTF.setText(path.substring(idx + 1));
               }
               else {
                  folderTF.setText(path);
               }
            }
         }
      });
   }

   /**
    * Adds the node and records it so the selection listener accepts it as a folder; recording the
    * same path twice just replaces its map entry.
    */
   public void addFolder(String folder) {
      rtree.add(folder);
      rtree.setIcon(folder, icon);
      foldermap.put(folder, folder);
   }

   public void addReport(String report) {
      rtree.add(report);
      rtree.setIcon(report, ricon);
      reportmap.put(report, report);
   }

   public String getFolder() {
      return folderTF.getText();
   }

   /**
    * Joins with '/': folder 'sales' and name 'q1' give 'sales/q1', and an empty name leaves a
    * trailing slash.
    */
   public String getPath() {
      return getFolder() + "/" + nameTF.getText();
   }

   public String getComment() {
      return commentTF.getText();
   }

   /**
    * The selected entry's index picks the number from format_opts, so the two arrays must keep the
    * same length and order.
    */
   public int getFormat() {
      return format_opts[formatCB.getSelectedIndex()];
   }

   /**
    * Selects the first entry whose number matches; a value not in format_opts leaves the current
    * selection.
    */
   public void setFormat(int format) {
      for(int i = 0; i < format_opts.length; i++) {
         if(format_opts[i] == format) {
            formatCB.setSelectedIndex(i);
            break;
         }
      }
   }

   /**
    * Checks the values in order and shows one message, for the first missing value only.
    */
   public boolean verify() {
      if(folderTF.getText().length() == 0) {
         showMessage(Catalog.getString("Must select an archive folder!"));
         return false;
      }

      if(nameTF.getText().length() == 0) {
         showMessage(Catalog.getString("Must enter a report name!"));
         return false;
      }

      if(formatCB.getSelectedItem() == null) {
         showMessage(Catalog.getString("Must select a report format!"));
         return false;
      }

      return true;
   }

   private void showMessage(String msg) {
      JOptionPane.showMessageDialog(this, msg);
   }

   static final String format_strs[] = {"Report (XML)", "Generated Report", "PDF", "Excel",
       "RTF", "HTML"};
   static final int format_opts[] = {2, 1002, 1001, 1003, 4, 5};
   STree rtree = new STree();
   ImageIcon icon, ricon;
   JTextField folderTF = new JTextField(15);
   JTextField nameTF = new JTextField(15);
   JTextArea commentTF = new JTextArea(5, 20);
   JComboBox formatCB = new JComboBox(format_strs);
   /**
    * Keyed by full path; only whether a key is present matters, and the value is the path itself.
    */
   Hashtable foldermap = new Hashtable();
   Hashtable reportmap = new Hashtable();
}
