package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetColumnsCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command to get the names of all selection assemblies from Viewsheet.
 *
 */
public class GetColumnsEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Columns");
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
    * Process the event. Returns the sorted names of all selection
    * assemblies except map assemblies.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      // With no viewsheet, no command is added at all.
      if(vs == null) {
         return;
      }

      Assembly[] assemblies = vs.getAssemblies();
      List vec = new ArrayList();

      // MapVSAssembly instances are left out even when they are SelectionVSAssembly instances.
      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof SelectionVSAssembly &&
            !(assemblies[i] instanceof MapVSAssembly))
         {
            vec.add(assemblies[i].getName());
         }
      }

      String[] tables = new String[vec.size()];

      vec.toArray(tables);
      // String natural order is case-sensitive, so "Zone" sorts before "area".
      Arrays.sort(tables);
      GetColumnsCommand gccmd = new GetColumnsCommand(tables);
      command.addCommand(gccmd);
   }
}
