/*
 * Reads a newline element. It takes a prototype or a new NewlineElementDef with count 1 and break
 * false, then applies common attributes, the optional Count, the break flag and generic
 * properties.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.NewlineElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class NewlineElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      NewlineElementDef newline = (NewlineElementDef) createElement(report);

      if (newline == null) {
        newline = new NewlineElementDef(report, 1, false);
      }

      setElementAttributes(newline, element, report);

      String attr = Tool.getAttribute(element, "Count");

      if (attr != null) {
        // A non-numeric Count throws NumberFormatException out of read.
        newline.setCount(Integer.parseInt(attr));
      }
      // "Break" wins when present and is compared case-sensitively, so "True" gives false. "Block"
      // is read only when "Break" is absent and is inverted: "false" sets break true, and any
      // other value sets it false.
      if ((attr = Tool.getAttribute(element, "Break")) != null) {
        newline.setBreak(attr.equals("true"));      
      }
      else if ((attr = Tool.getAttribute(element, "Block")) != null) {
        newline.setBreak(attr.equals("false"));
      }

      readProperties(newline, element);

      return newline;
   }
}
