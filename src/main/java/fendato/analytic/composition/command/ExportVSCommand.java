package fendato.analytic.composition.command;

/**
 * Export viewsheet command.
 */
public class ExportVSCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public ExportVSCommand() {
   }

   /**
    * Constructor.
    * @param url the export url.
    */
   public ExportVSCommand(String url) {
      this();
      put("url", url);
   }
}
