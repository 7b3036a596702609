package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * GetScheduleCyclesCommand is used to retrieve schedule task cycles from a
 * vsobject.
 *
 *
 */
public class GetScheduleCyclesCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetScheduleCyclesCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetScheduleCyclesCommand(String[] cycles) {
      this();

      final ItemList list = new ItemList("cycles");

      // A null array gives an empty "cycles" list, so getData returns a list after this
      // constructor.
      for(int i = 0; cycles != null && i < cycles.length; ++i) {
         list.addItem(cycles[i]);
      }

      put("cycles", list);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      // Returns the ItemList of cycle names.
      return get("cycles");
   }
}
