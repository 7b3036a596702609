/*
 * Installs a chart info sent from the browser on its chart assembly and, if anything changed,
 * processes the change and tells the client which chart panel to refresh. The constructor stores
 * the info and a dataCol flag as a string. process reads them back and clears a stale brush when
 * the data changed. It finishes with either a data or an aesthetic refresh command.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.RefreshChartAestheticCommand;
import fendato.analytic.composition.command.RefreshChartDataCommand;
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
 * the browser when the user changes the vs chart ref.
 */
public class ChangeChartRefEvent extends ChartEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public ChangeChartRefEvent() {
   }

   /**
    * Create a event for a selection content change for some assembly.
    */
   public ChangeChartRefEvent(ChartVSAssemblyInfo info, boolean dataCol) {
      this();
      put("info", info);
      // The flag is stored as "true" or "false" and parsed back by comparing with "true", so any
      // other stored value reads as false.
      put("dataCol", "" + dataCol);
   }

   /**
    * Process the selection event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) get("info");
      boolean dataCol = "true".equals((String) get("dataCol"));

      if(info == null) {
         return;
      }

      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(info.getAbsoluteName2());
      ViewsheetSandbox viewsheetSandbox = viewsheet.getViewsheetSandbox();

      if(assembly != null) {
         Viewsheet vsheet = assembly.getViewsheet();
         // The brush selection is read before the new info is installed, so the check below sees
         // the selection the chart had before this event.
         VSSelection selections = assembly.getBrushSelection();
         String table = assembly.getTableName();
         int result = assembly.setVSAssemblyInfo(info);

         // A zero result means setVSAssemblyInfo reported no change, so no commands are sent at
         // all.
         if(result == 0) {
            return;
         }

         // the lowest bit of the result marks a data change
         boolean hint = (result & 1) == 1;

         // Only a data change with a non-empty brush on a bound table clears the brush; the
         // finally block later resets the brush source to null.
         if(hint && table != null && selections != null && !selections.isEmpty()) {
            result |= assembly.setBrushSelection(null);
            vsheet.setBrush(table, assembly);
         }

         try {
            String name = assembly.getAbsoluteName();
            ChangedAssemblyList clist =  createList(true, this, command,
               viewsheet, getLinkURI());

            viewsheetSandbox.updateAssembly(name);
            VSEventUtil.refreshVSAssembly(viewsheet, assembly, command);
            viewsheetSandbox.processChange(name, result, clist);
            VSEventUtil.execute(viewsheet, this, name, getLinkURI(), clist, command, true);

            // dataCol picks which refresh command the client gets after the change has been
            // executed.
            if(dataCol) {
               command.addCommand(new RefreshChartDataCommand());
            }
            else {
               command.addCommand(new RefreshChartAestheticCommand());
            }
         }
         finally {
            vsheet.setBrush(table, null);
         }
      }
      else {
         // A missing assembly is only logged at debug level, and the client receives no command.
         SreeLog.print(Catalog.getCatalog().getString(
            "common.composition.assemblyMissing",
            info == null ? "" : info.getAbsoluteName2()), SreeLog.DEBUG);
         return;
      }
   }

   /**
    * Get the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Change chart ref");
   }
}
