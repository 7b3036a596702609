package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetDrillBoxTargetsCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CubeVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This event is used to get all drill box targets.
 *
 */
public class GetDrillBoxTargetsEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Targets");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all the changed assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. Returns the sorted names of all CubeVSAssembly
    * except charts.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         // With no viewsheet, no command is added at all.
         return;
      }

      Assembly[] assemblies = vs.getAssemblies();
      List vec = new ArrayList();

      // ChartVSAssembly instances are left out even when they are CubeVSAssembly instances.
      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof CubeVSAssembly &&
            !(assemblies[i] instanceof ChartVSAssembly)) {
            vec.add(assemblies[i].getName());
         }
      }

      String[] targets = new String[vec.size()];
      vec.toArray(targets);
      // String natural order is case-sensitive, so "Table2" sorts before "table1".
      Arrays.sort(targets);
      GetDrillBoxTargetsCommand cmd = new GetDrillBoxTargetsCommand(targets);
      command.addCommand(cmd);
   }
}
