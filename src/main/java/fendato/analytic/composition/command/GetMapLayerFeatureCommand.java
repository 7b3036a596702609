/*
 * Asset command tagged with a command name under "cmdname"; callers attach layer feature names and
 * keys afterwards through the two setters, each of which stores its ItemList under its own key.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

public class GetMapLayerFeatureCommand extends AssetCommand implements DataCommand {
   /**
    * Constructor.
    */
   public GetMapLayerFeatureCommand() {
   }
   
   /**
    * Constructor.
    */
   public GetMapLayerFeatureCommand(String nm) {
      this();
      put("cmdname", nm);
   }
   
   /**
    * Sets the names.
    */
   public void setNames(ItemList names) {
      put("layerFeatureNames", names);
   }
   
   /**
    * Set the keys.
    */
   public void setKeys(ItemList keys) {
      put("layerFeatureKeys", keys);
   }

   /**
    * Gets the data.
    */
   @Override
   public Object getData() {
      // The names and keys travel only as keyed entries, so getData always returns null.
      return null;
   }
}
