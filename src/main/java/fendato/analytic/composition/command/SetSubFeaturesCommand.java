package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * SetSubFeaturesCommand carries a list of sub-features as its data.
 *
 */
public class SetSubFeaturesCommand extends AssetCommand implements DataCommand {
   /**
    * Constructor.
    */
   public SetSubFeaturesCommand() {
      super();
   }

   /**
    * Constructor.
    * @param list an itemlist of the parent and sub-features, it is a 
    * ItemList of pair list.
    */
   public SetSubFeaturesCommand(ItemList list) {
      this();
      // The item list is kept under "features", and getData reads it from that same key.
      put("features", list);
   }

   /**
    * Get the data if there is any. Otherwise, return <tt>null</tt>.
    * @return the data if there is any, otherwise, return <tt>null</tt>.
    */
   public Object getData() {
      // This is the list stored by the constructor. It is absent when the no-arg constructor was
      // used and nothing was put.
      return get("features");
   }
}
