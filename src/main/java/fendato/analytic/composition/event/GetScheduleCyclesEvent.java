package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetScheduleCyclesCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.sree.internal.DataCycleManager;
import fendato.util.Catalog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This event is to service the Get Schedule Cycles request.
 */
public class GetScheduleCyclesEvent extends ViewsheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get cycles");
   }

   /**
    * Check if this event is undoable or not. The is reversible flag
    * determines if it is reversible.
    * @return <code>true</code> if undoable, <code>false</code> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() { return new String[0]; }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param box the command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand box) throws Exception {
      DataCycleManager cycleManager = DataCycleManager.getDataCycleManager();
      Enumeration cycleNameEnum = cycleManager.getDataCycles();
      Vector names = new Vector();

      while(cycleNameEnum.hasMoreElements()) {
         names.add(cycleNameEnum.nextElement());
      }

      String[] cycles = (String[]) names.toArray(new String[names.size()]);

      box.addCommand(new GetScheduleCyclesCommand(cycles));
   }
}
