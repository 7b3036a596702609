package fendato.widget;

import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of paths: each node is a part of a path string whose parts are
 * joined by a separator ("a/b/c"). Nodes are added, found, selected and
 * removed by their paths.
 */
public class STree extends JTree implements ItemSelectable {
   /**
    * Create an empty tree.
    */
   public STree() {
      super(new DefaultTreeModel(null));
      ((DefaultTreeModel) getModel()).setRoot(root = new Node(""));
      setRootVisible(false);
      setShowsRootHandles(true);
      setMultiSelect(false);
      setCellRenderer(new Renderer());

      addTreeSelectionListener(new TreeSelectionListener() {
         @Override
         public void valueChanged(TreeSelectionEvent evt) {
            TreePath path = evt.getNewLeadSelectionPath();

            // a folder is not taken when only leaves can be selected
            if(leafOnly && path != null && !((Node) path.getLastPathComponent()).isLeaf()) {
               removeSelectionPath(path);
               return;
            }

            String sel = getSelectedPath();
            ItemEvent ievt = new ItemEvent(STree.this, ItemEvent.ITEM_STATE_CHANGED, sel,
               sel == null ? ItemEvent.DESELECTED : ItemEvent.SELECTED);
            Vector list = (Vector) itemListeners.clone();

            for(int i = 0; i < list.size(); i++) {
               ((ItemListener) list.elementAt(i)).itemStateChanged(ievt);
            }
         }
      });
   }

   /**
    * Set the separator of the parts of a path.
    */
   public void setSeparator(char sep) {
      this.sep = sep;
   }

   /**
    * Get the separator of the parts of a path.
    */
   public char getSeparator() {
      return sep;
   }

   /**
    * Set how new nodes are ordered among their siblings: 0 as added, above 0
    * ascending and below 0 descending by label.
    */
   public void setSorting(int sorting) {
      this.sorting = sorting;
   }

   /**
    * Get how new nodes are ordered among their siblings (see setSorting).
    */
   public int getSorting() {
      return sorting;
   }

   /**
    * Set the comparator of the nodes (Node) that Node.sort orders by; null
    * orders them by label.
    */
   public void setComparator(Comparator comparator) {
      this.comparator = comparator;
   }

   /**
    * Set whether the label of the node of a path can be edited in the tree
    * (when the tree is editable).
    */
   public void setEditable(String path, boolean editable) {
      if(editable) {
         readonly.remove(path);
      }
      else {
         readonly.put(path, Boolean.TRUE);
      }
   }

   /**
    * Check if a node can be edited: the tree is editable and the node's path
    * is not made read-only.
    */
   @Override
   public boolean isPathEditable(TreePath path) {
      return super.isPathEditable(path) &&
         !readonly.containsKey(((Node) path.getLastPathComponent()).getPath());
   }

   /**
    * Get the top (hidden) node of the tree.
    */
   public Node getRoot() {
      return root;
   }

   /**
    * Open the node of a path and the nodes under it down to some levels.
    * @param levels the number of levels opened, 1 for the node itself.
    */
   public void expand(String path, int levels) {
      Node node = findNode(path, false);

      if(node != null) {
         expand(node, levels);
      }
   }

   private void expand(Node node, int levels) {
      if(levels <= 0 || node.isLeaf()) {
         return;
      }

      expandPath(new TreePath(((DefaultTreeModel) getModel()).getPathToRoot(node)));

      for(int i = 0; i < node.getChildCount(); i++) {
         expand(node.getChild(i), levels - 1);
      }
   }

   /**
    * Set whether more than one node can be selected.
    */
   public void setMultiSelect(boolean mult) {
      getSelectionModel().setSelectionMode(mult ?
         TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION :
         TreeSelectionModel.SINGLE_TREE_SELECTION);
   }

   /**
    * Set whether only leaves can be selected.
    */
   public void setSelectLeafOnly(boolean leafOnly) {
      this.leafOnly = leafOnly;
   }

   /**
    * Set the icon of the nodes at a level (1 for the top nodes).
    */
   public void setIcon(Icon icon, int level) {
      icons.put(Integer.valueOf(level), icon);
   }

   /**
    * Set the icon of the node of a path, shown instead of its level's.
    */
   public void setIcon(String path, Icon icon) {
      picons.put(path, icon);
   }

   /**
    * Add a path, with the nodes of its parts that are not in the tree yet.
    * @return the node of the path.
    */
   public Node add(String path) {
      return findNode(path, true);
   }

   /**
    * Remove the node of a path, with the nodes under it.
    */
   public void remove(String path) {
      Node node = findNode(path, false);

      if(node != null && node != root) {
         ((DefaultTreeModel) getModel()).removeNodeFromParent(node);
      }
   }

   /**
    * Remove all nodes.
    */
   @Override
   public void removeAll() {
      root = new Node("");
      ((DefaultTreeModel) getModel()).setRoot(root);
   }

   /**
    * Find the node of a path.
    * @param path the path.
    * @param create true to add the nodes missing on the path.
    * @return the node, null if it is not in the tree and not created.
    */
   public Node findNode(String path, boolean create) {
      Node node = root;
      int start = 0;

      while(path != null && start <= path.length()) {
         int end = path.indexOf(sep, start);
         String label = path.substring(start, end < 0 ? path.length() : end);
         Node child = node.getChild(label);

         if(child == null) {
            if(!create) {
               return null;
            }

            child = new Node(label);
            ((DefaultTreeModel) getModel()).insertNodeInto(child, node,
                                                           node.getInsertIndex(label));

            // the hidden root was a leaf until now: open it so its nodes show
            if(node == root) {
               expandPath(new TreePath(root));
            }
         }

         node = child;

         if(end < 0) {
            break;
         }

         start = end + 1;
      }

      return node;
   }

   /**
    * Select or unselect the node of a path, opening its parents.
    */
   public void setSelected(String path, boolean sel) {
      Node node = findNode(path, false);

      if(node == null) {
         return;
      }

      TreePath tpath = new TreePath(((DefaultTreeModel) getModel()).getPathToRoot(node));

      if(sel) {
         makeVisible(tpath);
         addSelectionPath(tpath);
      }
      else {
         removeSelectionPath(tpath);
      }
   }

   /**
    * Get the node selected, null if none.
    */
   public Node getSelectedNode() {
      TreePath path = getSelectionPath();

      return path == null ? null : (Node) path.getLastPathComponent();
   }

   /**
    * Get the path of the node selected, null if none.
    */
   public String getSelectedPath() {
      Node node = getSelectedNode();

      return node == null ? null : node.getPath();
   }

   /**
    * Add a listener to the selection: the item of its events is the path
    * selected.
    */
   @Override
   public void addItemListener(ItemListener l) {
      itemListeners.addElement(l);
   }

   /**
    * Remove an item listener.
    */
   @Override
   public void removeItemListener(ItemListener l) {
      itemListeners.removeElement(l);
   }

   /**
    * Get the paths selected.
    */
   @Override
   public Object[] getSelectedObjects() {
      TreePath[] paths = getSelectionPaths();
      Object[] sel = new Object[paths == null ? 0 : paths.length];

      for(int i = 0; i < sel.length; i++) {
         sel[i] = ((Node) paths[i].getLastPathComponent()).getPath();
      }

      return sel;
   }

   /**
    * A node of the tree: one part of a path.
    */
   public class Node implements MutableTreeNode {
      /**
       * Create a node.
       * @param label the part of the path.
       */
      public Node(String label) {
         this.label = label;
      }

      /**
       * Get the part of the path of this node.
       */
      public String getLabel() {
         return label;
      }

      /**
       * Get the path of this node: the labels from the top joined by the
       * separator.
       */
      public String getPath() {
         if(parent == null || parent.parent == null) {
            return label;
         }

         return parent.getPath() + sep + label;
      }

      /**
       * Get a child node.
       */
      public Node getChild(int idx) {
         return (Node) children.elementAt(idx);
      }

      /**
       * Get the child node with a label, null if none.
       */
      public Node getChild(String label) {
         for(int i = 0; i < children.size(); i++) {
            if(getChild(i).label.equals(label)) {
               return getChild(i);
            }
         }

         return null;
      }

      /**
       * Get the data kept with this node, null if none.
       */
      public Object getUserData() {
         return data;
      }

      /**
       * Keep data with this node.
       */
      public void setUserData(Object data) {
         this.data = data;
      }

      /**
       * Order the nodes under this one, at every level, by the comparator of
       * the tree (by label if none).
       * @param sorting above 0 ascending, below 0 descending, 0 leaves them
       * as they are.
       */
      public void sort(final int sorting) {
         if(sorting == 0) {
            return;
         }

         Collections.sort(children, new Comparator() {
            public int compare(Object a, Object b) {
               int c = comparator != null ? comparator.compare(a, b) :
                  ((Node) a).label.compareTo(((Node) b).label);

               return sorting > 0 ? c : -c;
            }
         });

         for(int i = 0; i < children.size(); i++) {
            getChild(i).sort(sorting);
         }

         ((DefaultTreeModel) getModel()).nodeStructureChanged(this);
      }

      /**
       * Get the level of the node: 1 for the top nodes.
       */
      public int getLevel() {
         return parent == null ? 0 : parent.getLevel() + 1;
      }

      private int getInsertIndex(String label) {
         if(sorting == 0) {
            return children.size();
         }

         int idx = 0;

         while(idx < children.size() &&
               getChild(idx).label.compareTo(label) * sorting <= 0)
         {
            idx++;
         }

         return idx;
      }

      @Override
      public void insert(MutableTreeNode child, int index) {
         child.removeFromParent();
         children.insertElementAt(child, index);
         child.setParent(this);
      }

      @Override
      public void remove(int index) {
         getChild(index).setParent(null);
         children.removeElementAt(index);
      }

      @Override
      public void remove(MutableTreeNode node) {
         remove(getIndex(node));
      }

      @Override
      public void setUserObject(Object object) {
         label = object == null ? "" : object.toString();
      }

      @Override
      public void removeFromParent() {
         if(parent != null) {
            parent.remove(this);
         }
      }

      @Override
      public void setParent(MutableTreeNode newParent) {
         parent = (Node) newParent;
      }

      @Override
      public TreeNode getChildAt(int childIndex) {
         return getChild(childIndex);
      }

      @Override
      public int getChildCount() {
         return children.size();
      }

      @Override
      public TreeNode getParent() {
         return parent;
      }

      @Override
      public int getIndex(TreeNode node) {
         return children.indexOf(node);
      }

      @Override
      public boolean getAllowsChildren() {
         return true;
      }

      @Override
      public boolean isLeaf() {
         return children.size() == 0;
      }

      @Override
      public Enumeration children() {
         return Collections.enumeration(children);
      }

      @Override
      public String toString() {
         return label;
      }

      private String label;
      private Object data;
      private Node parent;
      private Vector children = new Vector();
   }

   /**
    * Shows the icon set for the level of a node.
    */
   private class Renderer extends DefaultTreeCellRenderer {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                    boolean expanded, boolean leaf, int row,
                                                    boolean hasFocus) {
         super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

         if(value instanceof Node) {
            Icon icon = (Icon) picons.get(((Node) value).getPath());
            icon = icon != null ? icon :
               (Icon) icons.get(Integer.valueOf(((Node) value).getLevel()));

            if(icon != null) {
               setIcon(icon);
            }
         }

         return this;
      }
   }

   private Node root;
   private char sep = '/';
   private int sorting = 0;
   private boolean leafOnly = false;
   private Hashtable icons = new Hashtable();
   private Hashtable picons = new Hashtable();
   private Vector itemListeners = new Vector();
   private Comparator comparator;
   private Hashtable readonly = new Hashtable();
}
