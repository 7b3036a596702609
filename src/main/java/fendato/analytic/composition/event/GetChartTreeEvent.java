/*
 * Builds an XML tree of chart types for the client. A "Charts" root node holds one branch per
 * group from ChartConfig.getAllGroups, and each branch holds a leaf for every chart type whose
 * group number equals that branch's index, with the display name as label and the type number as
 * data. The finished string is sent in a GetChartTreeCommand.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetChartTreeCommand;
import fendato.report.chart.ChartConfig;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.util.Catalog;

import java.io.StringWriter;

public class GetChartTreeEvent extends AssetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Chart Tree");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all changed assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   public void process(AssetCommand command) throws Exception {
      int[] tmp = ChartConfig.getChartTypes();
      String[] groups = ChartConfig.getAllGroups();
      StringWriter sbr = new StringWriter();

      sbr.write("<charttree>");

      // charts root
      sbr.write("<node label=\"Charts\" isBranch=\"true\">");

      for(int i = 0; i < groups.length; i++) {
         // group node
         sbr.write("<node label=\"" + groups[i] + "\" isBranch=\"true\">");

         // individual chart types
         for(int j = 0; j < tmp.length; j++) {
            // Groups are matched by array position, so a type in group 1 lands under groups[1]; a
            // type whose group lies outside 0 to groups.length-1 appears in no branch.
            if(ChartConfig.getGroup(tmp[j]) == i) {
               sbr.write("<node label=\"" + ChartConfig.getDisplayName(tmp[j]) +
                         "\" data=\"" + tmp[j] + "\"/>");
            }
         }

         sbr.write("</node>");
      }

      sbr.write("</node>");
      sbr.write("</charttree>");
      sbr.flush();

      String tree = sbr.toString();
      GetChartTreeCommand cgcmd = new GetChartTreeCommand(tree);
      command.addCommand(cgcmd);
   }
}
