package fendato.uql;

/**
 * XTableNode is a query result in table form: a cursor over rows with a
 * fixed set of columns. next() moves to the next row; the row values are then
 * read with getObject().
 */
public abstract class XTableNode extends XNode {
   /**
    * Create an unnamed table node.
    */
   public XTableNode() {
      super();
   }

   /**
    * Create a table node with the name.
    */
   public XTableNode(String name) {
      super(name);
   }

   /**
    * Move to the next row. Returns false if there are no more rows.
    */
   public abstract boolean next();

   /**
    * Get the number of columns.
    */
   public abstract int getColCount();

   /**
    * Get the name of a column.
    */
   public abstract String getName(int col);

   /**
    * Get the type of a column.
    */
   public abstract Class getType(int col);

   /**
    * Get the value of a column in the current row.
    */
   public abstract Object getObject(int col);

   /**
    * Get the meta info of a column.
    */
   public abstract XMetaInfo getXMetaInfo(int col);

   /**
    * Move the cursor before the first row. Returns false if it can't.
    */
   public abstract boolean rewind();

   /**
    * Check if the table can be rewound.
    */
   public abstract boolean isRewindable();

   /**
    * Find the index of a column by name, or -1.
    */
   public int indexOfColumn(String name) {
      for(int i = 0; i < getColCount(); i++) {
         if(name.equals(getName(i))) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Release the resources of the table.
    */
   public void close() {
   }

   /**
    * Stop a running query that produces the table.
    */
   public void cancel() {
   }

   /**
    * Get the row limit that cut the table short, or 0 if it is complete.
    */
   public int getAppliedMaxRows() {
      return appliedMaxRows;
   }

   /**
    * Set the row limit that cut the table short.
    */
   public void setAppliedMaxRows(int rows) {
      this.appliedMaxRows = rows;
   }

   private int appliedMaxRows = 0;
}
