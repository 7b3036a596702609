package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.util.Catalog;

/**
 * This event lays out the worksheet automatically.
 */
public class LayoutEvent extends WorksheetEvent {
   public LayoutEvent() {
   }

   /**
    * Get the short description of this name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Layout");
   }

   /**
    * Get the assemblies modified by this event.
    */
   public String[] getAssemblies() {
      return null;
   }

   public void process(RuntimeWorksheet rws, AssetCommand bean) throws Exception {
      // The layout changes the worksheet itself, so the client gets a full worksheet refresh
      // rather than updates to single assemblies.
      rws.getWorksheet().autoLayout();
      AssetEventUtil.refreshWorksheet(rws, getID(), bean, false, false);
   }
}
