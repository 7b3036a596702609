/*
 * Supplies the button that DesignAction inserts into the body, named with the report's next Button
 * ID.
 */
package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.ButtonElementDef;
import fendato.util.Catalog;

/**
 * Insert a Button into the body of the template.
 */
public class ButtonAction extends DesignAction {
   public ButtonAction() {
      super("Button", "Button");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      // The caption starts as the localized word Button.
      return new ButtonElementDef(report, null, name, Catalog.getString("Button"));
   }
}
