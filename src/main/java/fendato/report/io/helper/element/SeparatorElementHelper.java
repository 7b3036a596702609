/*
 * Reads a separator element from XML. It reuses the element from createElement or builds one with
 * 0, applies common attributes and the optional integer Style and SeparatorAdvance, then reads
 * properties.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.SeparatorElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class SeparatorElementHelper extends ElementHelper {
   public Object read(Element elem, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      SeparatorElementDef separator =
         (SeparatorElementDef) createElement(report);

      if(separator == null) {
         separator = new SeparatorElementDef(report, 0);
      }

      setElementAttributes(separator, elem, report);

      String temp = null;

      // A non-integer Style or SeparatorAdvance throws NumberFormatException out of read, and
      // absent ones keep the current values.
      if((temp = Tool.getAttribute(elem, "Style")) != null) {
         separator.setStyle(Integer.parseInt(temp));
      }

      if((temp = Tool.getAttribute(elem, "SeparatorAdvance")) != null) {
         separator.setSeparatorAdvance(Integer.parseInt(temp));
      }
      
      readProperties(separator, elem);

      return separator;
   }
}
