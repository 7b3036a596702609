/*
 * Reads a button element for a report sheet from its XML node. The read method reuses the element
 * from createElement or makes an empty ButtonElementDef. It applies the shared element, painter,
 * property and hidden-field readers, then sets the button's name, form, text and optional flags.
 * It reads properties again and then the submit and mouse-down handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.ButtonElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class ButtonElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      String str;
      ButtonElementDef elem0 = (ButtonElementDef) createElement(report);

      if(elem0 == null) {
         elem0 = new ButtonElementDef(report, null, null, null);
      }

      setElementAttributes(elem0, elem, report);
      setPainterAttributes(elem0, elem);
      readProperties(elem0, elem);
      readHiddenFields(elem0, elem);

      // Name, Form and Text are assigned even when the attribute is absent, so a missing one
      // becomes null rather than keeping an earlier value.
      elem0.setName(Tool.getAttribute(elem, "Name"));
      elem0.setForm(Tool.getAttribute(elem, "Form"));
      elem0.setText(Tool.getAttribute(elem, "Text"));

      if((str = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
         // equalsIgnoreCase makes "TRUE" or "True" count as true; any other present value means
         // false, and an absent attribute leaves the setting alone.
         elem0.setSubmitOnChange(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "Enabled")) != null) {
         elem0.setEnabled(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "TextID")) != null) {
         elem0.setTextID(str);
      }

      readProperties(elem0, elem);
      readOnSubmit(elem0, elem);
      readOnMouseDown(elem0, elem);

      return elem0;
   }
}
