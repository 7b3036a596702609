package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * GetMapLayersCommand is used to retrieve all multi map layers information from a
 * vsobject.
 *
 *
 */
public class GetMapLayersCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetMapLayersCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetMapLayersCommand(ItemList layerNames) {
      this();
      // The list is stored as given under "layerNames"; getData returns null, so readers fetch it
      // by key.
      put("layerNames", layerNames);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return null;
   }
}
