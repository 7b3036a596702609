package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetSelectionNodesCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Vector;

/**
 * This event is fired to get selection nodes.
 */
public class GetSelectionNodesEvent extends ViewsheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Selection Nodes");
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
    *
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    *
    * @param rvs the specified runtime viewsheet.
    * @param box the command box used to contain processing events.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand box) throws Exception {
      Viewsheet vs = rvs.getViewsheet();
      String aname;
      String ppaths;
      SelectionTreeVSAssembly assembly;
      CompositeSelectionValue csv;
      String[] paths;
      Vector nodes;

      if(vs == null) {
         return;
      }

      aname = (String) this.get("name");
      ppaths = (String) this.get("ppaths");

      assembly = (SelectionTreeVSAssembly) vs.getAssembly(aname);

      if(assembly == null) {
         return;
      }

      csv = assembly.getCompositeSelectionValue();
      paths = Tool.split(ppaths, ',');
      nodes = new Vector();

      for(int i = 0; i < paths.length; i++) {
         nodes.add(csv.getNode(paths[i]));
      }

      box.addCommand(new GetSelectionNodesCommand(paths, nodes));
   }
}
