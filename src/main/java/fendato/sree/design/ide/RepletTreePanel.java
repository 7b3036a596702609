/*
 * Shows the registered replet names as a slash-separated tree next to a column of New, Edit,
 * Delete and Close buttons. The constructor loads the tree from RepletRegistry. Selection and
 * model listeners keep the replet field on the selected leaf path; Edit passes that path to
 * RepletRegistrationWizard, and New clears it first. The wizard runs in a modal dialog, and the
 * tree is rebuilt from the registry once it closes. Delete removes the registry entries under the
 * selected node, drops the node from the tree, then saves the registry.
 */
package fendato.sree.design.ide;

import fendato.report.ReportLog;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.widget.STree;
import fendato.widget.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class RepletTreePanel extends JPanel {
   /**
    * Construct a replet tree pane.
    * @param win the parent window holding this pane.
    * @param style registration style.
    */
   public RepletTreePanel(Window win, int style, SRProject2 project) { 
      // win may be null. Close then does nothing, and showNewWindow finds no owner window for its
      // dialog.
      this.win = win;
      this.style = style;
      this.project = project;

      setLayout(new BorderLayout());

      JPanel panel = new JPanel();
      panel.setLayout(new VFlowLayout());
      panel.add(Box.createVerticalStrut(20));
      panel.add(newB);
      panel.add(Box.createVerticalStrut(20));
      panel.add(editB);
      panel.add(Box.createVerticalStrut(20));
      panel.add(deleteB);
      panel.add(Box.createVerticalStrut(20));
      panel.add(cancelB);

      JComponent sp1 = new JScrollPane(tree);
      sp1.setMinimumSize(new Dimension(200, 0));
      sp1.setPreferredSize(new Dimension(200, 0));

      JComponent sp2 = new JScrollPane(panel);
      sp2.setMinimumSize(new Dimension(0, 0));
      sp2.setPreferredSize(new Dimension(200, 0));

      spliter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp1, sp2);
      add(spliter, BorderLayout.CENTER);

      newB.addActionListener(newListener);
      editB.addActionListener(editListener);
      deleteB.addActionListener(removeListener);
      cancelB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            if(RepletTreePanel.this.win != null) {
               RepletTreePanel.this.win.dispose();
            }
         }
      });

      // If loading fails, the error is logged and shown, and construction goes on with registry
      // left null.
      try {
         registry = RepletRegistry.getRegistry();
         populateTree();
      }
      catch(Throwable e) {
         SreeLog.print(e) ;
         showMessage(e.toString());
      }
   
      // These listeners are attached after the first load, so insert events from that load reach
      // no handler. Later reloads in showNewWindow do reach treeNodesInserted.
      tree.addTreeSelectionListener(treeListener);
      tree.getModel().addTreeModelListener(treeModelListener);

      tree.setEditable(true);
      tree.setMultiSelect(false);

      // Nothing is selected yet, so Delete and Edit start disabled.
      setEnabled();
   }

   /**
    * Sorting is set to 1 while names are added and reset to 0 afterwards. The '/' separator turns
    * a name like "a/b" into a branch "a" holding a leaf "b".
    */
   void populateTree() throws Exception {
      Enumeration enam = registry.getRepletNames(false);
      tree.removeAll();
      tree.setSorting(1);
      tree.setSeparator('/');

      while(enam.hasMoreElements()) {
         tree.add((String) enam.nextElement());
      }

      tree.setSorting(0);
   }

   /**
    * Only leaves have registry entries removed, by their paths; branches are walked for their
    * children. For example, a branch "a" holding "a/x" and "a/b/y" removes both leaf entries. A
    * null node does nothing.
    */
   void removeReplet(STree.Node node) {
      if(node == null) {
         return;
      }

      if(node.isLeaf()) {
         registry.remove(node.getPath());
      }

      for(int i = 0; i < node.getChildCount(); i++) {
         removeReplet(node.getChild(i));
      }
   }

   /**
    * Show the replet registration wizard in a modal dialog.
    */
   void showNewWindow() {
      // The style is rebuilt from the registry on each call. A replet with no template and not a
      // prototype gives REPLET (1). A template that is also a prototype gives TEMPLATE|PROTOTYPE
      // (0x110). With no replet, style stays 0 and the name becomes "".
      style = 0;

      if(replet != null) {
         String clazz = registry.getTemplate(replet);

         if(clazz == null && !registry.isPrototype(replet)) {
            style |= RepletRegistrationWizard.REPLET;
         }
         else {
            if(clazz != null) {
               style |= RepletRegistrationWizard.TEMPLATE;
            }

            if(registry.isPrototype(replet)) {
               style |= RepletRegistrationWizard.PROTOTYPE;
            }
         }
      }
      else {
         replet = "";
      }

      try {
         RepletRegistrationWizard wizard = new RepletRegistrationWizard(
            replet, tree, style, project);

         JDialog dialog = null;

         // Walks up from win to the first Dialog or Frame, which owns the modal dialog and sets
         // its position. If none is found, the exception below is caught and logged.
         for(Component comp = this.win; comp != null; comp = comp.getParent()) {
            if(comp instanceof Dialog) {
               dialog = new JDialog((Dialog) comp, Catalog.getString("Replet Registration Wizard"), true);
               dialog.setLocation(comp.getLocation());
               break;
            }
            else if(comp instanceof Frame) {
               dialog = new JDialog((Frame) comp, Catalog.getString("Replet Registration Wizard"), true);
               dialog.setLocation(comp.getLocation());
               break;
            }
         }

         if(dialog == null) {
            throw new Exception(Catalog.getString("Unable to create wizard dialog."));
         }

         dialog.getContentPane().add(wizard);
         dialog.pack();
         // The dialog is modal, so this blocks until the wizard closes. The tree is then reloaded
         // so the wizard's registry changes appear.
         dialog.show(); // wait for dialog close

         populateTree();
         tree.validate();
      }
      catch(Exception e) {
         ReportLog.print(e);
      }
   }

   /**
    * Set the enabled state of buts.
    */
   public void setEnabled() {
      // Delete works on any node, including branches. Edit needs a leaf, since only leaves are
      // replet names.
      STree.Node node = tree.getSelectedNode();

      deleteB.setEnabled(node != null);
      newB.setEnabled(true);
      editB.setEnabled(node != null && node.isLeaf());
   }

   /**
    * Get the selected replet.
    */
   public String getReplet() {
      return replet;
   }

   /**
    * Get the STree of replet browser
    */
   public STree getTree() {
      return tree;
   }

   /**
    * Set the parent window of this pane.
    */
   public void setParentWindow(Window win) {
      this.win = win;
   }

   /**
    * replet changes only when a leaf is selected. Selecting a branch, or clearing the selection,
    * keeps the previous value.
    */
   TreeSelectionListener treeListener = new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent evt) {
         if(evt.isAddedPath()) {
            STree.Node node = (STree.Node) evt.getPath().getLastPathComponent();

            if(node.isLeaf()) {
               replet = tree.getSelectedPath();
            }
         }
         
         setEnabled();
      }
   };

   /**
    * The tree is editable, so a selected node renamed in place changes its path; replet is
    * refreshed to match. Only the first changed child is checked.
    */
   TreeModelListener treeModelListener = new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent evt) {
         Object[] nodes = evt.getChildren();

         if(nodes.length > 0) {
            TreePath path = evt.getTreePath().pathByAddingChild(nodes[0]);

            if(tree.isPathSelected(path)) {
               replet = tree.getSelectedPath();
            }
         }
      }

      // Selects the first inserted node. That fires treeListener and updates replet if the node is
      // a leaf.
      public void treeNodesInserted(TreeModelEvent evt) {
         Object nodes[] = evt.getChildren();

         if(nodes.length > 0) {
            tree.setSelectionPath(evt.getTreePath().pathByAddingChild(
               nodes[0]));
         }
      }

      // Removals and structure changes need no handling here.
      public void treeNodesRemoved(TreeModelEvent evt) {
      }

      public void treeStructureChanged(TreeModelEvent evt) {         
      }
   };

   /**
    * Clearing replet makes showNewWindow open the wizard for a new entry with style 0.
    */
   ActionListener newListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         replet = null;
         showNewWindow();
      }
   };

   ActionListener editListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         replet = tree.getSelectedPath();
         showNewWindow();
      }
   };

   ActionListener removeListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         int result = JOptionPane.showConfirmDialog(
            RepletTreePanel.this, removeMsg, Catalog.getString("Remove Replet"),
            JOptionPane.YES_NO_OPTION);

         // The registry entries and the tree node are removed before the save is tried. A failed
         // save is logged and shown without restoring them.
         if(result == JOptionPane.YES_OPTION) {
            String path = tree.getSelectedPath();
            STree.Node node = tree.findNode(path, false);
            removeReplet(node);
            tree.remove(path);

            try {
               registry.save();
            }
            catch(Throwable e) {
               SreeLog.print(e);
               showMessage(e.toString());
            }
         }
      }
   };

   /**
    * Uses a null parent, so the message is not tied to this panel's window.
    */
   static void showMessage(String error) {
      JOptionPane.showMessageDialog(
         null, error, Catalog.getString("Error"),
         JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Returns true only when OK is pressed; Cancel or closing the dialog gives false.
    */
   boolean showConfirmDialog(String msg) {
      return JOptionPane.showConfirmDialog(
         this, msg, Catalog.getString("folder name"),
         JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
   }

   JButton newB = new JButton(Catalog.getString("New"));
   JButton editB = new JButton(Catalog.getString("Edit"));
   JButton deleteB = new JButton(Catalog.getString("Delete"));
   JButton cancelB = new JButton(Catalog.getString("Close"));

   STree tree = new STree();
   RepletRegistry registry = null;
   JSplitPane spliter;

   /**
    * Path of the selected leaf, or null before New. showNewWindow sets it to "" when opening the
    * wizard for a new replet.
    */
   String replet = null;
   Window win;
   SRProject2 project = null;

   /**
    * Overwritten at the start of every showNewWindow call, so the constructor's value never
    * reaches the wizard.
    */
   int style;

   static final String removeMsg = Catalog.getString(
      "Remove the selected branch or replet?");
}
