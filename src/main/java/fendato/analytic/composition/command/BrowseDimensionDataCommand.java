/*
 * Builds a viewsheet command whose "values" entry is an ItemList copied from the given source
 * list, and getData returns that same list as the command's data.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

import java.util.List;

public class BrowseDimensionDataCommand extends ViewsheetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public BrowseDimensionDataCommand() {
   }
   
   /**
    * Constructor.
    */
   public BrowseDimensionDataCommand(List srcs) {
      this();
      ItemList srcList = new ItemList("values");
      
      // A null source list is treated as empty, so the command still carries an empty "values"
      // list.
      for(int i = 0; srcs != null && i < srcs.size(); i++) {
         srcList.addItem(srcs.get(i));
      }

      put("values", srcList);
   }

   /**
    * Gets the data.
    */
   public Object getData() {
      return get("values");
   }
}
