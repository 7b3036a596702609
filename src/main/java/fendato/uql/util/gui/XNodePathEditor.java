package fendato.uql.util.gui;

import fendato.uql.XNode;
import fendato.uql.path.PathNode;
import fendato.uql.path.XNodePath;
import fendato.util.Tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

/**
 * An editor of a node path: the tree of a schema is shown and the node
 * picked in it gives the path, the names of the nodes from the root down
 * to it. Controls added to the editor are shown below the tree.
 */
public class XNodePathEditor extends JPanel {
   /**
    * Create an editor with an empty tree.
    */
   public XNodePathEditor() {
      setLayout(new BorderLayout(2, 2));
      tree.setRootVisible(true);
      add(new JScrollPane(tree), BorderLayout.CENTER);
      controls.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
      add(controls, BorderLayout.SOUTH);
   }

   /**
    * Add a control to the editor, below the tree.
    */
   public void addControl(JComponent comp) {
      controls.add(comp);
   }

   /**
    * Show a schema tree and select the node a path names.
    * @param root the root of the schema.
    * @param path the path of the selected node, null for none.
    */
   public void setTree(XNode root, XNodePath path) {
      this.path = path;
      tree.setRoot(root);
      tree.expandAll();
      tree.clearSelection();
      XNode node = findNode(root, path);

      if(node != null) {
         TreePath tpath = tree.getTreePath(node);
         tree.setSelectionPath(tpath);
         tree.scrollPathToVisible(tpath);
      }
   }

   /**
    * Get the path of the selected node, or null if no node is selected.
    * The conditions of the path given to setTree are kept on the nodes the
    * selection still passes through.
    */
   public XNodePath getNodePath() {
      TreePath tpath = tree.getSelectionPath();

      if(tpath == null) {
         return null;
      }

      XNodePath npath = new XNodePath();
      boolean keep = path != null;

      for(int i = 0; i < tpath.getPathCount(); i++) {
         String name = ((XNode) tpath.getPathComponent(i)).getName();
         // the first node that leaves the old path ends the old conditions
         keep = keep && i < path.getPathNodeCount() &&
            Tool.equals(name, path.getPathNode(i).getName());
         npath.add(keep ? (PathNode) path.getPathNode(i).clone() : new PathNode(name));
      }

      return npath;
   }

   /**
    * Find the node a path names, following the first child of each name.
    */
   private static XNode findNode(XNode root, XNodePath path) {
      if(root == null || path == null || path.getPathNodeCount() == 0 ||
         !Tool.equals(root.getName(), path.getPathNode(0).getName()))
      {
         return null;
      }

      XNode node = root;

      for(int i = 1; node != null && i < path.getPathNodeCount(); i++) {
         node = node.getChild(path.getPathNode(i).getName());
      }

      return node;
   }

   private XNodeTree tree = new XNodeTree();
   private JPanel controls = new JPanel();
   private XNodePath path;
}
