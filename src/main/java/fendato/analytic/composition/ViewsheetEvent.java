package fendato.analytic.composition;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.GridEvent;
import fendato.report.composition.RuntimeSheet;
import fendato.report.composition.RuntimeViewsheet;

/**
 * The class of events processed against an open viewsheet.
 */
public abstract class ViewsheetEvent extends GridEvent {
   /**
    * Return if an event of this class is undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assembly that the event acts on: the first of those it
    * changes, null if none.
    */
   protected String getAssembly() {
      String[] names = getAssemblies();
      return names == null || names.length == 0 ? null : names[0];
   }

   /**
    * Get the viewsheet engine processing the event.
    */
   public ViewsheetService getViewsheetEngine() {
      return (ViewsheetService) getWorksheetEngine();
   }

   /**
    * Process the event against the runtime viewsheet.
    */
   @Override
   public void process(RuntimeSheet sheet, AssetCommand command)
      throws Exception
   {
      process((RuntimeViewsheet) sheet, command);
   }

   /**
    * Process the event.
    * @param rvs the runtime viewsheet.
    * @param command the command that receives the replies.
    */
   public abstract void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception;

   /**
    * Create the list of the assemblies an event changes. A breakable list
    * sends the commands added so far to the client each time some of the
    * assemblies are done.
    * @param breakable true for a breakable list.
    * @param event the event.
    * @param command the command that receives the replies.
    * @param rvs the runtime viewsheet.
    * @param uri the link uri.
    */
   public static ChangedAssemblyList createList(boolean breakable,
      ViewsheetEvent event, final AssetCommand command, RuntimeViewsheet rvs,
      String uri)
   {
      if(!breakable) {
         return new ChangedAssemblyList();
      }

      return new ChangedAssemblyList(new ChangedAssemblyList.ReadyListener() {
         public void setInitingGrid(boolean initing) {
            this.initing = initing;
         }

         public void setID(String id) {
            this.id = id;
         }

         public void onReady(ChangedAssemblyList clist) {
            command.fireCommand(id);
         }

         private boolean initing;
         private String id = rvs.getID();
      });
   }
}
