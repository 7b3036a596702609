package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetGeographicTableLensCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.VSTableLens;
import fendato.util.Catalog;

/**
 * Get a GeographicTableLens for Geographic Assembly of a ChartVSAssembly.
 *
 */
public class GetGeographicTableLensEvent extends ViewsheetEvent {
   /**
    * Default constructor.
    */
   public GetGeographicTableLensEvent() {
   }

   /**
    * Constructor.
    * @param assembly analytic assembly name.
    */
   public GetGeographicTableLensEvent(String assembly) {
      // The name is kept under the "assembly" key, which process reads back.
      this.put("assembly", assembly);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Geographic Table Lens");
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
    * Process the event.
    * @return AssetCommand.
    */
   public AssetCommand process(RuntimeViewsheet rvs) throws Exception {
      // Runs the two-argument form on a fresh AssetCommand and returns it to the caller.
      AssetCommand command = new AssetCommand();
      process(rvs, command);
      return command;
   }

   /**
    * Process the event.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      ViewsheetSandbox box = rvs.getViewsheetSandbox();

      // get analytic assembly name from client side.
      String assetname = (String) this.get("assembly");
      TableLens tbl = (TableLens) box.getData(assetname);
      VSTableLens vstable = null;

      vstable = new VSTableLens(tbl);
      vstable.setStart(0);
      vstable.setCount(tbl.getRowCount());
      GetGeographicTableLensCommand tcmd = new GetGeographicTableLensCommand(vstable);
      command.addCommand(tcmd);
   }
}
