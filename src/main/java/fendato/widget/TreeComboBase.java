package fendato.widget;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A TreeComboBase provides a combo box with a drop down tree.
 *
 */
public class TreeComboBase extends ComboBase {
   /**
    * Constructor.
    */
   public TreeComboBase() {
      super(10);
   }

   /**
    * Constructor.
    */
   public TreeComboBase(int cols) {
      super(cols);
   }

   /**
    * Constructor.
    */
   public TreeComboBase(String text) {
      super(text);
   }

   /**
    * Constructor.
    */
   public TreeComboBase(String text, int cols) {
      super(text, cols);
   }

   /**
    * Set the tree model.
    */
   public void setTreeModel(TreeModel model) {
      tree.setModel(model);
   }

   /**
    * Get the tree model.
    */
   public TreeModel getTreeModel() {
      return tree.getModel();
   }

   /**
    * Set multiple selection mode.
    * @param mult true for multiple selection.
    */
   public void setMultiSelect(boolean mult) {
      tree.getSelectionModel().setSelectionMode(mult ?
         TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION :
         TreeSelectionModel.SINGLE_TREE_SELECTION);
   }

   /**
    * Check if the in multiple selection mode.
    */
   public boolean isMultiSelect() {
      // Any mode other than single selection, including contiguous selection, counts as multiple
      // selection.
      return tree.getSelectionModel().getSelectionMode() !=
         TreeSelectionModel.SINGLE_TREE_SELECTION;
   }

   /**
    * Get the associated tree.
    */
   public JTree getTree() {
      // The tree is created lazily, once; later calls return the same instance.
      if(tree == null) {
         tree = new JTree();
      }

      return tree;
   }

   /**
    * Get the selected object.
    */
   public Object getSelectedObject() {
      // Null when nothing is selected; with several paths selected, only the first path's node is
      // returned.
      TreePath path = tree.getSelectionPath();
      return path == null ? null : path.getLastPathComponent();
   }

   /**
    * Clear the selection.
    */
   public void clearSelection() {
      // Clears the shown text as well as the tree selection.
      setText("");
      tree.clearSelection();
   }

   /**
    * Remove all the components.
    */
   public void removeAll() {
      setText("");
      tree.removeAll();
   }

   /**
    * Initialize the contents.
    */
   protected void init() {
      super.init();

      // Ensures the tree exists, since the lines below and the other methods read the field
      // directly.
      getTree();
      tree.setShowsRootHandles(true);
      // The root stays hidden; root handles let its children still expand and collapse.
      tree.setRootVisible(false);
      tree.getSelectionModel().setSelectionMode(
         TreeSelectionModel.SINGLE_TREE_SELECTION);
   }

   /**
    * Create the pop up window.
    */
   protected JPanel createMenu() {
      return new TreeWin();
   }

   /**
    * The small window to show when the button is pressed.
    */
   private class TreeWin extends JPanel {
      public TreeWin() {
         setLayout(new BorderLayout());
         // The size is read once, when the popup is built. A combo 150 wide gets a 200 wide pane,
         // and one 300 wide gets 300.
         Dimension size = TreeComboBase.this.getSize();

         JScrollPane pane = new JScrollPane(tree);
         // at least 200 wide (or as wide as the combo) and 200 high
         pane.setPreferredSize(new Dimension(Math.max(200, size.width), 200));
         add(pane, BorderLayout.CENTER);
      }
   }

   private JTree tree;
}
