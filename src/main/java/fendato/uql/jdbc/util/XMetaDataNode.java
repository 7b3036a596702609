package fendato.uql.jdbc.util;

import fendato.uql.XNode;
import fendato.util.Tool;

/**
 * JDBC meta data xml node.
 *
 */
public class XMetaDataNode extends XNode {
   public XMetaDataNode() {
      super();
   }

   public XMetaDataNode(String name) {
      super(name);
   }

   /**
    * Fetch a descendant node by its name.
    * @param name the name of the node. If <tt>null</tt>, this node is
    * returned. Otherwise it must be the child.
    * @return target node or null if not exists.
    */
   @Override
   public XNode getNode(String name) {
      // self?
      if(name == null || name.length() == 0) {
         return this;
      }

      // an unnamed node can't match any path
      if(getName() == null) {
         return null;
      }

      int len = getName().length();
      // The dot search starts after this node's name, or after "this". So a name with dots is not
      // split. For example, with name "db.tbl" and path "db.tbl.col", idx is 6, pnode is "db.tbl"
      // and the rest is "col".
      int idx = name.indexOf('.',
                             name.startsWith("this") ? "this".length() : len);
      String pnode = (idx >= 0) ? name.substring(0, idx) : name;
      XNode node = this;

      if(node == null) {
         return null;
      }

      if(node.getName().equals(pnode) || pnode.equals("this")) {
         if(idx < 0) {
            return node;
         }

         name = name.substring(idx + 1);

         // skip the 'this' prefix, e.g. this.this.table -> table
         while(name.startsWith("this") &&
            (name.length() == "this".length() ||
            name.charAt("this".length()) == '.'))
         {
            // Math.min lets a bare "this" with no dot become empty. That empty path then returns
            // this node.
            name = name.substring(
               Math.min(name.length(), "this.".length()));
         }

         if(name.length() == 0) {
            return node;
         }

         // The first child in order that resolves the rest of the path wins.
         for(int i = 0; i < node.getChildCount(); i++) {
            XNode node2 = node.getChild(i).getNode(name);

            if(node2 != null) {
               return node2;
            }
         }
      }

      return null;
   }

   /**
    * Check if two object is equal.
    */
   @Override
   public boolean equals(Object node) {
      if(!super.equals(node)) {
         return false;
      }

      XNode tnode = (XNode) node;

      // Besides the base comparison, the name and the type, catalog and schema attributes must
      // match. Other attributes are not compared here.
      if(!Tool.equals(getName(), tnode.getName())) {
         return false;
      }

      if(!Tool.equals(getAttribute("type"), tnode.getAttribute("type"))) {
         return false;
      }

      if(!Tool.equals(
         getAttribute("catalog"), tnode.getAttribute("catalog")))
      {
         return false;
      }

      if(!Tool.equals(
         getAttribute("schema"), tnode.getAttribute("schema")))
      {
         return false;
      }

      return true;
   }

   /**
    * Hash code method.
    */
   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
