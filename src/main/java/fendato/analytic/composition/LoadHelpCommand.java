package fendato.analytic.composition;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

/**
 * LoadHelpCommand is a command that carries a help model.
 */
public class LoadHelpCommand extends AssetCommand implements DataCommand {

   /**
    * Create a LoadHelpCommand.
    */
   public LoadHelpCommand() {
   }

   /**
    * Create a LoadHelpCommand.
    */
   public LoadHelpCommand(HelpModel model) {
      // The model is stored under "data", the key getData reads; the no-arg constructor leaves it
      // unset.
      put("data", model);
   }

   /**
    * Get the data.
    */
   public Object getData() {
      return get("data");
   }
}
