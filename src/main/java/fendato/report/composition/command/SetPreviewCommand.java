/*
 * Worksheet command that stores a name, vid and assembly under keys of the same names, and defines
 * no execute of its own.
 */
package fendato.report.composition.command;

public class SetPreviewCommand extends WorksheetCommand {
   public SetPreviewCommand() {}

   public SetPreviewCommand(String name, String vid, String assembly) {
      this();

      put("name", name);
      put("vid", vid);
      put("assembly", assembly);
   }
}
