package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.TextAreaElementDef;

/**
 * Insert a Text Area into the body of the template.
 */
public class TextAreaAction extends DesignAction {
   public TextAreaAction() {
      super("Text Area", "TextArea");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      return new TextAreaElementDef(report, null, name, "");
   }
}
