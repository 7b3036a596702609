package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemMap;

/**
 * LoadMappingCommand is used to retrieve mapping info from a vsobject.
 *
 *
 */
public class LoadMappingCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public LoadMappingCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public LoadMappingCommand(ItemMap map) {
      this();
      // The map is stored as given under "mapping", the key that getData reads back.
      put("mapping", map);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("mapping");
   }
}
