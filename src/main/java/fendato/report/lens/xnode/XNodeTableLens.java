package fendato.report.lens.xnode;

import fendato.report.lens.AbstractTableLens;
import fendato.uql.XNode;
import fendato.uql.XTableNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;

import java.util.Vector;

/**
 * A table of a query result node. A table node gives a header row of its
 * column names and its rows, read as they are asked for; a type node (the
 * output type of a query) gives the header row of its columns; another
 * node gives a row for each child, with a column for each child of the
 * first row, and a node without children one cell of its value.
 */
public class XNodeTableLens extends AbstractTableLens {
   /**
    * Create a table of a node.
    */
   public XNodeTableLens(XNode node) {
      this.node = node;

      if(node instanceof XTableNode) {
         XTableNode tnode = (XTableNode) node;
         ncol = tnode.getColCount();
         names = new String[ncol];
         types = new Class[ncol];

         for(int i = 0; i < ncol; i++) {
            names[i] = tnode.getName(i);
            types[i] = tnode.getType(i);
         }
      }
      else if(node instanceof XTypeNode || node != null && node.getChildCount() > 0 &&
              node.getChild(0).getChildCount() > 0)
      {
         XNode first = node instanceof XTypeNode ? node : node.getChild(0);
         ncol = first.getChildCount();
         names = new String[ncol];
         types = new Class[ncol];

         for(int i = 0; i < ncol; i++) {
            XNode col = first.getChild(i);
            names[i] = col.getName();
            types[i] = col instanceof XTypeNode ?
               XSchema.getTypeClass(((XTypeNode) col).getType()) : Object.class;
         }

         if(!(node instanceof XTypeNode)) {
            for(int r = 0; r < node.getChildCount(); r++) {
               XNode rnode = node.getChild(r);
               Object[] row = new Object[ncol];

               for(int i = 0; i < ncol; i++) {
                  XNode cell = rnode.getChild(names[i]);
                  row[i] = cell == null ? null : cell.getValue();
               }

               rows.addElement(row);
            }
         }

         complete = true;
      }
      else {
         ncol = 1;
         names = new String[] {node == null ? null : node.getName()};
         types = new Class[] {Object.class};
         rows.addElement(new Object[] {node == null ? null : node.getValue()});
         complete = true;
      }
   }

   /**
    * Get the node of the table.
    */
   public XNode getNode() {
      return node;
   }

   /**
    * Check if a row exists, reading rows of a table node up to it.
    */
   @Override
   public synchronized boolean moreRows(int row) {
      while(!complete && rows.size() < row) {
         XTableNode tnode = (XTableNode) node;

         if(!tnode.next()) {
            complete = true;
            break;
         }

         Object[] vals = new Object[ncol];

         for(int i = 0; i < ncol; i++) {
            vals[i] = tnode.getObject(i);
         }

         rows.addElement(vals);
      }

      return row <= rows.size();
   }

   @Override
   public int getRowCount() {
      moreRows(Integer.MAX_VALUE);
      return rows.size() + 1;
   }

   @Override
   public int getColCount() {
      return ncol;
   }

   @Override
   public int getHeaderRowCount() {
      return 1;
   }

   @Override
   public Class getColType(int col) {
      return types[col] == null ? Object.class : types[col];
   }

   @Override
   public String getColumnIdentifier(int col) {
      return names[col];
   }

   @Override
   public Object getObject(int r, int c) {
      if(r == 0) {
         return names[c];
      }

      return moreRows(r) ? ((Object[]) rows.elementAt(r - 1))[c] : null;
   }

   @Override
   public void setObject(int r, int c, Object val) {
      if(r == 0) {
         names[c] = val == null ? null : val.toString();
      }
      else if(moreRows(r)) {
         ((Object[]) rows.elementAt(r - 1))[c] = val;
      }
   }

   @Override
   public void dispose() {
      if(node instanceof XTableNode) {
         ((XTableNode) node).close();
      }
   }

   private XNode node;
   private int ncol;
   private String[] names;
   private Class[] types;
   private Vector rows = new Vector();
   private boolean complete;
}
