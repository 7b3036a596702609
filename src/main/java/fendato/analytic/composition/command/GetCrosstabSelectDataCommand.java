/*
 * Viewsheet command that copies the given crosstab selection sources, in order, into an ItemList
 * stored under "srcs", and getData returns that list.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

import java.util.List;

public class GetCrosstabSelectDataCommand extends ViewsheetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetCrosstabSelectDataCommand() {
   }
   
   /**
    * Constructor.
    */
   public GetCrosstabSelectDataCommand(List srcs) {
      this();
      ItemList srcList = new ItemList("srcs");
      
      // A null source list is treated as empty, so "srcs" always holds a list after this
      // constructor.
      for(int i = 0; srcs != null && i < srcs.size(); i++) {
         srcList.addItem(srcs.get(i));
      }

      put("srcs", srcList);
   }

   /**
    * Gets the data.
    */
   public Object getData() {
      return get("srcs");
   }
}
