/*
 * Supplies the check box that DesignAction inserts into the body, named with the report's next
 * CheckBox ID.
 */
package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.CheckBoxElementDef;
import fendato.util.Catalog;

/**
 * Insert a Check Box into the body of the template.
 */
public class CheckBoxAction extends DesignAction {
   public CheckBoxAction() {
      super("Check Box", "CheckBox");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      // The caption starts as the localized label Check Box.
      return new CheckBoxElementDef(report, null, name, Catalog.getString("Check Box"), false);
   }
}
