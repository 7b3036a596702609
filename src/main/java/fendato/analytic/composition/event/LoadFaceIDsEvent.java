/*
 * Sends the client the prefix IDs of four assembly kinds (gauge, thermometer, sliding scale,
 * cylinder), each in its own LoadFaceIDsCommand tagged with a fixed string, and then one more
 * command that carries every available font name. The fonts are joined into a single
 * semicolon-separated string that is the only item of an ItemList.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.LoadFaceIDsCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.BinaryEvent;
import fendato.report.design.viewsheet.cylinder.VSCylinder;
import fendato.report.design.viewsheet.gauge.VSGauge;
import fendato.report.design.viewsheet.slidingscale.VSSlidingScale;
import fendato.report.design.viewsheet.thermometer.VSThermometer;
import fendato.report.internal.Common;
import fendato.util.Catalog;
import fendato.util.ItemList;

public class LoadFaceIDsEvent extends AssetEvent implements BinaryEvent {
   public LoadFaceIDsEvent() {}

   public String getName() {
      return Catalog.getCatalog().getString("Load Face Ids");
   }

   public void process(AssetCommand command) throws Exception{

      String[] ids = VSGauge.getPrefixIDs();
         command.addCommand(new LoadFaceIDsCommand("113",ids));
      ids = VSThermometer.getPrefixIDs();
         command.addCommand(new LoadFaceIDsCommand("114",ids));
      ids = VSSlidingScale.getPrefixIDs();
         command.addCommand(new LoadFaceIDsCommand("115",ids));
      ids = VSCylinder.getPrefixIDs();
         command.addCommand(new LoadFaceIDsCommand("116",ids));
      String[] fonts = Common.getAllFonts();
      
      ItemList fontList = new ItemList("300");
      StringBuffer sb = new StringBuffer();

      // Separators go only between names, so fonts {"A","B"} become "A;B" with no trailing
      // semicolon, and an empty font array yields one empty-string item.
      for(int i = 0; i < fonts.length ; i++) {
         sb.append(fonts[i]);
         if(i < fonts.length - 1) {
            sb.append(";");
         }
      }

      fontList.addItem(sb.toString());

      command.addCommand(new LoadFaceIDsCommand(fontList));
   }
}
