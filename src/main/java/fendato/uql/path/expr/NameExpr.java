package fendato.uql.path.expr;

import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.util.Tool;

/**
 * A reference to the value of a child of the node, by its relative path
 * ("address.city"), or to an attribute of the node ("@id"). "this" is the
 * node itself.
 */
public class NameExpr extends Expr {
   /**
    * Create a reference to a child or attribute.
    */
   public NameExpr(String name) {
      this.name = name;
   }

   /**
    * Get the name referred to.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the value of the child or attribute, or null if there is none.
    */
   @Override
   public Object execute(XNode node, VariableTable vars) {
      if(name.equals("this")) {
         return node.getValue();
      }
      else if(name.startsWith("@")) {
         return node.getAttribute(name.substring(1));
      }

      String[] names = Tool.splitWithQuote(name, ".", '\\');
      XNode child = node;

      for(int i = 0; i < names.length && child != null; i++) {
         child = child.getChild(names[i]);
      }

      return child == null ? null : child.getValue();
   }

   /**
    * Get the name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
}
