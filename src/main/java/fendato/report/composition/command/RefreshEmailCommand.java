package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;

/**
 * RefreshEmailCommand gives the client the modules ("modules": the
 * comma-separated permission names the user may read) whose assets may be
 * sent by e-mail.
 */
public class RefreshEmailCommand extends AssetCommand {
   /**
    * Create a refresh email command.
    */
   public RefreshEmailCommand() {
      super();
   }
}
