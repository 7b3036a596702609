/*
 * Reads a page break element. It uses a prototype from createElement or a new PageBreakElementDef,
 * then applies only common attributes and generic properties. The variable uses the
 * PageBreakElement type, so both sources fit.
 */
package fendato.report.io.helper.element;

import fendato.report.PageBreakElement;
import fendato.report.ReportSheet;
import fendato.report.internal.PageBreakElementDef;
import fendato.report.io.helper.ElementHelper;

import org.w3c.dom.Element;

public class PageBreakElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      PageBreakElement pageBreak =
         (PageBreakElement) createElement(report);

      if (pageBreak == null) {
        pageBreak = new PageBreakElementDef(report);
      }

      setElementAttributes(pageBreak, element, report);
      readProperties(pageBreak, element);

      return pageBreak;
   }
}
