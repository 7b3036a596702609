/*
 * Lists the distinct values of one column of a table assembly and returns them to the client in a
 * BrowseDataCommand. process works on a clone of the table with its condition lists and aggregate
 * info emptied, distinct turned on, a 1000-row limit and an ascending sort on the column, and with
 * only that column visible. If the column is an expression holding a single quoted string or a
 * number literal, that constant is returned without running a query. Otherwise, when isBrowseable
 * allows it, a query runs through the worksheet's AssetQuerySandbox and the non-null values are
 * listed. A missing table or column ends without any command.
 */
package fendato.report.composition.event;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.BrowseDataCommand;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.Condition;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.XLogicalModel;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * It's not undoable and no snapshot of this worksheet stored.
 *
 */
public class BrowseDataEvent extends WorksheetEvent {
   public BrowseDataEvent() {
      super();
   }

   /**
    * Stores the assembly name and column that process reads back with casts.
    */
   public BrowseDataEvent(String name, ColumnRef column) {
      this();
      put("name", name);
      put("column", column);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Browse Data");
   }

   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of assemblies changed by the event processing.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      AssetQuerySandbox wsbox = rws.getAssetQuerySandbox();

      String name = (String) get("name");
      ColumnRef column = (ColumnRef) get("column");
      Assembly assembly = ws.getAssembly(name);

      // A missing assembly or a non-table assembly also fails this test, and processing ends
      // without a command.
      if(!(assembly instanceof TableAssembly)) {
         return;
      }

      if(column == null) {
         return;
      }

      // Sets state on the sandbox for this assembly name, not on the clone made below.
      wsbox.setTimeLimited(name, false);
      // The condition, aggregate, sort and row settings below are applied to this copy rather than
      // to the worksheet's own assembly.
      TableAssembly table = (TableAssembly) ((TableAssembly) assembly).clone();
      // remove the conditions and the aggregate info to list distinct values
      table.setPreConditionList(new ConditionList());
      table.setPostConditionList(new ConditionList());
      table.setRankingConditionList(new ConditionList());
      table.setAggregateInfo(new AggregateInfo());
      table.setDistinct(true);
      table.setMaxRows(1000);
      table.setMaxDisplayRows(1000);
      SortRef sortRef = new SortRef(column);
      SortInfo sortInfo = new SortInfo();
      // ascending
      sortRef.setOrder(1);
      sortInfo.addSort(sortRef);
      table.setSortInfo(sortInfo);

      ColumnSelection cols = table.getColumnSelection();
      // special expression value in the ColumnRef?
      Object expValue = null;
      boolean browseable = true;
      // When a match is found, the table's own ref replaces the argument, so the equals test in
      // the loop below matches it.
      ColumnRef found = findColumn(column, cols);

      if(found != null) {
         column = found;
      }

      // A column missing from the selection is added as a hidden clone; the loop then makes it the
      // only visible column.
      if(!cols.containsAttribute(column)) {
         column = (ColumnRef) column.clone();
         column.setVisible(false);
         cols.addAttribute(column);
      }

      // only return single column, and see if an expression column holds a
      // constant value
      for(int i = 0; i < cols.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) cols.getAttribute(i);

         if(col.equals(column)) {
            col.setVisible(true);

            if(!isBrowseable(table, col)) {
               browseable = false;
            }
            else if(col.isExpression()) {
               ExpressionRef ref = (ExpressionRef) column.getDataRef();
               expValue = getConstant(ref.getExpression());
            }
         }
         else {
            col.setVisible(false);
         }
      }

      // validate:
      // 1. the column is found in the table
      // 2. the column can be browsed
      String type = column.getDataType();
      ItemList list = new ItemList();

      // Example: the expression 'East' yields the single item East, and the expression 12 yields
      // the Integer 12 as one item, so no query is run.
      if(expValue != null) {
         list.addItem(Condition.getValueString(expValue));
      }
      // if we don't have a valid expression value, then run the query
      else if(browseable) {
         // When browseable is false and no constant was found, this whole branch is skipped and an
         // empty list is sent.
         if(table instanceof BoundTableAssembly) {
            ((BoundTableAssembly) table).removeConditionAssemblies();
         }

         // remove columns depending on normal cols
         table.resetColumnSelection();
         int s = 18;
         // The query runs with a clone of the sandbox variables rather than the sandbox's own
         // table.
         VariableTable vars = (VariableTable) wsbox.getVariableTable().clone();
         wsbox.resetDefaultColumnSelection(table.getName());
         AssetQuery query = AssetQuery.createAssetQuery(table, s, wsbox,
            false, -1L);
         TableLens lens = query.getTableLens(vars);
         lens.moreRows(1000);
         TableLens lens2 = AssetQuery.shuckOffFormat(lens);
         wsbox.resetDefaultColumnSelection(table.getName());
         TableLens lens3 = AssetQuery.shuckOffFormat(lens2);

         // No BrowseDataCommand is sent when the result does not have exactly one column.
         if(lens3.getColCount() != 1) {
            // should only be one column
            return;
         }

         // Row 0 is skipped and reading starts at row 1; null values are left out, and the rest
         // are converted with Condition.getValueString.
         for(int r = 1; lens3.moreRows(r); r++) {
            Object value = lens3.getObject(r, 0);
            String str = value == null ? null :
               Condition.getValueString(value);

            if(value != null) {
               list.addItem(str);
            }
         }
      }

      cmd.addCommand(new BrowseDataCommand(list));
   }

   /**
    * Tries findAttribute first, then the first column whose alias or attribute name equals the
    * ref's name; for example, a ref named "total" matches a column aliased "total". Returns null
    * when nothing matches.
    */
   private ColumnRef findColumn(ColumnRef ref, ColumnSelection cols) {
      ColumnRef column = (ColumnRef) cols.findAttribute(ref);

      if(column != null) {
         return column;
      }

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) cols.getAttribute(i);

         if(ref.getName().equals(col.getAlias()) ||
            ref.getName().equals(col.getAttribute()))
         {
            return col;
         }
      }

      return null;
   }

   /**
    * Get the constant value in a string expression.
    */
   private Object getConstant(String expr) {
      if(expr == null) {
         return null;
      }

      int len = expr.length();

      // A value wrapped in single quotes with no inner quote is returned without its quotes, so
      // 'East' gives East. A composite such as 'a'+'b' has inner quotes, so it falls through to
      // number parsing, fails, and yields null.
      if(len > 1 && expr.charAt(0) == '\'' && expr.charAt(len - 1) == '\'') {
         // not a composite string
         boolean simple = true;

         for(int i = 1; i < len - 1; i++) {
            if(expr.charAt(i) == '\'') {
               simple = false;
               break;
            }
         }

         if(simple) {
            return expr.substring(1, len - 1);
         }
      }

      // Integer is tried before Double, so "42" stays an Integer while "4.5" becomes a Double.
      try {
         return Integer.valueOf(expr);
      }
      catch(Exception ex) {
      }

      try {
         return Double.valueOf(expr);
      }
      catch(Exception ex) {
      }

      return null;
   }

   /**
    * See if the column can be fetched.
    */
   private boolean isBrowseable(TableAssembly table, ColumnRef col) {
      // Only bound tables whose source type is 1 are looked up in the logical model; every other
      // table counts as browseable.
      if(table instanceof BoundTableAssembly) {
         SourceInfo sinfo = ((BoundTableAssembly) table).getSourceInfo();

         // 1 is a logical model source
         if(sinfo.getType() == 1) {
            try {
               XLogicalModel lmodel = XFactory.getRepository()
                  .getDataModel(sinfo.getPrefix())
                  .getLogicalModel(sinfo.getSource());
               DataRef ref = col.getDataRef();
               // A lookup failure, including a missing entity or attribute, is logged at TRACE
               // level and the column is treated as browseable.
               return lmodel.getEntity(ref.getEntity())
                  .getAttribute(ref.getAttribute()).isBrowseable();
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.TRACE);
            }
         }
      }

      return true;
   }
}
