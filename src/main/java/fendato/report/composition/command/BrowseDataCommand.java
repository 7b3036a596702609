package fendato.report.composition.command;

import fendato.util.ItemList;

/**
 * BrowseDataCommand sends the distinct values of a column of a worksheet
 * table, for the user to pick a condition value from.
 */
public class BrowseDataCommand extends WorksheetCommand implements DataCommand {
   /**
    * Create a command, to be read from XML.
    */
   public BrowseDataCommand() {
      super();
   }

   /**
    * Create a command.
    * @param values the values, each as a string.
    */
   public BrowseDataCommand(ItemList values) {
      this();
      put("values", values);
   }

   /**
    * Get the values.
    */
   public Object getData() {
      return get("values");
   }
}
