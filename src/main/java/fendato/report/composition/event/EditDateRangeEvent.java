package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditDateRangeCommand;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * EditDateRangeEvent records the date range.
 */
public class EditDateRangeEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditDateRangeEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public EditDateRangeEvent(String name) {
      this();

      put("name", name);
   }

   /**
    * Return whether this event is undoable.
    * @return true if this event is undoable, false otherwise.
    */
   @Override
   public boolean isUndoable() {
      // This only sends data to the dialog and changes no assembly, so it is not undoable.
      return false;
   }

   /**
    * Get the impacted assemblies.
    * @return the assemblies impacted by this event.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Get the name of this event.
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Date Range");
   }

   /**
    * Process the event by updating the assemblies.
    * @param rws the worksheet on which the event is triggered.
    * @param command the command to handle the updating of UI.
    * @throws Exception if failed to process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String name = ((String) get("name"));
      // The date range list is refreshed before the dialog command in both cases.
      AssetEventUtil.refreshDateRange(ws, command);

      if(name != null) {
         // The name must belong to an existing date range assembly; a missing name throws on
         // obj.getName().
         DateRangeAssembly obj = (DateRangeAssembly) ws.getAssembly(name);
         command.addCommand(new EditDateRangeCommand(obj.getName(),
                                                     obj.getDateRange()));
      }
      else {
         // With no name, an empty command opens the dialog for a new range.
         command.addCommand(new EditDateRangeCommand());
      }
   }
}
