package fendato.util.internal;

/**
 * The file chooser filter of report files under the package the JBuilder
 * add-in's dialogs import it from (fendato.util.gui.ReportFileFilter).
 */
public class ReportFileFilter extends fendato.util.gui.ReportFileFilter {
   /**
    * Create a filter.
    * @param ext the extension, without the dot.
    * @param desc the description shown in the chooser.
    */
   public ReportFileFilter(String ext, String desc) {
      super(ext, desc);
   }
}
