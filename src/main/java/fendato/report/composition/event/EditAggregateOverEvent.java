package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.ExpressionRef;
import fendato.util.Catalog;

/**
 * This event is used to replace the aggregate of a table.
 *
 * @hidden
 */
public class EditAggregateOverEvent extends WorksheetEvent {
   /**
    * Create a event with empty parameters. This constructor is necessary because this
    * event is written to xml format and read back.
    */
   public EditAggregateOverEvent() {
      super();
   }

   public EditAggregateOverEvent(String table, AggregateInfo ainfo) {
      this();
      put("tname", table);
      put("groupinfo", ainfo);
   }

   /**
    * Get the event name.
    * @return a message describes this event. It will be used as undo/redo actions message.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Edit Aggregate");
   }

   /**
    * Get the assemblies who will be mapped.
    * @return an array of assembly names.
    */
   public String[] getAssemblies() {
      String name = (String) get("tname");
      // The edited table is the one assembly mapped for this event.
      return (name != null) ? new String[] { name } : new String[0];
   }

   /**
    * Apply the aggregate info to the table and refresh the table.
    * @param rws the runtime worksheet that is modified.
    * @param acmd the assets commands that are performed.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd) throws Exception {
      Worksheet ws = rws.getWorksheet();
      AggregateInfo ainfo = (AggregateInfo) get("groupinfo");
      String tname = (String) get("tname");
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);
      // This message is sent before the null check, so it goes out even when the table is missing.
      acmd.addCommand(new MessageCommand("", 0));

      if(table == null) {
         return;
      }

      // The aggregate status is read before the new info is applied, so a change can be detected
      // below.
      boolean aggregate = table.isAggregate();
      updateAggregateInfo(rws);
      ainfo = table.getAggregateInfo();
      // The table counts as aggregated only when the new info exists and is not empty.
      table.setAggregate(ainfo != null && !ainfo.isEmpty());
      boolean nowAgg = table.isAggregate();

      // prompt for variable values if any
      if(AssetEventUtil.refreshVariables(rws, tname, acmd)) {
         return;
      }

      // recreate an embedded table when its aggregate status changes
      if(aggregate != nowAgg && table instanceof EmbeddedTableAssembly) {
         // An embedded table is removed and recreated on the client when its aggregate status
         // flips.
         acmd.addCommand(new RemoveWSObjectCommand(tname, false));
         AssetEventUtil.createAssembly(rws, table, acmd);
      }

      // turn off hierarchy of a composed table when its aggregate status changes
      if(aggregate != nowAgg && table instanceof ComposedTableAssembly &&
         ((ComposedTableAssembly) table).isHierarchical())
      {
         ((ComposedTableAssembly) table).setHierarchical(false);
         acmd.addCommand(new RemoveWSObjectCommand(tname));
         AssetEventUtil.createAssembly(rws, table, acmd);
      }

      AssetEventUtil.refreshColumnSelection(rws, tname, true, acmd);
      AssetEventUtil.loadTableData(rws, tname, true, true, acmd);
      AssetEventUtil.refreshAssembly(rws, tname, true, acmd);
      AssetEventUtil.layout(rws, getID(), acmd);
   }

   private void updateAggregateInfo(RuntimeWorksheet rws) {
      // The table must exist and groupinfo must be set; process checks the table before calling
      // this.
      TableAssembly table = (TableAssembly) rws.getWorksheet().getAssembly((String) get("tname"));
      AggregateInfo ainfo = (AggregateInfo) get("groupinfo");

      table.setAggregateInfo(ainfo);

      // Each secondary aggregate becomes a new expression column with a normal aggregate over it.
      // The secondary list is then cleared.
      AggregateRef[] refs = ainfo.getSecondaryAggregates();

      if(refs.length == 0) {
         return;
      }

      ColumnSelection cols = table.getColumnSelection();

      for(int i = 0; i < refs.length; i++) {
         AggregateRef ref = refs[i];
         String name = ((ColumnRef) ref.getDataRef()).getAttribute();
         int cnt = 1;
         name += "_1";

         // If Sales_1 is not a valid alias in the selection, the loop goes on to Sales_2, Sales_3
         // and so on until one is valid.
         while(!AssetUtil.isValidAlias(cols, null, name)) {
            name = name.substring(0, name.lastIndexOf("_") + 1);
            name += cnt++;
         }

         ExpressionRef eref = new ExpressionRef(ref.getEntity(), name);
         // The expression names the entity-qualified attribute unless the entity is blank, e.g.
         // entity T and attribute Sales give field['T.Sales'].
         String attr =  ref.isEntityBlank() ? ref.getAttribute() :
            ref.getEntity() + "." + ref.getAttribute();
         eref.setExpression("field['" + attr + "']");

         ColumnRef nref = new ColumnRef(eref);
         cols.addAttribute(nref);
         AggregateFormula formula = ref.getFormula();
         // The new aggregate keeps the formula of the secondary aggregate it replaces.
         ainfo.addAggregate(new AggregateRef(nref, formula));
      }

      ainfo.removeSecondaryAggregates();
      table.setColumnSelection(cols);
   }
}
