package fendato.util.script;

import java.awt.Point;
import java.util.Stack;

/**
 * FormulaContext holds, per thread, the table and the cell whose formula is
 * running. The formula functions read them to resolve relative references.
 * Formulas may nest (a formula reading another formula cell), so each is a
 * stack.
 */
public class FormulaContext {
   /**
    * Push the table of the running formula.
    */
   public static void pushTable(Object table) {
      ((Stack) tables.get()).push(table);
   }

   /**
    * Pop the table pushed by pushTable.
    */
   public static void popTable() {
      Stack stack = (Stack) tables.get();

      if(!stack.isEmpty()) {
         stack.pop();
      }
   }

   /**
    * Get the table of the running formula, or null outside a formula.
    */
   public static Object getTable() {
      Stack stack = (Stack) tables.get();
      return stack.isEmpty() ? null : stack.peek();
   }

   /**
    * Push the cell (x is the column, y the row) of the running formula.
    */
   public static void pushCellLocation(Point loc) {
      ((Stack) cells.get()).push(loc);
   }

   /**
    * Pop the cell pushed by pushCellLocation.
    */
   public static void popCellLocation() {
      Stack stack = (Stack) cells.get();

      if(!stack.isEmpty()) {
         stack.pop();
      }
   }

   /**
    * Get the cell of the running formula, or null outside a formula.
    */
   public static Point getCellLocation() {
      Stack stack = (Stack) cells.get();
      return stack.isEmpty() ? null : (Point) stack.peek();
   }

   private static ThreadLocal tables = ThreadLocal.withInitial(Stack::new);
   private static ThreadLocal cells = ThreadLocal.withInitial(Stack::new);
}
