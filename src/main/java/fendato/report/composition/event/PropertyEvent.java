package fendato.report.composition.event;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.command.PropertyCommand;
import fendato.util.Catalog;

/**
 * PropertyEvent, to get user properties.
 */
public class PropertyEvent extends AssetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Property");
   }

   /**
    * Process this event.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(AssetCommand acmd) throws Exception {
      String wt = ReportEnv.getProperty("asset.tree.size", "200");
      String wdw = ReportEnv.getProperty("asset.worksheet.defwidth", "70");
      String wdh = ReportEnv.getProperty("asset.worksheet.defheight", "18");
      acmd.addCommand(new PropertyCommand("dividerLocation", wt));
      acmd.addCommand(new PropertyCommand("defaultColWidth", wdw));
      acmd.addCommand(new PropertyCommand("defaultRowHeight", wdh));
   }
}
