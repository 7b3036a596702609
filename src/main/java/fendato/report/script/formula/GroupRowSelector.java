package fendato.report.script.formula;

import fendato.report.filter.GroupedTable;
import fendato.uql.XTable;

import java.util.Map;

/**
 * Group row selector is used to find out the group rows that match the given
 * criteria. Optimized for summary only.
 *
 */
class GroupRowSelector extends AbstractGroupRowSelector {
   /**
    * Constructor.
    */
   public GroupRowSelector(XTable table, Map map) {
      super(table, map);

      int tmpCol;
      Object tmpVal;

      // sort values descendingly (so selection is made from inner group)
      for(int i = 1; i <gcolumns.length; i++) {
         // Insertion sort by column index, descending, moving each value with its column. For
         // example, columns {0,2,1} become {2,1,0}. getInnerLevel relies on index 0 holding the
         // innermost group.
         for(int j = i; j > 0 && gcolumns[j] > gcolumns[j-1]; j--) {
            tmpCol = gcolumns[j-1];
            tmpVal = values[j-1];
            gcolumns[j-1] = gcolumns[j];
            values[j-1] = values[j];
            gcolumns[j] = tmpCol;
            values[j] = tmpVal;
         }
      }

      GroupedTable gtable = (GroupedTable) table;

      if(gcolumns.length == gtable.getGroupColCount() && !hasGroupExpression()) {
         // optimization: don't need to check group columns if no group
         // expression and all columns specified. just check if is parent row
         // when adding record
         singleGroup = true;

         // a wildcard value may match more than one group
         for(int i = 0; i < values.length;i++) {
            if(values[i].equals("*")) {
               singleGroup = false;
               return;
            }
         }
      }
   }

   /**
    * Set the summary flag.
    */
   public void setSummary(boolean summary) {
      this.summary = summary;
   }

   /**
    * Check the summary flag.
    */
   public boolean isSummary() {
      return summary;
   }

   /**
    * Check if the row on table is a parent row.
    * @return 0 - reject current branch, 1 - found parent, 2 - reject children,
    * 3 - skip to next row (optimization, same as 2).
    */
   public int match(XTable table, int row, int subCol) {
      // we already found a match, so if the previous row is also the
      // parent, we also match
      if(row >= toRow && gcolumns.length != 0) {
         // optimization: previous match? row > previous (must be for sorting)
         // or already exceeded group rows, no more parents to match
         if(toRow > 0 && singleGroup) {
            // Only one group can match, and its rows have been passed, so the caller may skip the
            // remaining rows.
            return 3;
         }

         // table can be a detail table
         GroupedTable gtable = (GroupedTable) table;
         // Keeps the starting row for getGroupLastRow, because row moves up inside the loop.
         int krow = row;

         // for inner-group checking only. optimized for group header
         for(int j = 0; j < gcolumns.length; j++) {
            // A negative group column is checked against column 0.
            int col = gcolumns[j] < 0 ? 0 : gcolumns[j];

            if(((summary && gtable.isSummaryRow(row)) ||
               (!summary && gtable.isGroupHeaderCell(row, col))) &&
               (values[j].equals("*") || equalsGroup(values[j], getValue(table, row, j))))
            {
               ; // keep going
            }
            else {
               return 2;
            }

            // group header above group data, keep search up
            if(gtable.isAddGroupHeader()) {
               row--;
            }
         }

         // Rows before toRow then skip all checks and match. toRow starts at -1, so the first row
         // is always checked.
         toRow = gtable.getGroupLastRow(krow) + 1;

         return 1; //group row
      }
      else {
         // Reached for rows inside the last matched group, and for every row when no group columns
         // were given.
         return 1; // any row
      }
   }

   /**
    * Get the inner level of the matching group rows. -1 if outer summary.
    */
   public int getInnerLevel() {
      return gcolumns[0];
   }

   /**
    * Check whether it's a wildcard selection criteria.
    */
   public boolean isWildCard() {
      // With no criteria at all, this returns true.
      for(int i = 0; i < values.length; i++) {
         if(!"*".equals(values[i])) {
            return false;
         }
      }

      return true;
   }

   private int toRow = -1;
   private boolean summary = false;
   private boolean singleGroup = false;
}
