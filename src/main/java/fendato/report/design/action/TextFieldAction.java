package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.TextFieldElementDef;

/**
 * Insert a Text Field into the body of the template.
 */
public class TextFieldAction extends DesignAction {
   public TextFieldAction() {
      super("Text Field", "TextField");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      return new TextFieldElementDef(report, null, name, "");
   }
}
