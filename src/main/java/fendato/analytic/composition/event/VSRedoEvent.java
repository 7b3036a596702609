package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.util.Catalog;

/**
 * VSRedoEvent redo a previously undone operation.
 */
public class VSRedoEvent extends ViewsheetEvent {
   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Redo");
   }

   /**
    * Check if this event needs undo support.
    */
   @Override
   public boolean isUndoable() {
      // Redo is not itself treated as an undoable step.
      return false;
   }

   /**
    * @return the assembly names associated with this event(none).
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process this event to do the actual work.
    * @exception Exception when process fails.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      ChangedAssemblyList list =
         createList(true, this, command, rvs, getLinkURI());
      ChangedAssemblyList.ReadyListener rl = list.getReadyListener();

      // The ready listener can be null; the grid flag and event ID are set only when it exists.
      if(rl != null) {
         rl.setInitingGrid(true);
         rl.setID(getID());
      }

      // Redo must run before the refresh, because it fills list with the assemblies the refresh
      // sends to the client.
      rvs.redo(list);

      // refresh viewsheet uses the objects affected specified by list
      // to refresh the client viewsheet ui
      VSEventUtil.refreshViewsheet(rvs, this, getID(), this.getLinkURI(), command, false , false, list);

      // update the worksheet tree model
      SetWSTreeModelEvent setWSTreeModelEvent = new SetWSTreeModelEvent();
      setWSTreeModelEvent.setWorksheetEngine(getWorksheetEngine());
      setWSTreeModelEvent.setUser(getUser());
      setWSTreeModelEvent.process(rvs, command);
   }
}
