/*
 * Builds a ChoiceElementDef from its XML node for a report sheet. The shared element, painter,
 * property, hidden-field and binding readers run first. The read method then sets name and form,
 * the optional Merged, Optional, useDefault, warning, SubmitOnChange and Enabled values, and the
 * selected item. Next it fills the choice and value arrays from child nodes, and last it reads the
 * submit and mouse-down handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.ChoiceElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChoiceElementHelper extends ElementHelper {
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
      ChoiceElementDef elem0 = (ChoiceElementDef) createElement(report);

      if(elem0 == null) {
         elem0 = new ChoiceElementDef(report, null, null, null, null);
      }

      setElementAttributes(elem0, elem, report);
      setPainterAttributes(elem0, elem);
      readProperties(elem0, elem);
      readHiddenFields(elem0, elem);
      readBindingAttr(elem0, elem);

      elem0.setName(Tool.getAttribute(elem, "Name"));
      elem0.setForm(Tool.getAttribute(elem, "Form"));

      String action = Tool.getAttribute(elem, "Merged");

      if(action != null) {
         elem0.setMerged(action.equalsIgnoreCase("true"));
      }

      action = Tool.getAttribute(elem, "Optional");

      if(action != null) {
         elem0.setOptional(action.equalsIgnoreCase("true"));
      }

      action = Tool.getAttribute(elem, "useDefault");

      if(action != null) {
         // The XML attribute is called useDefault, but its value goes to setWarningDefault.
         elem0.setWarningDefault(action.equalsIgnoreCase("true"));
      }

      String warning = Tool.getAttribute(elem, "warning");

      if(warning != null) {
         elem0.setWarningMessage(warning);
      }

      if((str = Tool.getAttribute(elem, "SubmitOnChange")) != null) {
         elem0.setSubmitOnChange(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "Enabled")) != null) {
         elem0.setEnabled(str.equalsIgnoreCase("true"));
      }

      // A SelectedItem child element wins over a SelectedItem attribute; the attribute is read
      // only when no such child exists, and with neither present the selected item is left as it
      // was.
      Element selected = Tool.getChildNodeByTagName(elem, "SelectedItem");

      if(selected != null) {
         elem0.setSelectedItem(Tool.getValue(selected));
      }
      else if(Tool.getAttribute(elem, "SelectedItem") != null) {
         elem0.setSelectedItem(Tool.getAttribute(elem, "SelectedItem"));
      }

      NodeList nodes = Tool.getChildNodesByTagName(elem, "Choice");
      // Each array is sized from the matching child count, so with no Choice children an empty
      // array, not null, is passed to setChoices; the same holds for Value below.
      String[] tokens = new String[nodes.getLength()];

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         tokens[i] = Tool.getValue(node);
      }

      elem0.setChoices(tokens);

      // Choices and values are collected separately in document order, so the third Value child
      // lines up with the third Choice child only as positioned in the XML.
      nodes = Tool.getChildNodesByTagName(elem, "Value");
      tokens = new String[nodes.getLength()];

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         tokens[i] = Tool.getValue(node);
      }

      elem0.setValues(tokens);

      readOnSubmit(elem0, elem);
      readOnMouseDown(elem0, elem);

      return elem0;
   }
}
