/*
 * Reads a date combo element for a report sheet from its XML node. The read method reuses or
 * creates a DateComboElementDef and applies the shared element, painter, property and hidden-field
 * readers. It then sets name and form, followed by the prompt flags, the initial date, and the
 * submit, enabled, optional and warning settings. It finishes with the properties and the submit
 * and mouse-down handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.DateComboElementDef;
import fendato.report.internal.DateComboPainter;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class DateComboElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      DateComboElementDef elem0;
      ReportSheet report = (ReportSheet) obj;
      String action;
      elem0 = (DateComboElementDef) createElement(report);

      if(elem0 == null) {
         elem0 = new DateComboElementDef(report, null, null, null);
      }

      setElementAttributes(elem0, elem, report);
      setPainterAttributes(elem0, elem);
      readProperties(elem0, elem);
      readHiddenFields(elem0, elem);

      elem0.setName(Tool.getAttribute(elem, "Name"));
      elem0.setForm(Tool.getAttribute(elem, "Form"));

      // The painter is fetched after setPainterAttributes so its parse method can convert the Date
      // text; the cast throws ClassCastException if the element's painter is not a
      // DateComboPainter.
      DateComboPainter chkpainter =
              (DateComboPainter)elem0.getPainter();

      if((action = Tool.getAttribute(elem, "PromptTime")) != null) {
         elem0.setPromptTime(action.equalsIgnoreCase("true"));
      }

      if((action = Tool.getAttribute(elem, "PromptDate")) != null) {
         elem0.setPromptDate(action.equalsIgnoreCase("true"));
      }

      if((action = Tool.getAttribute(elem, "Date")) != null) {
         // Format is looked up only when Date is present and may be null when absent; how a null
         // format is handled is left to the painter's parse.
         elem0.setDate(chkpainter.parse(action,
                 Tool.getAttribute(elem, "Format")));
      }

      if((action = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
         elem0.setSubmitOnChange(action.equalsIgnoreCase("true"));
      }

      if((action = Tool.getAttribute(elem, "Enabled")) != null) {
         elem0.setEnabled(action.equalsIgnoreCase("true"));
      }

      if((action = Tool.getAttribute(elem, "Optional")) != null) {
         elem0.setOptional(action.equalsIgnoreCase("true"));
      }

      action = Tool.getAttribute(elem, "useDefault");

      if(action != null) {
         // The XML attribute is called useDefault, but its value goes to setWarningDefault, as in
         // the choice reader.
         elem0.setWarningDefault(action.equalsIgnoreCase("true"));
      }

      String warning = Tool.getAttribute(elem, "warning");

      if(warning != null) {
         elem0.setWarningMessage(warning);
      }

      readProperties(elem0, elem);
      readOnSubmit(elem0, elem);
      readOnMouseDown(elem0, elem);

      return elem0;
   }
}
