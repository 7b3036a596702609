/*
 * Reads a RunningTotalAttr from a DOM element by copying each attribute that is present into its
 * setter; an absent attribute leaves the object's default value in place.
 */
package fendato.report.io.helper;

import fendato.report.internal.RunningTotalAttr;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * Report running total attribute reader helper.
 * 
 */
public class RunningTotalHelper extends ReportHelper {
   /**
    * Read RunningTotalAttr from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      RunningTotalAttr total = new RunningTotalAttr();
      String att;

      if((att = Tool.getAttribute(elem, "name")) != null) {
         total.setName(att);
      }

      if((att = Tool.getAttribute(elem, "elementId")) != null) {
         total.setDataElement(att);
      }

      if((att = Tool.getAttribute(elem, "summaryColumn")) != null) {
         total.setSummaryColumn(att);
      }

      if((att = Tool.getAttribute(elem, "evaluateOnChange")) != null) {
         total.setEvaluateOnChange(att);
      }

      if((att = Tool.getAttribute(elem, "resetOnChange")) != null) {
         total.setResetOnChange(att);
      }

      // The XML attribute formula is stored as the summary command, so the attribute name and the
      // setter name differ here.
      if((att = Tool.getAttribute(elem, "formula")) != null) {
         total.setSummaryCommand(att);
      }

      return total;
   }
}
