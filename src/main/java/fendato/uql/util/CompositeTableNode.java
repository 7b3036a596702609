package fendato.uql.util;

import fendato.uql.XMetaInfo;
import fendato.uql.XTableNode;
import java.util.Vector;

/**
 * CompositeTableNode joins the rows of tables produced one after another,
 * such as the selections of a document read in parts. The rows are copied,
 * so each table can be closed once added. A reader may iterate while rows are
 * still added on another thread; next() waits until a row is added or the
 * table is complete.
 */
public class CompositeTableNode extends XTableNode {
   /**
    * Create a table with the columns and rows of a first table.
    * @param maxrows the maximum number of rows kept, 0 for no limit.
    */
   public CompositeTableNode(XTableNode table, int maxrows) {
      this.maxrows = maxrows;
      int ncol = table.getColCount();
      names = new String[ncol];
      types = new Class[ncol];
      metas = new XMetaInfo[ncol];

      for(int i = 0; i < ncol; i++) {
         names[i] = table.getName(i);
         types[i] = table.getType(i);
         metas[i] = table.getXMetaInfo(i);
      }

      setName(table.getName());
      addTable(table);
   }

   /**
    * Add the rows of a table with the same columns, up to the row limit.
    */
   public synchronized void addTable(XTableNode table) {
      // the column types are those of the first table that has rows
      if(rows.isEmpty()) {
         for(int i = 0; i < types.length && i < table.getColCount(); i++) {
            types[i] = table.getType(i);
         }
      }

      while(!isFull() && table.next()) {
         Object[] row = new Object[names.length];

         for(int i = 0; i < row.length && i < table.getColCount(); i++) {
            row[i] = table.getObject(i);
         }

         rows.addElement(row);
      }

      notifyAll();
   }

   /**
    * Check if the row limit is reached.
    */
   public synchronized boolean isFull() {
      return maxrows > 0 && rows.size() >= maxrows;
   }

   /**
    * Get the row limit, 0 for none.
    */
   public int getMaxRows() {
      return maxrows;
   }

   /**
    * Mark the table complete: no more rows are added.
    */
   public synchronized void complete() {
      completed = true;
      notifyAll();
   }

   @Override
   public synchronized boolean next() {
      while(idx + 1 >= rows.size() && !completed) {
         try {
            wait(500);
         }
         catch(InterruptedException ex) {
            return false;
         }
      }

      return ++idx < rows.size();
   }

   @Override
   public int getColCount() {
      return names.length;
   }

   @Override
   public String getName(int col) {
      return names[col];
   }

   @Override
   public synchronized Class getType(int col) {
      return types[col];
   }

   @Override
   public synchronized Object getObject(int col) {
      return ((Object[]) rows.elementAt(idx))[col];
   }

   @Override
   public XMetaInfo getXMetaInfo(int col) {
      return metas[col];
   }

   @Override
   public synchronized boolean rewind() {
      idx = -1;
      return true;
   }

   @Override
   public boolean isRewindable() {
      return true;
   }

   private String[] names;
   private Class[] types;
   private XMetaInfo[] metas;
   private Vector rows = new Vector();
   private int maxrows;
   private int idx = -1;
   private boolean completed = false;
}
