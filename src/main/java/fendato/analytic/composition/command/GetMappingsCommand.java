package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

import java.util.Arrays;

/**
 * GetMappingsCommand is used to retrieve selection mappings from a vsobject.
 *
 *
 */
public class GetMappingsCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetMappingsCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetMappingsCommand(String[] mappings) {
      this();

      ItemList list = new ItemList("mappings");
      // mappings must not be null, because Arrays.asList throws NullPointerException on a null
      // array.
      list.addAllItems(Arrays.asList(mappings));
      put("mappings", list);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      // Returns the ItemList built in the constructor, or null if the no-argument constructor was
      // used.
      return get("mappings");
   }
}
