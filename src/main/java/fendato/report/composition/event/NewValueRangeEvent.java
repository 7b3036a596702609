/*
 * Adds a range column over an existing numeric or date column of a table and opens editors for it.
 * The constructor stores the table name, the new column name and the source ColumnRef under
 * "tname", "name" and "column", and process reads them back. process appends the range ref to the
 * table's column selection, adds a count-all aggregate for it when the table is a plain aggregate,
 * then refreshes the column selection, data, assembly and layout. Last, it queues an edit command
 * for the source column and a range edit command for the new column.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditExpressionCommand;
import fendato.report.composition.command.EditRangeColumnCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateRangeRef;
import fendato.uql.asset.NumericRangeRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.ValueRangeInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * NewValueRangeEvent, create a value range for a column.
 */
public class NewValueRangeEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public NewValueRangeEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public NewValueRangeEvent(String tname, String varName, ColumnRef column) {
      this();

      put("tname", tname);
      put("name", varName);
      // The column is stored as an object, not a string, so process casts it straight back to
      // ColumnRef.
      put("column", column);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Value Range");
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String tname = (String) get("tname");
      // A missing table name gives an empty array rather than null.
      return tname != null ? new String[] {tname} : new String[0];
   }

   /**
    * Process this event, it may affect one or several assemblies or
    * properties of the worksheet.
    * @param rws runtime worksheet.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String tname = (String) get("tname");
      String name = (String) get("name");
      ColumnRef column = (ColumnRef) get("column");

      TableAssembly table = (TableAssembly) ws.getAssembly(tname);
      ColumnSelection cols = table.getColumnSelection();

      // A name that is not a valid alias in this selection queues a duplicate-name message and
      // returns before anything is changed.
      if(!AssetUtil.isValidAlias(cols, null, name, true)) {
         acmd.addCommand(new MessageCommand(Catalog.getCatalog().getString(
                 "common.composition.duplicateName"), 5));
         return;
      }

      // The count is taken before any change, so it is the index just past the last column and the
      // new ref is appended at the end.
      int cnt = cols.getAttributeCount();
      DataRef dref = column.getDataRef();

      ExpressionRef exp = null;
      String type = column.getDataType();

      // The source data type picks the kind of range: these six numeric names give a
      // NumericRangeRef with an empty value list, the three date and time names give a
      // DateRangeRef with date option 0, and any other type, such as "string", returns with no
      // change and no message.
      if("float".equals(type) || "double".equals(type) ||
         "short".equals(type) || "integer".equals(type) ||
         "long".equals(type) || "byte".equals(type)) 
      {
         exp = new NumericRangeRef(name, dref);
         ValueRangeInfo info = new ValueRangeInfo();
         info.setValues(new double[] {});
         ((NumericRangeRef) exp).setValueRangeInfo(info);
      }
      else if("date".equals(type) || "timeInstant".equals(type) ||
              "time".equals(type)) 
      {
         exp = new DateRangeRef(name, dref);
         ((DateRangeRef) exp).setDateOption(0);
      }
      else {
         return;
      }

      ColumnRef ref = new ColumnRef(exp);
      // When the range ref reports a data type it is copied onto the new ColumnRef; when it
      // reports null the ColumnRef keeps its own.
      String dtype = exp.getDataType();

      if(dtype != null) {
         ref.setDataType(dtype);
      }

      // add at the end of columns
      cols.addAttribute(cnt, ref);
      table.setColumnSelection(cols);

      // add the new attribute to agg, so that it comes up right away
      AggregateInfo group = table.getAggregateInfo();

      // The count-all aggregate is added only when grouping exists and the table is both aggregate
      // and plain; otherwise the new column is left outside the aggregate.
      if(group != null && !group.isEmpty() && table.isAggregate() &&
         table.isPlain())
      {
         AggregateFormula f = AggregateFormula.COUNT_ALL;
         AggregateRef agg = new AggregateRef(ref, f);
         group.addAggregate(agg);
      }

      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();
      AssetEventUtil.refreshColumnSelection(rws, tname, true, acmd);
      AssetEventUtil.loadTableData(rws, tname, true, true, acmd);
      // The column infos are read after the data is reloaded, and both loops below search this
      // list, so a ref not found in it gets no edit command.
      ItemList cinfos = wbox.getColumnInfos(tname,
                                    AssetEventUtil.getMode(table));
      AssetEventUtil.refreshAssembly(rws, tname, true, acmd);
      AssetEventUtil.layout(rws, getID(), acmd);

      // edit the column ref
      acmd.addCommand(new MessageCommand("", 0));

      // The source column's expression edit is queued before the range edit of the new column, and
      // each loop stops at its first match.
      for(int i = 0; i < cinfos.size(); i++) {
         ColumnInfo cinfo = (ColumnInfo) cinfos.getItem(i);

         if(cinfo.getColumnRef().equals(column)) {
            acmd.addCommand(new EditExpressionCommand(tname, cinfo));
            break;
         }
      }

      // edit the new range
      for(int i = 0; i < cinfos.size(); i++) {
         ColumnInfo cinfo = (ColumnInfo) cinfos.getItem(i);

         if(cinfo.getColumnRef().equals(ref)) {
            acmd.addCommand(new EditRangeColumnCommand(tname, cinfo));
            break;
         }
      }
   }
}
