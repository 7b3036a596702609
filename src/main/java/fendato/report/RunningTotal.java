package fendato.report;

import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.internal.Util;
import fendato.report.lens.AttributeTableLens;

import java.io.Serializable;

/**
 * A running total is a dynamically updated subtotal or grandtotal.
 * The total is effectively computed after each data cell element.
 * That is, as the report is printed sequentially to the screen or to
 * a printer, each time a total element like 'grand total for x' is
 * encountered, it is replaced with the total up to this point.<p>
 * For example, the values:<p>
 * <pre>
 * a 10
 * b 20
 * c 30
 * </pre><p>
 * would result in the RunTotals: 10, 30, 60 for the SUM formula.<p>
 */
public class RunningTotal implements Serializable, Cloneable {
   /**
    * Reset the running total on pagebreak. It should be assigned to
    * the resetOnChange() property.
    */
   public static final String ON_PAGEBREAK = "__Reset_On_Pagebreak__";

   /**
    * Set the name of the running total.
    * @param name the specified running total name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the name of the running total.
    * @return the running total name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the dataelement associated with the running total.
    * @param dataElementId dataelement id.
    */
   public void setDataElement(String dataElementId) {
      this.elementId = dataElementId;
   }

   /**
    * Get the dataelement associated with the running total.
    * @return the dataelement assigned to this running total.
    */
   public String getDataElement() {
      return elementId;
   }

   /**
    * Assign a column to the running total.
    * @param name the column to assign.
    */
   public void setSummaryColumn(String name) {
      this.sumCol = name;
   }

   /**
    * Get the column assigned to this running total.
    */
   public String getSummaryColumn() {
      return sumCol;
   }

   /**
    * Apply a summary formula to this running total. This formula is the
    * cumulative summary formula, like CuSum, CuMax, CuAverage.
    */
   public void setSummaryFormula(Formula sum) {
      this.formula = sum;
   }

   /**
    * Get the summary formula assigned to this Running Total. It is the
    * cumulative summary formula, like CuSum, CuMax, CuAverage.
    */
   public Formula getSummaryFormula() {
      return formula;
   }

   /**
    * Get the summary formula assigned to this Running Total for the
    * specified table lens. It is the cumulative summary formula, like
    * CuSum, CuMax, CuAverage.
    * @param table the specified table lens.
    */
   public Formula getFormula(TableLens table) {
      return getSummaryFormula();
   }

   /**
    * Specify a column which must change its value in order for
    * the running total to be recomputed.
    * @param column the column that triggers running total recomputes
    * when its value changes.
    * Example: total up to the grouping change
    */
   public void setEvaluateOnChange(String column) {
      this.evalCol = column;
   }

   /**
    * Get the column which, when it changes value, will cause the
    * running total to be recomputed. Example: break on region.
    * @return the column name.
    */
   public String getEvaluateOnChange() {
      return evalCol;
   }

   /**
    * Specify a column which must change its value in order for the running
    * total to be reset. Example: group on Region will reset the
    * running total on Region grouping.
    * @param column the specified reset column.
    */
   public void setResetOnChange(String column) {
      this.resetCol = column;
   }

   /**
    * If a column is used to reset the total, the total is reset whenever
    * the value of this column is changed.
    * @return column to reset on value change.
    */
   public String getResetOnChange() {
      return resetCol;
   }

   /**
    * Get the current value of the running total.
    * @return the current value.
    */
   public Object getValue() {
      return currentValue;
   }

   /**
    * Reset the running total.
    */
   public void reset() {
      // A null table is passed, so subclasses overriding getFormula must accept null.
      Formula f = getFormula(null);

      if(f != null) {
         f.reset();
      }

      currentValue = null;
      lastValue = null;
      lastEval = lastReset = null;
      first = true;
      // Setting the indexes to -1 with first set makes init look the columns up again on the next
      // table.
      evalIdx = resetIdx = sumIdx = -1;
      lastFormula = null;
   }

   /**
    * Evaluate the running total reseting when the reset column changes.
    * @param table the table that contains the running total columns.
    * @param row the TableLens row to evaluate.
    */
   public void evaluateReset(TableLens table, int row) {
      Formula f = getFormula(table);

      if(f == null) {
         throw new RuntimeException("Formula not set in running total");
      }

      init(table);

      if(resetIdx >= 0) {
         Object v = table.getObject(row, resetIdx);

         // Resets on the first row, on a null value and on any change. Reset values East, East,
         // West reset the formula at the first and third rows.
         if(lastReset == null || v == null|| !v.equals(lastReset)) {
            f.reset();
            currentValue = f.getResult();
            // Dropping the snapshot means undoEvaluation cannot step back across a reset.
            lastFormula = null;
            lastEval = null;
         }

         lastReset = v;
      }
   }

   /**
    * Evaluate the running total.
    * @param table the table that contains the running total columns.
    * @param row the TableLens row to evaluate.
    */
   public void evaluate(TableLens table, int row) {
      Formula f = getFormula(table);

      if(f == null) {
         throw new RuntimeException("Formula not set in running total");
      }

      try {
         // This is a snapshot of the formula before this row is added, used by undoEvaluation. If
         // cloning fails there is no snapshot and undo does nothing.
         lastFormula = (Formula) f.clone();
      }
      catch(Exception ex) {
         lastFormula = null;
         ReportLog.print(ex, ReportLog.DEBUG);
      }

      // The reset check must run before the value is added, so the row that starts a new group
      // counts toward the new total. It also runs init, which the sumIdx check below depends on.
      evaluateReset(table, row);

      if(sumIdx < 0) {
         throw new RuntimeException("Summary column not found: " + sumCol);
      }

      if(evalIdx >= 0) {
         Object v = table.getObject(row, evalIdx);

         // On evaluate-on-change, a row whose eval value equals the previous one adds nothing and
         // keeps currentValue. With eval values 1, 1, 2 and SUM over 10, 20, 30, the totals read
         // 10, 10, 40. A null eval value always adds.
         if(lastEval != null && v != null && v.equals(lastEval)) {
            return;
         }

         lastEval = v;
      }

      Object obj = getObject(table, row, sumIdx);

      if(f instanceof Formula2) {
         // A Formula2 receives the summary value first, then one value per secondary column.
         // Secondary columns {3, 5} give [sum, col 3, col 5].
         int[] idxs = ((Formula2) f).getSecondaryColumns();
         Object[] params = new Object[idxs.length + 1];
         params[0] = obj;

         for(int i = 0; i < idxs.length; i++) {
            params[i + 1] = getObject(table, row, idxs[i]);
         }

         ((Formula2) f).addValue(params);
      }
      else {
         f.addValue(obj);
      }

      currentValue = f != null ? f.getResult() : null;
   }

   /**
    * Redo an evaluation.
    */
   public void redoEvaluation() {
      // Redo works once per undo, because lastValue is cleared.
      if (lastValue != null) {
         currentValue = lastValue;
         lastValue = null;
      }
   }

   /**
    * Undo an evaluation.
    */
   public void undoEvaluation() {
      // Only currentValue rolls back; the formula still holds the added row. The value being
      // replaced is kept in lastValue for one redo.
      if (lastFormula != null) {
         lastValue = currentValue;
         currentValue = lastFormula.getResult();
      }
   }

   /**
    * Initialize indexes.
    */
   private void init(TableLens table) {
      // Columns are resolved once, on the first evaluation after construction or reset, and are
      // reused for later tables. evaluate rejects a negative sumIdx.
      if(first) {
         if(evalCol != null) {
            evalIdx = Util.findColumn(table, evalCol);
         }

         if(resetCol != null) {
            resetIdx = Util.findColumn(table, resetCol);
         }

         sumIdx = Util.findColumn(table, sumCol);
         first = false;
      }
   }

   /**
    * Get the object at the specified location.
    * @param table the specified table lens.
    * @param row the specified row.
    * @param column the specified column.
    */
   private Object getObject(TableLens table, int row, int column) {
      // When an AttributeTableLens shows a non-numeric value, the base table's value at the mapped
      // row is used instead if it is a Number. Null values, and rows with no base row (index below
      // 0), are kept as they are.
      Object obj = table.getObject(row, column);

      // possible attr data for aggregate case
      if(obj != null && !(obj instanceof Number) &&
         table instanceof AttributeTableLens)
      {
         AttributeTableLens ptable = (AttributeTableLens) table;
         int r = ptable.getBaseRowIndex(row);

         // found base data?
         if(r >= 0) {
            Object base = ptable.getTable().getObject(r, column);

            // use the base data for numbers
            if(base instanceof Number) {
               obj = base;
            }
         }
      }

      return obj;
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         // Only the formula is deep-copied, so the clone accumulates independently. Other fields,
         // including transient state, are copied by reference. Returns null after logging if
         // cloning fails.
         RunningTotal rtotal = (RunningTotal) super.clone();

         if(formula != null) {
            rtotal.formula = (Formula) formula.clone();
         }

         return rtotal;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   protected Formula formula;
   private String name;
   private String elementId;
   private String sumCol;
   private String evalCol;
   private String resetCol;
   /**
    * Evaluation state is transient and is not serialized.
    */
   transient Object currentValue;
   transient Object lastValue;
   transient boolean first = true;
   transient int evalIdx = -1;
   transient int resetIdx = -1;
   transient int sumIdx = -1;
   transient Object lastEval = null;
   transient Object lastReset = null;
   transient Formula lastFormula = null;
}
