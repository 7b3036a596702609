package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;

/**
 * This event describes a bindings change event. It is sent from
 * the browser when the user changes the vs chart bindings.
 */
public class ChangeChartAestheticEvent extends ChartEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public ChangeChartAestheticEvent() {
   }

   /**
    * Create a event for a selection content change for some assembly.
    */
   public ChangeChartAestheticEvent(ChartVSAssemblyInfo info) {
      super(info);
   }

   /**
    * Process the selection event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      // Expects the "info" value set by the constructor; its absolute name selects the chart.
      ChartVSAssemblyInfo info =
         (ChartVSAssemblyInfo) get("info");
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = info.getAbsoluteName2();
      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(name);
      ViewsheetSandbox viewsheetSandbox = viewsheet.getViewsheetSandbox();

      if(assembly == null) {
         SreeLog.print(Catalog.getCatalog().getString(
            "common.composition.assemblyMissing", name), SreeLog.DEBUG);
         return;
      }

      // Same lock as ChangeChartDataEvent, so two binding changes to one chart never interleave.
      synchronized(assembly) {
         Viewsheet vsheet = assembly.getViewsheet();
         String table = assembly.getTableName();
         // Cloned before setVSAssemblyInfo so createCommands can compare the old settings with the
         // new ones.
         ChartVSAssemblyInfo oinfo = (ChartVSAssemblyInfo)
            assembly.getVSAssemblyInfo().clone();
         int result = 0;

         // Applied before the info is stored, so the assembly only ever holds the adjusted
         // aggregates.
         fixAggregateInfo(info, vsheet, null);

         result |= assembly.setVSAssemblyInfo(info);
         viewsheetSandbox.updateAssembly(assembly.getAbsoluteName());
         VSEventUtil.refreshVSAssembly(viewsheet, assembly, command);
         result |= createCommands(oinfo, info, command);

         // the lowest bit of the result marks a data change
         boolean hint = (result & 1) == 1;
         VSSelection selections = oinfo.getBrushSelection();

         // Only a data change drops an existing, non-empty brush on a bound chart. Its change bits
         // are merged into result, and the chart stays the table's brush source while the changes
         // run.
         if(hint && table != null && selections != null && !selections.isEmpty()) {
            result |= assembly.setBrushSelection(null);
            vsheet.setBrush(table, assembly);
         }

         try {
            ChangedAssemblyList clist =  createList(true, this, command,
               viewsheet, getLinkURI());
            viewsheetSandbox.processChange(name, result, clist);

            VSEventUtil.execute(viewsheet, this, name, getLinkURI(), clist, command, true);
         }
         finally {
            // Runs whether or not the brush was set above.
            vsheet.setBrush(table, null);
         }
      }
   }

   /**
    * Get the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Change chart data");
   }
}
