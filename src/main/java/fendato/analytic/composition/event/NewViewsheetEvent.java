package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetService;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.uql.asset.AssetEntry;
import fendato.util.Catalog;

/**
 * This class creates a new viewsheet.
 *
 */
public class NewViewsheetEvent extends AssetEvent {
   public NewViewsheetEvent() {
      super();
   }

   /**
    * The entry is stored under "entry", which is where process reads it back.
    */
   public NewViewsheetEvent(AssetEntry entry) {
      this();

      put("entry", entry);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Viewsheet");
   }

   /**
    * Process the event.
    * @param command the asset command instance.
    */
   public void process(AssetCommand command) throws Exception {
      String id = (String) get("report.id");
      AssetEntry entry = (AssetEntry) get("entry");
      ViewsheetService engine = (ViewsheetService) getWorksheetEngine();

      // only a worksheet entry is passed on, otherwise entry is null
      if(entry != null && !entry.isWorksheet()) {
         entry = null;
      }

      // The viewsheet is opened under the id the engine returns, not the incoming "report.id".
      id = engine.openTemporaryViewsheet(entry, getUser(), id);
      VSEventUtil.openViewsheet(engine, this, getUser(), id, getLinkURI(), command);
   }
}
