package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

/**
 * NormalDataCommand is the most common DataCommand to use when data needs to be sent.
 *
 *
 */
public class NormalDataCommand extends AssetCommand implements DataCommand {
   /**
    * Returns the data.
    * @return the current data content.
    */
   public Object getData() {
      // No constructor here sets "data"; callers must put it under that key themselves.
      return get("data");
   }
}
