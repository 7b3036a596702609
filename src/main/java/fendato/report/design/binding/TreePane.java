package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.SourceInfo;
import fendato.util.Catalog;
import fendato.widget.STree;
import fendato.widget.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree pane presents a tree of sourceinfo. A node in the tree
 * is a source info without suffix. A leaf node is a source info with
 * suffix. Sub-class to override initTree to load different tree.
 */
abstract class TreePane extends BindingPane
{
   /**
    * Layout pane.
    */
   protected void layoutPane() {
      setLayout(new BorderLayout());

      // layoutPane must run before populate, because populate scrolls treescr.
      treescr = new JScrollPane(qtree);
      treescr.setPreferredSize(new Dimension(200, 100));
      add(treescr, BorderLayout.CENTER);
      add(getCommandPane(), BorderLayout.EAST);

      qtree.setMultiSelect(false);
      // Only leaves can be selected, so a selection normally carries both a prefix and a source.
      qtree.setSelectLeafOnly(true);

      setEnabled();
   }

   /**
    * Set context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Reset ui with new info. Do nothing in this class.
    */
   public void validate(ColumnInfo cinfo) {
   }

   /**
    * Return selected column info.
    */
   public ColumnInfo getColumnInfo() {
      // The selection is synced into info before the column info is built.
      update();
      return info.getColumnInfo(context);
   }

   /**
    * Display existing column info.
    */
   public void populate() {
      String node = null;

      // The literal string "null" and an empty prefix both count as no prefix.
      if(info.getPrefix() != null && !info.getPrefix().equals("null") &&
         !info.getPrefix().equals("")) {
         node = info.getPrefix() + "/" + info.getSource();
      }
      else {
         // With no prefix, the first node whose label equals the source is selected, searching
         // depth first.
         node = setSelectedNode(info.getSource());
      }

      if(node != null) {
         qtree.setSelected(node, true);
      }

      TreePath path = qtree.getSelectionPath();

      if(path != null) {
         Rectangle rect = qtree.getPathBounds(path);
         treescr.getViewport().scrollRectToVisible(rect);
      }
   }

   /**
    * Update column info from ui.
    */
   public boolean update() {
      // A missing SourceInfo is created here, so getSourceInfo never returns null after this runs.
      if(info == null) {
         info = new SourceInfo();
      }

      info.setPrefix(getPrefix());
      info.setSource(getSuffix());

      return true;
   }

   /**
    * Get selected path in the tree.
    * If none node is selected, null is returned.
    */
   public String getSelectedPath() {
      return qtree.getSelectedPath();
   }

   /**
    * Initialize the tree.
    */
   public void init() {
      // The stored listener is detached while the tree is rebuilt by initTree and reattached
      // afterwards.
      resetTree();
      initTree();
      addListener();
   }

   /**
    * Sub-class to override this method to init tree.
    */
   protected abstract void initTree();

   /**
    * Set sub-query as inherited or not.
    */
   public void setInherited(boolean inh) {
   }

   /**
    * Clear selection.
    */
   public void clearSelection() {
      qtree.clearSelection();
   }

   /**
    * Set the source info to display info from.
    * @param info an <tt>SourceInfo</tt> object to be displayed.
    */
   public void setSourceInfo(SourceInfo info) {
      this.info = info;
      populate();
   }

   /**
    * Get the selected source info.
    * @return the <tt>SourceInfo</tt> object this component represents.
    */
   public SourceInfo getSourceInfo() {
      update();
      return info;
   }

   public void addItemListener(ItemListener lis) {
      // Only the latest listener is remembered, so only that one is detached and reattached by
      // init.
      listener = lis;
      qtree.addItemListener(lis);
   }

   protected void addListener() {
      if(listener != null) {
         qtree.addItemListener(listener);
      }
   }

   protected String getPrefix() {
      String selected = getSelectedPath();
      String prefix = null;

      if(selected != null) {
         // For "a/b/c" the prefix is "a". With no '/', or a '/' at index 0, the whole path is the
         // prefix.
         int index = selected.indexOf('/');

         if(index > 0) {
            prefix = selected.substring(0, index);
         }
         else {
            prefix = selected;
         }
      }

      return prefix;
   }

   protected String getSuffix() {
      String selected = getSelectedPath();
      String suffix = null;

      if(selected != null) {
         // For "a/b/c" the suffix is "b/c". It stays null when there is no '/' after the first
         // character.
         int index = selected.indexOf('/');

         if(index > 0) {
            suffix = selected.substring(index + 1);
         }
      }

      return suffix;
   }

   protected JPanel getCommandPane() {
      JPanel cpane = new JPanel();
      cpane.setLayout(new VFlowLayout(8, 10, 10));
      // The blank label pads the button column to a fixed width.
      cpane.add(new JLabel("                   "));
      cpane.add(clearB);

      clearB.addActionListener(clearListener);

      clearB.setToolTipText(Catalog.getString("Clear Query"));

      return cpane;
   }

   private void resetTree() {
      if(listener != null) {
         qtree.removeItemListener(listener);
      }

      qtree.setSeparator('/');
      qtree.removeAll();
   }

   private String setSelectedNode(String str) {
      TreeModel model = qtree.getModel();
      STree.Node node = findNode(model, model.getRoot(), str);
      return (node != null) ? node.getPath() : null;
   }

   private STree.Node findNode(TreeModel model, Object parent, String str) {
      // The root itself is never compared; only its descendants are. Returns null when no label
      // matches exactly.
      for(int i = 0; i < model.getChildCount(parent); i++) {
         STree.Node chnode = (STree.Node) model.getChild(parent, i);

         if(chnode.getLabel().equals(str)) {
            return chnode;
         }
         else {
            chnode = findNode(model, chnode, str);

            if(chnode != null) {
               return chnode;
            }
         }
      }

      return null;
   }

    /**
    * Set enabled for all components.
    */
   private void setEnabled() {
      String str = getSelectedPath();
      // Clear is usable only while something is selected.
      clearB.setEnabled(str != null);
   }

   ItemListener selListener = new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
         setEnabled();
      }
   };

   ActionListener clearListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         clearSelection();
         setEnabled();
      }
   };

   private ItemListener listener;
   JScrollPane treescr;
   STree qtree = new STree();
   SourceInfo info;
   JButton clearB = new JButton(Catalog.getString("Clear"));
}
