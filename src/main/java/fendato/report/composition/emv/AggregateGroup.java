/*
 * Ties one tuple of group values to a set of member rows, a cursor into that set and the aggregate
 * formulas that row values are fed into. The cursor starts at rows.nextRow(0), next moves it to
 * rows.nextRow(cursor + 1), and merge unions in another group's rows and resets the cursor the
 * same way. Groups order by their cursor read as an unsigned int, so a negative cursor sorts after
 * every non-negative one. Equality and the hash depend only on the group values, never on rows or
 * formulas.
 */
package fendato.report.composition.emv;

import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;

class AggregateGroup implements Comparable {
   public AggregateGroup(RowSet rows, Object[] groupValues,
                         Formula[] formulas, int[] aggregateColumns)
   {
      this.rows = rows;
      this.nextRow = rows.nextRow(0);
      this.groupValues = groupValues;
      this.formulas = formulas;
      this.aggregateColumns = aggregateColumns;
      // The hash is computed once, starting at 1 and applying 31 * h + element hash (0 for null)
      // per value; for the values {a} it is 31 + a.hashCode().
      this.hashCode = 1;

      for(int i = 0; i < groupValues.length; i++) {
         hashCode = 31 * hashCode + ((groupValues[i]==null) ? 0 : groupValues[i].hashCode());
      }

      // The shared buffer is sized for the widest Formula2: its aggregate value plus its secondary
      // columns, so two secondary columns need 3 slots. It stays null when no Formula2 is present.
      int maxValues = 0;

      // initialize temp data
      for(int i = 0; i < formulas.length; i++) {
         if(formulas[i] instanceof Formula2) {
            maxValues = Math.max(maxValues, ((Formula2) formulas[i]).getSecondaryColumns().length + 1);
         }
      }

      if(maxValues > 0) {
         formula2Values = new Object[maxValues];
      }
   }

   public int getNextRow() {
      return nextRow;
   }

   public void next() {
      nextRow = rows.nextRow(nextRow + 1);
   }

   public void addValues(Object[] values) {
      for(int i = 0; i < formulas.length; i++) {
         if(formulas[i] instanceof Formula2) {
            // Slot 0 takes the aggregate column and slots 1 onward take the secondary columns in
            // order. The same buffer is refilled for each Formula2 and passed whole.
            formula2Values[0] = values[aggregateColumns[i]];

            int[] secondaryColumns = ((Formula2) formulas[i]).getSecondaryColumns();

            for(int j = 0; j < secondaryColumns.length; j++) {
               formula2Values[j + 1] = values[secondaryColumns[j]];
            }

            formulas[i].addValue(formula2Values);
         }
         else {
            formulas[i].addValue(values[aggregateColumns[i]]);
         }
      }
   }

   public Object[] getGroupValues() {
      return groupValues;
   }

   public Formula[] getFormulas() {
      return formulas;
   }

   public int[] getAggregateColumns() {
      return aggregateColumns;
   }

   public void merge(AggregateGroup group) {
      rows = rows.or(group.rows);
      // Like the constructor, the cursor is reset from the start of the merged row set.
      nextRow = rows.nextRow(0);
   }

   public int compareTo(Object o) {
      AggregateGroup group = (AggregateGroup) o;
      // compare the row indexes as unsigned values
      long r1 = nextRow & 0xffffffffL;
      long r2 = group.nextRow & 0xffffffffL;

      if(r1 < r2) {
         return -1;
      }
      else if(r1 > r2) {
         return 1;
      }

      return 0;
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object o) {
      boolean result = false;

      if(o instanceof AggregateGroup) {
         AggregateGroup group = (AggregateGroup) o;

         // Groups with different value counts stay unequal, and a null entry matches only a null
         // entry.
         if(group.groupValues.length == groupValues.length) {
            result = true;

            for(int i = 0; i < groupValues.length; i++) {
               if(groupValues[i] == null && group.groupValues[i] != null ||
                     groupValues[i] != null && !groupValues[i].equals(group.groupValues[i])) {
                  return false;
               }
            }
         }
      }

      return result;
   }

   private RowSet rows;
   private int nextRow;
   private Object[] groupValues;
   private Formula[] formulas;
   private int[] aggregateColumns;
   private Object[] formula2Values; // cache for Formula2
   private int hashCode;
}
