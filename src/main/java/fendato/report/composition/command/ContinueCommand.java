/*
 * Carries an element id and a loading flag, both stored as strings, and declares no execute
 * method.
 */
package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;

public class ContinueCommand extends AssetCommand {
   public ContinueCommand() {
   }

   public ContinueCommand(int eid, boolean loading) {
      put("eid", eid + "");
      put("loading", loading + "");
   }
}
