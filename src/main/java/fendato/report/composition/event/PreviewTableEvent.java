/*
 * Opens a preview of a table from another worksheet. It opens a preview worksheet for the table,
 * or reuses the one named by "previewID", resets that worksheet's sandbox and copies in the source
 * worksheet's variable table. It then passes the preview id, the table and the source entry to
 * AssetEventUtil.previewTable.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.util.Catalog;

/**
 * PreviewTableEvent, preview data of a table.
 */
public class PreviewTableEvent extends AssetEvent {
   /**
    * Constructor.
    */
   public PreviewTableEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public PreviewTableEvent(String table, String wbid) {
      this();

      put("tname", table);
      put("worksheetid", wbid);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Preview Table");
   }

   /**
    * Process this event.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(AssetCommand acmd) throws Exception {
      String table = (String) get("tname");
      String wbid = (String) get("worksheetid");
      String pid = (String) get("previewID");
      RuntimeWorksheet orws;

      // With no table name only a message is queued, and no worksheet is opened.
      if(table == null) {
         String msg = Catalog.getCatalog().getString("common.composition.notablePreview");
         acmd.addCommand(new MessageCommand(msg));
         return;
      }

      WorksheetService engine = getWorksheetEngine();
      // A given previewID is reused as the preview worksheet id; otherwise a new preview worksheet
      // is opened for the table, and the raw pid, which may be null, still goes to previewTable.
      String nwbpid = pid != null ? pid : engine.openPreviewWorksheet(wbid, table,
         getUser());
      orws = engine.getWorksheet(wbid, getUser());
      AssetQuerySandbox owbox = orws.getAssetQuerySandbox();
      RuntimeWorksheet rws = engine.getWorksheet(nwbpid, getUser());
      AssetQuerySandbox box = rws.getAssetQuerySandbox();
      // The reset comes first, so the preview starts clear and then takes the source worksheet's
      // current variable values.
      box.reset();
      box.refreshVariableTable(owbox.getVariableTable());

      AssetEventUtil.previewTable(nwbpid, table, pid, getUser(), engine, 
         this, acmd, orws.getEntry());
   }
}
