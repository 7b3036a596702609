/*
 * Reads a check box element for a report sheet from its XML node, in the same order as the button
 * reader. It reuses or creates a CheckBoxElementDef and applies the element, painter, property and
 * hidden-field attributes. It then sets name, form, text and the selection state, followed by the
 * optional flags and the submit and mouse-down handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.CheckBoxElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class CheckBoxElementHelper extends ElementHelper {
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
      CheckBoxElementDef elem0 = (CheckBoxElementDef) createElement(report);

      if(elem0 == null) {
         // The final false is passed to the constructor, but the Selected handling below sets the
         // selection in every case.
         elem0 = new CheckBoxElementDef(report, null, null, null, false);
      }

      setElementAttributes(elem0, elem, report);
      setPainterAttributes(elem0, elem);
      readProperties(elem0, elem);
      readHiddenFields(elem0, elem);

      elem0.setName(Tool.getAttribute(elem, "Name"));
      elem0.setForm(Tool.getAttribute(elem, "Form"));
      elem0.setText(Tool.getAttribute(elem, "Text"));
      // Unlike the other flags, Selected is always assigned: a missing attribute, or any value
      // other than "true" ignoring case, leaves the box unselected.
      elem0.setSelected((str = Tool.getAttribute(elem, "Selected")) != null &&
              str.equalsIgnoreCase("true"));

      if((str = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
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
