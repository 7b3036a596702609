package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.CSVInfo;

/**
 * GetCSVInfoCommand gives the client how the server reads the uploaded CSV
 * file, for the user to check before the file is imported.
 */
public class GetCSVInfoCommand extends AssetCommand implements DataCommand {
   /**
    * Create a command.
    */
   public GetCSVInfoCommand() {
      super();
   }

   /**
    * Create a command.
    * @param info how the file is read.
    */
   public GetCSVInfoCommand(CSVInfo info) {
      this();
      put("info", info);
   }

   /**
    * Get how the file is read.
    */
   public Object getData() {
      return get("info");
   }
}
