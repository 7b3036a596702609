/*
 * Builds an area break element from its XML node for a report sheet. It takes the element that
 * createElement supplies, or a new AreaBreakElementDef when that is null. It then applies the
 * shared element attributes and reads the node's properties.
 */
package fendato.report.io.helper.element;

import fendato.report.AreaBreakElement;
import fendato.report.ReportSheet;
import fendato.report.internal.AreaBreakElementDef;
import fendato.report.io.helper.ElementHelper;

import org.w3c.dom.Element;

public class AreaBreakElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      AreaBreakElement elem0 = (AreaBreakElement) createElement(report);

      if(elem0 == null) {
         elem0 = new AreaBreakElementDef(report);
      }

      setElementAttributes(elem0, elem, report);
      readProperties(elem0, elem);

      return elem0;
   }
}
