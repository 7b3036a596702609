/*
 * Flattens an XNode into one record of labelled fields for a form lens. A table node gives its
 * column names as labels and its first row as values. Any other node, unwrapped to its first child
 * when it is a sequence node with children, gives one field per child, named and valued from that
 * child, and then loses its children. setNode builds a new Form each time, so each call replaces
 * all earlier fields.
 */
package fendato.report.lens.xnode;

import fendato.report.lens.AbstractFormLens;
import fendato.report.lens.AttributeFormLens;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;

/**
 * XNode form lens parse the XNode into one row of data.
 */
public class XNodeFormLens extends AttributeFormLens {
   /**
    * Create a formlens to hold a treenode.
    */
   public XNodeFormLens(XNode node) {
      super();

      setNode(node);
   }

   public void setNode(XNode node) {
      setForm(new Form(node));
   }

   class Form extends AbstractFormLens {
      public Form(XNode node) {
         if(node instanceof XTableNode) {
            XTableNode tnode = (XTableNode) node;
            int col = tnode.getColCount();
            labels = new String[col];
            values = new Object[col];

            for(int i = 0; i < labels.length; i++) {
               labels[i] = tnode.getName(i);
            }

            // next is called once, so only the first row is read; with no rows the labels are
            // still set and every value stays null.
            if(tnode.next()) {
               for(int i = 0; i < col; i++) {
                  values[i] = tnode.getObject(i);
               }
            }
         }
         else {
            // A sequence node is replaced by its first child, so only the first item of a sequence
            // becomes the record.
            if(node instanceof XSequenceNode && node.getChildCount() > 0) {
               node = node.getChild(0);
            }

            if(node != null) {
               labels = new String[node.getChildCount()];
               values = new Object[node.getChildCount()];

               for(int i = 0; i < node.getChildCount(); i++) {
                  XNode child = node.getChild(i);
                  labels[i] = child.getName();
                  values[i] = child.getValue();
               }

               if(node != null) {
                  // The children are removed only after their names and values were copied, which
                  // strips the node that was passed in, or the sequence's first child.
                  node.removeAllChildren();
               }
            }
         }
      }

      public int getFieldCount() {
         return labels.length;
      }

      public Object getField(int i) {
         return values[i];
      }

      public Object getLabel(int i) {
         return labels[i];
      }

      /**
       * Empty arrays make a null node give a form with zero fields instead of failing in
       * getFieldCount.
       */
      String[] labels = new String[0];
      Object[] values = new Object[0];
   }
}
