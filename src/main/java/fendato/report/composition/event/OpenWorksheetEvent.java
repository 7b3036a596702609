package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.uql.asset.AssetEntry;
import fendato.util.Catalog;

/**
 * OpenWorksheetEvent, to open a worksheet.
 */
public class OpenWorksheetEvent extends AssetEvent {
   /**
    * Constructor.
    */
   public OpenWorksheetEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public OpenWorksheetEvent(AssetEntry entry) {
      this();
      put("entry", entry);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Open");
   }

   /**
    * Process this event.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(AssetCommand acmd) throws Exception {
      AssetEntry entry = (AssetEntry) get("entry");

      // only worksheet entries are opened
      if(entry.getType() != 2) {
         return;
      }

      AssetEventUtil.openWorksheet(getWorksheetEngine(), getUser(), entry,
         acmd);
   }
}
