package fendato.report.design;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model of repository objects (reports, viewsheets) that also gives
 * each node's label, description, icon, full path and link type, and finds
 * the tree path of an object by its path.
 */
public interface TreeModel2 extends TreeModel {
   /**
    * Get the resource path of the icon of a node, null for the default.
    */
   public String getIconPath(Object node);

   /**
    * Get the description of a node, null if none.
    */
   public String getDescription(Object node);

   /**
    * Get the name shown for a node.
    */
   public String getLabel(Object node);

   /**
    * Get the fully qualified path of the object of a node.
    */
   public String getPath(Object node);

   /**
    * Get the link type of the object of a node, -1 for a folder.
    */
   public int getLinkType(Object node);

   /**
    * Get the tree path of an object.
    * @param name the fully qualified path of the object.
    * @param linkType the link type of the object.
    */
   public TreePath getTreePath(String name, int linkType);
}
