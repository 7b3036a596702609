package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.util.Catalog;

/**
 * Event that refreshes date ranges. process ignores the runtime viewsheet and only calls
 * VSEventUtil.refreshVSDateRange. It is not undoable and names no assemblies.
 */
public class RefreshVSDateRangeEvent extends ViewsheetEvent
{
   /**
    * Constructor of RefreshVSDateRangeEvent.
    */
   public RefreshVSDateRangeEvent() {
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Date Ranges");
   }

   /**
    * Check if is undoable.
    * @return true if undoable, false otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assembly name.
    * @return the assembly name.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param rvs runtime viewsheet.
    * @param command the command.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      VSEventUtil.refreshVSDateRange(command);
   }
}
