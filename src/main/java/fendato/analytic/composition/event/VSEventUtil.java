package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;

/**
 * Utilities of the viewsheet events.
 */
public class VSEventUtil {
   /**
    * Drop from a command the sub commands that a later equal sub command
    * (the same command for the same assembly) makes useless, so that only
    * the last stands.
    * @param command the command.
    */
   public static void shrinkCommand(AssetCommand command) {
      for(int i = command.getCommandCount() - 1; i > 0; i--) {
         AssetCommand cmd = command.getCommand(i);

         for(int j = i - 1; j >= 0; j--) {
            if(cmd.equals(command.getCommand(j))) {
               command.removeCommand(j);
               i--;
            }
         }
      }
   }
}
