package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * RefreshDateRangeEvent refresh date ranges.
 */
public class RefreshDateRangeEvent extends WorksheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Date Ranges");
   }

   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process this event, it may affect one or several assemblies or
    * properties of the worksheet.
    * @param rws runtime worksheet.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      AssetEventUtil.refreshDateRange(ws, acmd);
   }
}
