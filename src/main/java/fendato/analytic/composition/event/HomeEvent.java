/*
 * Handles a "Home" request on a runtime viewsheet by building a changed-assembly list, refreshing
 * the viewsheet, resetting its sandbox with that list and redrawing through VSEventUtil; it is
 * undoable and reports null as its affected assemblies.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.util.Catalog;

public class HomeEvent extends ViewsheetEvent {
   public HomeEvent() {
   }

   public String getName() {
      return Catalog.getCatalog().getString("Home");
   }

   public boolean isUndoable() {
      return true;
   }

   public String[] getAssemblies() {
      return null;
   }

   public void process(RuntimeViewsheet rvs, AssetCommand command) 
      throws Exception
   {
      // The same list is handed to the sandbox reset and to refreshViewsheet below, so both steps
      // report into one list.
      ChangedAssemblyList clist = createList(true, this, command, rvs, getLinkURI());

      ChangedAssemblyList.ReadyListener rd = clist.getReadyListener();
      
      // The ready listener can be absent; only when present is it marked as initializing the grid
      // and tied to this event's ID.
      if(rd != null) {
         rd.setInitingGrid(true);
         rd.setID(getID());
      }

      rvs.refresh();

      ViewsheetSandbox vbx = rvs.getViewsheetSandbox();
      // The reset happens after rvs.refresh and takes null as its first argument.
      vbx.reset(null, clist);
      VSEventUtil.refreshViewsheet(rvs, this, getID(), getLinkURI(), command, 
                                   false, false, clist);
   }
}
