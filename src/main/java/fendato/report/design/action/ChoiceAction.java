package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.ChoiceElementDef;

/**
 * Insert a Choice into the body of the template.
 */
public class ChoiceAction extends DesignAction {
   public ChoiceAction() {
      super("Choice", "Choice");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      return new ChoiceElementDef(report, null, name, null, new Object[0]);
   }
}
