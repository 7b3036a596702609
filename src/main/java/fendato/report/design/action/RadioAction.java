/*
 * Supplies the radio button that DesignAction inserts into the body, named by the report's next
 * RadioButton ID.
 */
package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.RadioButtonElementDef;
import fendato.util.Catalog;

/**
 * Insert a Radio Button into the body of the template.
 */
public class RadioAction extends DesignAction {
   public RadioAction() {
      super("Radio Button", "RadioButton");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      // The ID is passed both as the name and as the last argument.
      return new RadioButtonElementDef(report, null, name, Catalog.getString("Radio Button"),
                                       false, name);
   }
}
