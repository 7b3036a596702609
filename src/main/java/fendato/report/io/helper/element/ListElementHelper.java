/*
 * Reads a list element. It takes a prototype or a new ListElementDef and applies common and
 * painter attributes, properties, hidden fields and binding attributes. It then sets Name and Form
 * and the optional flags and warning settings. Three child lists follow, "SelectedItem", "Choice"
 * and "Value", each read in document order into a String array. Submit and mouse-down handlers are
 * read last.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.ListElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      ListElementDef listElement = (ListElementDef) createElement(report);

      if (listElement == null) {
        listElement = new ListElementDef(report, null, null, null, null);
      }
      setElementAttributes(listElement, element, report);
      setPainterAttributes(listElement, element);
      readProperties(listElement, element);
      readHiddenFields(listElement, element);
      readBindingAttr(listElement, element);
 
      // Both are set even when the attribute is absent.
      listElement.setName(Tool.getAttribute(element, "Name"));
      listElement.setForm(Tool.getAttribute(element, "Form"));

      String attr;

      if ((attr = Tool.getAttribute(element, "Merged")) != null) {
        listElement.setMerged(attr.equalsIgnoreCase("true"));
      }

      if ((attr = Tool.getAttribute(element, "Optional")) != null) {
        listElement.setOptional(attr.equalsIgnoreCase("true"));
      }

      if ((attr = Tool.getAttribute(element, "useDefault")) != null) {
        // The "useDefault" attribute controls setWarningDefault, and "warning" supplies the
        // warning text.
        listElement.setWarningDefault(attr.equalsIgnoreCase("true"));
      }

      if ((attr = Tool.getAttribute(element, "warning")) != null) {
        listElement.setWarningMessage(attr);
      }

      if ((attr = Tool.getAttribute(element, "SubmitOnChange")) != null) {
        // Every boolean flag here is true only for "true" in any case; an absent attribute leaves
        // the setting unchanged.
        listElement.setSubmitOnChange(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(element, "Enabled")) != null) {
         listElement.setEnabled(attr.equalsIgnoreCase("true"));
      }

      NodeList children =
        Tool.getChildNodesByTagName(element, "SelectedItem");
      // Each array is sized to the child count, so no matching children give an empty array rather
      // than null.
      String[] selected = new String[children.getLength()];

      for (int i = 0; i < children.getLength(); i++) {
        selected[i] = Tool.getValue((Element) children.item(i));
            
        // The literal text "null" becomes a real null entry, so a selection can hold null.
        if("null".equals(selected[i])) {
           selected[i] = null;
        }
      }

      listElement.setSelectedItems(selected);

      // Choices and values are read independently; this method does not compare their counts, so
      // entry i of each array comes from the i-th child of that tag.
      children = Tool.getChildNodesByTagName(element, "Choice");

      String[] choices = new String[children.getLength()];

      for (int i = 0; i < children.getLength(); i++) {
        choices[i] = Tool.getValue((Element) children.item(i));
      }

      listElement.setChoices(choices);

      children = Tool.getChildNodesByTagName(element, "Value");

      String[] values = new String[children.getLength()];

      for (int i = 0; i < children.getLength(); i++) {
        values[i] = Tool.getValue((Element) children.item(i));
      }

      listElement.setValues(values);
      readOnSubmit(listElement, element);
      readOnMouseDown(listElement, element);

      return listElement;
   }
}
