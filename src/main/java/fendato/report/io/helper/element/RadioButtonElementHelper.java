/*
 * Reads a radio button element from XML. It reuses the element from createElement or builds an
 * empty one, then applies common attributes and name, form, text and group. The boolean flags and
 * text ID follow, and the submit and mouse-down handlers are read last.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.RadioButtonElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class RadioButtonElementHelper extends ElementHelper {
   public Object read(Element elem, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      RadioButtonElementDef el =
         (RadioButtonElementDef) createElement(report);
      
      if(el == null) {
         el = new RadioButtonElementDef(report, null, null, null, false, null);
      }

      setElementAttributes(el, elem, report);
      setPainterAttributes(el, elem);

      readProperties(el, elem);
      readHiddenFields(el, elem);

      // These four are set unconditionally, so an absent attribute passes null.
      el.setName(Tool.getAttribute(elem, "Name"));
      el.setForm(Tool.getAttribute(elem, "Form"));
      el.setText(Tool.getAttribute(elem, "Text"));
      el.setGroup(Tool.getAttribute(elem, "Group"));

      String str = Tool.getAttribute(elem, "Selected");
      // Selected is false when absent, and every flag here compares with "true" ignoring case.
      el.setSelected(str != null && str.equalsIgnoreCase("true"));

      // SubmitOnChange and Enabled change only when present.
      if((str = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
         el.setSubmitOnChange(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "Enabled")) != null) {
         el.setEnabled(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "TextID")) != null) {
         el.setTextID(str);
      }
      
      readProperties(el, elem);
      readOnSubmit(el, elem);
      readOnMouseDown(el, elem);
      
      return el;
   }
}
