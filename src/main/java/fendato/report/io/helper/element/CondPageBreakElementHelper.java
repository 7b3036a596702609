/*
 * Reads a conditional page break element from its XML node. It reuses the element from
 * createElement or creates a CondPageBreakElementDef, passing 1 to its constructor. It applies the
 * shared element attributes, replaces the height from CondHeight when that is present, and then
 * reads properties.
 */
package fendato.report.io.helper.element;

import fendato.report.CondPageBreakElement;
import fendato.report.ReportSheet;
import fendato.report.internal.CondPageBreakElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class CondPageBreakElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      CondPageBreakElement elem0 = (CondPageBreakElement) createElement(report);

      if(elem0 == null) {
         elem0 = new CondPageBreakElementDef(report, 1);
      }

      setElementAttributes(elem0, elem, report);

      String str;

      if((str = Tool.getAttribute(elem, "CondHeight")) != null) {
         // A CondHeight of "2.5" sets 2.5; non-numeric text makes Double.valueOf throw
         // NumberFormatException, which leaves read through its throws clause.
         elem0.setCondHeight(Double.valueOf(str).doubleValue());
      }

      readProperties(elem0, elem);

      return elem0;
   }
}
