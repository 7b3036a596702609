package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * GetTablesCommand is used to get the list of all
 * possible tables from a vsobject.
 *
 *
 */
public class GetTablesCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetTablesCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetTablesCommand(String[] tables) {
      this();

      ItemList list = new ItemList("tables");

      // A null array gives an empty "tables" list rather than no key.
      for(int i = 0; tables != null && i < tables.length; i++) {
         list.addItem(tables[i]);
      }

      put("tables", list);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("tables");
   }
}
