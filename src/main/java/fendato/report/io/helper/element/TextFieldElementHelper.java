/*
 * Reads a text field form element from XML into a TextFieldElementDef, reusing createElement's def
 * or building one when that returns null. The steps match the text area reader, except that the
 * initial text comes from a Text attribute and MaxLength takes the place of Rows.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.TextFieldElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class TextFieldElementHelper extends ElementHelper {
   @Override
   public Object read(Element elem, Object context) throws Exception {
      ReportSheet sheet = (ReportSheet)context;
      TextFieldElementDef def = (TextFieldElementDef)createElement(sheet);

      if(def == null) {
         def = new TextFieldElementDef(sheet, null, null, null);
      }

      setElementAttributes(def, elem, sheet);
      setPainterAttributes(def, elem);
      readProperties(def, elem);
      readHiddenFields(def, elem);

      // Name, Form and Text are set without a null check, unlike the attributes below, which are
      // applied only when present.
      def.setName(Tool.getAttribute(elem, "Name"));
      def.setForm(Tool.getAttribute(elem, "Form"));
      def.setText(Tool.getAttribute(elem, "Text"));

      String value = Tool.getAttribute(elem, "Optional");

      // Flags use equalsIgnoreCase("true"): any other present value sets false, and an absent
      // attribute leaves the def's current value.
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

      if((value = Tool.getAttribute(elem, "MaxLength")) != null) {
         def.setMaxLength(Integer.parseInt(value));
      }

      // readProperties runs a second time, after the setters above, so whatever it sets is applied
      // last.
      readProperties(def, elem);
      readOnSubmit(def, elem);
      readOnMouseDown(def, elem);

      return def;
   }
}
