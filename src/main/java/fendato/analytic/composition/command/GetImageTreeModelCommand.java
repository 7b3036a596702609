/*
 * Asset command that holds an image tree model, passed in as a string, under the "model" key and
 * returns it unchanged from getData.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

public class GetImageTreeModelCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetImageTreeModelCommand() {
   }
   
   /**
    * Constructor.
    */
   public GetImageTreeModelCommand(String treemodel) {
      this();
      put("model", treemodel);
   }

   /**
    * Gets the data.
    */
   public Object getData() {
      return get("model");
   }
}
