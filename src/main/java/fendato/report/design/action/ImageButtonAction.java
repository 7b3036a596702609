package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.ImageButtonElementDef;

/**
 * Insert a Image Button into the body of the template.
 */
public class ImageButtonAction extends DesignAction {
   public ImageButtonAction() {
      super("Image Button", "ImageButton");
   }

   protected ReportElement createElement(ReportSheet report, String name) {
      return new ImageButtonElementDef(report, null, name);
   }
}
