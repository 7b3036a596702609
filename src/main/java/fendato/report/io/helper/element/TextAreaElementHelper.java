/*
 * Reads a text area form element from XML into a TextAreaElementDef, starting from createElement's
 * result or a new def when that returns null. The shared element, painter, property and
 * hidden-field readers run first, then the form attributes, then the element's body text, then the
 * onSubmit and onMouseDown handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.TextAreaElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class TextAreaElementHelper extends ElementHelper {
   @Override
   public Object read(Element elem, Object context) throws Exception {
      ReportSheet sheet = (ReportSheet)context;
      TextAreaElementDef def = (TextAreaElementDef)createElement(sheet);

      if(def == null) {
         def = new TextAreaElementDef(sheet, null, null, null);
      }

      setElementAttributes(def, elem, sheet);
      setPainterAttributes(def, elem);
      readProperties(def, elem);
      readHiddenFields(def, elem);

      def.setName(Tool.getAttribute(elem, "Name"));
      def.setForm(Tool.getAttribute(elem, "Form"));

      String value = Tool.getAttribute(elem, "Optional");

      // Flags here use equalsIgnoreCase("true"), so any other present value sets false, while an
      // absent attribute leaves the def's current value.
      if(value != null) {
         def.setOptional(value.equalsIgnoreCase("true"));
      }

      value = Tool.getAttribute(elem, "useDefault");

      if(value != null) {
         def.setWarningDefault(value.equalsIgnoreCase("true"));
      }

      value = Tool.getAttribute(elem, "warning");

      if(value != null) {
         def.setWarningMessage(value);
      }

      if((value = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
         def.setSubmitOnChange(value.equalsIgnoreCase("true"));
      }

      if((value = Tool.getAttribute(elem, "Enabled")) != null) {
         def.setEnabled(value.equalsIgnoreCase("true"));
      }

      if((value = Tool.getAttribute(elem, "Cols")) != null) {
         def.setCols(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Rows")) != null) {
         def.setRows(Integer.parseInt(value));
      }

      // readProperties runs again after the attribute setters above, so whatever it sets is
      // applied last.
      readProperties(def, elem);

      value = Tool.getValue(elem, false, false);

      // A missing body becomes the empty string, so setText never receives null.
      if(value == null) {
         value = "";
      }

      def.setText(value);
      readOnSubmit(def, elem);
      readOnMouseDown(def, elem);

      return def;
   }
}
