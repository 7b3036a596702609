package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.report.filter.Formula;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.jdbc.XFilterNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Groups rows by walking the group columns' indexes depth first. Each level's matches are
 * intersected with the rows of the outer keys, and one AggregateGroup is queued per innermost key.
 * Row 0 of data holds the headers.
 */
class SelectGroupByTableLens extends AbstractTableLens implements IndexVisitor,
   FilterEvaluator.DataProvider
{
   public SelectGroupByTableLens(PhysicalEMV view, String[] aliases, int[]
      groups, int[] columns, Formula[] formulas) throws IOException
   {
      this(view, aliases, groups, columns, formulas, null);
   }

   public SelectGroupByTableLens(PhysicalEMV view, String[] aliases, int[]
      groups, int[] columns, Formula[] formulas, boolean[] order) throws
      IOException
   {
      this(view, aliases, groups, columns, formulas, order, null, groups.length);
   }

   public SelectGroupByTableLens(PhysicalEMV view, String[] aliases, int[]
      groups, int[] columns, Formula[] formulas, boolean[] order,
      XFilterNode filterNode, int groupCount) throws IOException
   {
      this.view = view;
      this.groupColumns = groups;
      this.aggregateColumns = columns;
      this.formulas = formulas;
      this.order = order;
      this.visibleGroups = groupCount;

      if(filterNode != null) {
         // The filter reads values through getValue, which can only see group columns.
         filter = new FilterEvaluator(filterNode, this);
      }

      // initialize internal column headers for AbstractTableLens
      Object[] colheads = new Object[groupCount + columns.length];
      data.add(colheads);

      // first column headers are names of grouping columns
      for(int i = 0; i < groupCount; i++) {
         colheads[i] = view.getColumnName(groups[i]);
      }

      // remaining column headers are names of aggregate columns
      for(int i = 0, j = groupCount; i < columns.length; i++, j++) {
         colheads[j] = view.getColumnName(columns[i]);
      }

      // initiate the recursive index search
      if(isAscending()) {
         // The whole traversal runs inside the constructor through recursive visit calls.
         view.getIndex(groups[cindex]).acceptAscending(this);
      }
      else {
         view.getIndex(groups[cindex]).acceptDescending(this);
      }

      // aggregate and sort all queued rows
      if(formulas.length > 0) {
         // Each pass feeds the front group one row and advances it. It then moves the group back
         // to its sorted place, until the front group has no next row.
         while(!queue.isEmpty()) {
            AggregateGroup group = queue.next();

            group.addValues(view.getRow(group.getNextRow()));
            group.next();
            queue.resort();
         }
      }

      // copy all queued rows
      Iterator groupsIter = queue.getOriginalGroups();

      for(int i = 0; groupsIter.hasNext(); i++) {
         AggregateGroup group = (AggregateGroup) groupsIter.next();
         Object[] tmparray = new Object[groupCount + columns.length];
         data.add(tmparray);

         // keys
         for(int k = 0; k < groupCount; k++) {
            tmparray[k] = group.getGroupValues()[k];
         }

         // formula results
         for(int j = 0; j < columns.length; j++) {
            Formula f = group.getFormulas()[j];
            tmparray[j + groupCount] = f.getResult();
         }
      }

      // nullify remaining data structures
      keystack = null;
      rowstack = null;
      queue = null;
   }

   /**
    * Implement the visit method of the IndexVisitor interface.
    */
   public void visit(Object key, RowSet matches) {
      // Skips a key when none of its rows fall inside the outer levels' rows, or when the filter
      // rejects it.
      if((rowstack.isEmpty() || matches.intersects((RowSet) rowstack.peek())) &&
         evaluate(key))
      {
         // if we're on the last group column, merge the current value with
         // those on the stack and then perform the aggregate(s).
         if(cindex == groupColumns.length - 1) {
            // Only visible levels become group values. For example, with three group columns and
            // visibleGroups 2, the innermost key is dropped. Groups differing only in that key are
            // then merged by GroupByQueue.add.
            Object[] groups = new Object[visibleGroups];

            for(int i = 0, l = keystack.size(); i < visibleGroups && i < l; i++)
            {
               groups[i] = keystack.get(i);
            }

            // put the last group value
            if(visibleGroups > 0 && groupColumns.length == visibleGroups) {
               groups[visibleGroups - 1] = key;
            }

            Formula[] formulaArray = new Formula[formulas.length];

            for(int i = 0; i < formulas.length; i++) {
               try {
                  // Each group gets its own formula copies so results do not mix. If cloning
                  // fails, the failure is logged and the slot stays null.
                  formulaArray[i] = (Formula) formulas[i].clone();
               }
               catch(Exception e) {
                  ReportLog.print(e, ReportLog.ERROR);
               }
            }

            RowSet selectMatches = (cindex == 0) ?
               matches : matches.and((RowSet) rowstack.peek());
            AggregateGroup result = new AggregateGroup(selectMatches, groups,
               formulaArray, aggregateColumns);

            queue.add(result);
         }
         else {
            // At the outermost level the stack is empty, so the matches are pushed unchanged.
            if(cindex == 0) {
               keystack.push(key);
               rowstack.push(matches);
            }
            else {
               keystack.push(key);
               rowstack.push(matches.and((RowSet) rowstack.peek()));
            }

            cindex++;

            // recursive call
            if(isAscending()) {
               view.getIndex(groupColumns[cindex]).acceptAscending(this);
            }
            else {
               view.getIndex(groupColumns[cindex]).acceptDescending(this);
            }

            // Restore depth and the stacks so the caller's next key starts from the same state.
            cindex--;
            keystack.pop();
            rowstack.pop();
         }
      }
   }
   
   private boolean isAscending() {
      // There is one order flag per group level. A null array means every level is ascending.
      return order == null || order[cindex];
   }

   /**
    * Implementation of the FilterEvaluator.DataProvider interface.
    */
   @Override
   public Object getValue(Object id) 
      throws FilterEvaluator.FieldUnavailableException {
      Object value = null;
      int col = ((Integer) id).intValue();
      int level = -1;

      // see if column is in group by list
      for(int i = 0; i < groupColumns.length; i++) {
         if(groupColumns[i] == col) {
            level = i;
            break;
         }
      }

      // check if the value is in current level, or previous levels in
      // the stack
      if(level == cindex) {
         value = currentKey;
      }
      else if(level >= 0 && level < cindex) {
         value = keystack.get(level);
      }
      else {
	 throw new FilterEvaluator.FieldUnavailableException();
      }

      return value;
   }

   private boolean evaluate(Object key) {
      boolean checked = true;

      if(filter != null) {
         try {
	    // Set before evaluating so getValue can return the key being visited.
	    currentKey = key;
            checked = filter.evaluate();
         }
         catch(FilterEvaluator.FieldUnavailableException ex) {
         }
      }

      return checked;
   }

   @Override
   public final int getRowCount() { return data.size(); }

   // one header row for column headers
   @Override
   public final int getHeaderRowCount() { return 1; }

   // no trailer rows
   @Override
   public final int getTrailerRowCount() { return 0; }

   @Override
   public final int getColCount() { return visibleGroups + aggregateColumns.length; }

   // no header columns
   @Override
   public final int getHeaderColCount() { return 0; }

   // no trailing columns
   @Override
   public final int getTrailerColCount() { return 0; }

   @Override
   public final Object getObject(int r, int c) {
      return ((Object[])data.get(r))[c];
   }

   private int cindex = 0;

   // groupColumns used to store indexes of columns to group by
   private int[] groupColumns;
   // aggregateColumns used to store indexes of column to perform
   // aggregates on.
   private int[] aggregateColumns;
   private Formula[] formulas;
   private boolean[] order;
   private FilterEvaluator filter = null;
   private int visibleGroups = 0;
   private Object currentKey = null;
   private PhysicalEMV view;
   private Stack keystack = new Stack();
   private Stack rowstack = new Stack();
   private GroupByQueue queue = new GroupByQueue();

   // used to store rows
   private ArrayList data = new ArrayList();
}
