package fendato.uql.util.gui;

import fendato.uql.XNode;

import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree that shows an XNode and its children. Each row is an XNode,
 * shown by its name; the selected rows are read back as XNodes.
 */
public class XNodeTree extends JTree {
   /**
    * Create a tree with no root.
    */
   public XNodeTree() {
      super(new XNodeTreeModel());
      setCellRenderer(renderer);
      setShowsRootHandles(true);
   }

   /**
    * Show a node and its children.
    * @param root the root node, null for an empty tree.
    */
   public void setRoot(XNode root) {
      setModel(new XNodeTreeModel(root));
   }

   /**
    * Get the node shown at the root.
    */
   public XNode getRoot() {
      return (XNode) getModel().getRoot();
   }

   /**
    * Set the icon of an expanded node with children.
    * @param res the resource path of the image.
    */
   public void setOpenIcon(String res) {
      renderer.setOpenIcon(getIcon(res));
   }

   /**
    * Set the icon of a collapsed node with children.
    * @param res the resource path of the image.
    */
   public void setClosedIcon(String res) {
      renderer.setClosedIcon(getIcon(res));
   }

   /**
    * Set the icon of a node without children.
    * @param res the resource path of the image.
    */
   public void setLeafIcon(String res) {
      renderer.setLeafIcon(getIcon(res));
   }

   /**
    * Expand every node of the tree.
    */
   public void expandAll() {
      // rows below an expanded row are added as it expands, so the row
      // count is read again on each pass
      for(int i = 0; i < getRowCount(); i++) {
         expandRow(i);
      }
   }

   /**
    * Get the first selected node, or null if nothing is selected.
    */
   public XNode getSelectedNode() {
      TreePath path = getSelectionPath();

      return path == null ? null : (XNode) path.getLastPathComponent();
   }

   /**
    * Get the selected nodes, in the order of their rows.
    */
   public XNode[] getSelectedNodes() {
      int[] rows = getSelectionRows();

      if(rows == null) {
         return new XNode[0];
      }

      rows = rows.clone();
      java.util.Arrays.sort(rows);
      XNode[] nodes = new XNode[rows.length];

      for(int i = 0; i < rows.length; i++) {
         nodes[i] = (XNode) getPathForRow(rows[i]).getLastPathComponent();
      }

      return nodes;
   }

   /**
    * Get the path of tree nodes from the root to a node.
    */
   public TreePath getTreePath(XNode node) {
      Vector list = new Vector();

      for(XNode n = node; n != null; n = n.getParent()) {
         list.insertElementAt(n, 0);

         if(n == getRoot()) {
            break;
         }
      }

      return new TreePath(list.toArray());
   }

   /**
    * A missing image gives no icon, so the look and feel's icon is shown.
    */
   private static ImageIcon getIcon(String res) {
      URL url = XNodeTree.class.getResource(res);

      return url == null ? null : new ImageIcon(url);
   }

   /**
    * The tree model of an XNode: the children of a row are the children of
    * its node. The tree does not change once shown, so no listener is told.
    */
   private static class XNodeTreeModel implements TreeModel {
      public XNodeTreeModel() {
         this(null);
      }

      public XNodeTreeModel(XNode root) {
         this.root = root;
      }

      public Object getRoot() {
         return root;
      }

      public Object getChild(Object parent, int index) {
         return ((XNode) parent).getChild(index);
      }

      public int getChildCount(Object parent) {
         return ((XNode) parent).getChildCount();
      }

      public boolean isLeaf(Object node) {
         return ((XNode) node).getChildCount() == 0;
      }

      public void valueForPathChanged(TreePath path, Object newValue) {
      }

      public int getIndexOfChild(Object parent, Object child) {
         return ((XNode) parent).getChildIndex((XNode) child);
      }

      public void addTreeModelListener(TreeModelListener l) {
      }

      public void removeTreeModelListener(TreeModelListener l) {
      }

      private XNode root;
   }

   private DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
}
