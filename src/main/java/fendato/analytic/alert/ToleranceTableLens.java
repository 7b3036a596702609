package fendato.analytic.alert;

import fendato.util.Catalog;

/**
 * ToleranceTableLens is the base class for a table lens that contains
 * additional columns for target tolerance information.
 */
public abstract class ToleranceTableLens extends TrendTableLens {
   /**
    * Constructor.
    */
   public ToleranceTableLens(TrendTableLens table) {
      // The base table is kept so the first columns and the target and change values can be read
      // from it directly.
      super(table, 0, 1, table.getRowOffset());
      this.base = table;
   }

   /**
    * Gets the column count.
    *
    * @return the column count.
    */
   public int getColCount() {
      // The layout is fixed. Columns 0 to 2 come from the base table. Column 3 shows the base
      // header and then the status. Columns 4 and 5 hold the upper and lower bounds.
      return 6;
   }

   /**
    * Gets the header column count.
    *
    * @return the header column count.
    */
   public int getHeaderColCount() {
      return 0;
   }

   /**
    * Gets the footer row count.
    *
    * @return the footer row count.
    */
   public int getTrailerRowCount() {
      return 0;
   }

   /**
    * Gets the footer column count.
    *
    * @return the footer column count.
    */
   public int getTrailerColCount() {
      return 0;
   }

   /**
    * Get the class of a column.
    * @param col the specified column index (0-based).
    * @return the column class.
    */
   public Class getColType(int col)
   {
      Class type = null;

      // Bound columns 4 and 5 are always typed Double, whatever the base table uses.
      if(col < 4) {
         type = base.getColType(col);
      }
      else {
         type = Double.class;
      }

      return type;
   }

   /**
    * Gets the target value for the specified row.
    *
    * @param row the specified row.
    *
    * @return the target value for the specified row.
    */
   public double getTargetValue(int row) {
      return base.getTargetValue(row);
   }

   /**
    * Gets the actual value change for the specified row.
    *
    * @param row the specified row.
    *
    * @return the actual value change for the specified row.
    */
   public double getValueChange(int row) {
      return base.getValueChange(row);
   }

   /**
    * Gets the upper bounds for the specified row.
    *
    * @param row the specified row.
    *
    * @return the upper bounds for the specified row.
    */
   public abstract double getUpperBounds(int row);

   /**
    * Gets the lower bounds for the specified row.
    *
    * @param row the specified row.
    *
    * @return the lower bounds for the specified row.
    */
   public abstract double getLowerBounds(int row);

   /**
    * Gets the status for the specified row.
    *
    * @param row the specified row.
    *
    * @return the status for the specified row.
    */
   public abstract int getStatus(int row);

   /**
    * Gets the object at the specified cell.
    *
    * @param r the desired row index.
    * @param c the desired column index.
    */
   public Object getObject(int r, int c) {
      Object obj = null;

      // Base cells are used for columns 0 to 2 on every row, and for column 3 only in header rows.
      if((c < 3) || (c == 3 && r < getHeaderRowCount())) {
         obj = base.getObject(r, c);
      }
      else {
         if(r < getHeaderRowCount()) {
            if(c == 4) {
               // Header labels for the added columns are localized through the catalog.
               obj = Catalog.getCatalog().getString("Upper Bounds");
            }
            else if(c == 5) {
               obj = Catalog.getCatalog().getString("Lower Bounds");
            }
         }
         else {
            if(c == 3) {
               obj = new Integer(this.getStatus(r));
            }
            else if(c == 4) {
               double value = this.getUpperBounds(r);

               // A NaN bound leaves the cell null, so an unset bound shows as empty.
               if(!Double.isNaN(value)) {
                  obj = new Double(value);
               }
            }
            else if(c == 5) {
               double value = this.getLowerBounds(r);

               if(!Double.isNaN(value)) {
                  obj = new Double(value);
               }
            }
         }
      }

      return obj;
   }

   // private data members
   private TrendTableLens base = null;
}
