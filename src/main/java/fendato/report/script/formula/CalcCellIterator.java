package fendato.report.script.formula;

import fendato.report.internal.table.RuntimeCalcTableLens;

import java.awt.Point;

import org.mozilla.javascript.Scriptable;

/**
 * This class provides a convenience facility of looping through cells
 * of a given name in a calc table.
 */
class CalcCellIterator extends CellIterator {
   /**
    * Create an iterator.
    * @param calc the calc table.
    * @param name the name to iterate for.
    */
   public CalcCellIterator(RuntimeCalcTableLens calc, String name) {
      this.calc = calc;
      // Locations of every cell carrying this name in the calc table.
      locs = calc.getCalcCellMap().getLocations(name);

      // An unknown name gives an empty iteration, so hasNext is false at once.
      if(locs == null) {
	 locs = new Point[0];
      }
   }

   /**
    * Check if there are more values.
    */
   public boolean hasNext() {
      // The index starts before the first location. With 3 locations, indexes -1, 0 and 1 report
      // more values, and 2 ends the loop.
      return idx < locs.length - 1;
   }

   /**
    * Get the cell location of the next name.
    */
   public Point next() {
      idx++;
      return locs[idx];
   }

   /**
    * Get the value of the current name.
    */
   public Object getValue(Scriptable scope) {
      // A location holds the column in x and the row in y, while the table takes the row first.
      // This call is valid only after next.
      return calc.getObject(locs[idx].y, locs[idx].x);
   }

   /**
    * Get the scriptable scope associated with the current name.
    */
   public Scriptable getScope() {
      Point loc = locs[idx];

      // One scope is created and then moved to each current cell, so a scope returned earlier
      // follows the iterator.
      if(scope == null) {
	 scope = new CalcCellScope(calc, loc.y, loc.x);
      }
      else {
	 scope.setCell(loc.y, loc.x);
      }

      return scope;
   }

   private RuntimeCalcTableLens calc;
   private CalcCellScope scope;
   private Point[] locs;
   private int idx = -1;
}
