package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditExpressionCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.erm.ExpressionRef;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * NewExpressionEvent, create a new expression to a table assembly.
 */
public class NewExpressionEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public NewExpressionEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public NewExpressionEvent(String tname, String expName) {
      this();

      put("tname", tname);
      put("name", expName);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Expression");
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String tname = (String) get("tname");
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
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);
      ColumnSelection cols = table.getColumnSelection();

      if(!AssetUtil.isValidAlias(cols, null, name, true)) {
         acmd.addCommand(new MessageCommand(Catalog.getCatalog().getString(
                 "common.composition.duplicateName"), 5));
         return;
      }

      int cnt = cols.getAttributeCount();
      ExpressionRef exp = new ExpressionRef(null, name);
      exp.setExpression("'formula'");
      ColumnRef ref = new ColumnRef(exp);
      // add at the end of columns
      cols.addAttribute(cnt, ref);
      table.setColumnSelection(cols);

      // add the new attribute to agg, so that it comes up right away
      AggregateInfo group = table.getAggregateInfo();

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
      ItemList cinfos = wbox.getColumnInfos(tname,
                                    AssetEventUtil.getMode(table));
      AssetEventUtil.refreshAssembly(rws, tname, true, acmd);
      AssetEventUtil.layout(rws, getID(), acmd);

      // edit the new expression
      acmd.addCommand(new MessageCommand("", 0));

      for(int i = 0; i < cinfos.size(); i++) {
         ColumnInfo cinfo = (ColumnInfo) cinfos.getItem(i);

         if(cinfo.getColumnRef().equals(ref)) {
            acmd.addCommand(new EditExpressionCommand(tname, cinfo));
            break;
         }
      }
   }
}
