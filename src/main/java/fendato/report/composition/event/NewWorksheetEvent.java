package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.WorksheetService;
import fendato.util.Catalog;

/**
 * NewWorksheetEvent, to create a new empty worksheet.
 */
public class NewWorksheetEvent extends AssetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Worksheet");
   }

   /**
    * Process this event.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(AssetCommand acmd) throws Exception {
      String id = (String) get("report.id");
      WorksheetService engine = getWorksheetEngine();
      String wbid = engine.openTemporaryWorksheet(getUser(), id);
      AssetEventUtil.openWorksheet(engine, getUser(), wbid, acmd);
   }
}
