/*
 * Builds a form element from a report's DOM element. It takes a prototype from createElement, or a
 * new FormElementDef bound to the report, and applies four readers in order: common element
 * attributes, the form styling attributes, generic properties and binding attributes. Child
 * elements are scanned after that. A "Form" child replaces the element's form with a
 * DefaultFormLens filled from label|field lines, but only when the element is embedded. "TextID"
 * children register a text ID for a label.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.StyleFont;
import fendato.report.internal.FormElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.report.lens.AttributeFormLens;
import fendato.report.lens.DefaultFormLens;
import fendato.util.Tool;

import java.awt.Color;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      DefaultFormLens form = new DefaultFormLens();
      FormElementDef formDetail = (FormElementDef) createElement(report);

      if (formDetail == null) {
         formDetail = new FormElementDef(report);
      }

      setElementAttributes(formDetail, element, report);
      // This must run before the child loop because it reads the Embedded attribute, which the
      // loop checks on each "Form" child; it also styles the lens that getForm returns at this
      // point.
      readFormProperties(formDetail, element);
      readProperties(formDetail, element);
      readBindingAttr(formDetail, element);

      NodeList children = element.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
	  if(!(children.item(i) instanceof Element)) {
	      continue;
	  }

	  Element child = (Element) children.item(i);

	  // A "Form" child on an element that is not embedded matches neither branch, since its tag is
	  // not "TextID", and is skipped.
	  if(formDetail.isEmbedded() && child.getTagName().equals("Form")) {
	      // A non-numeric "Fields" value makes parseInt throw NumberFormatException, which ends
	      // the whole read.
	      form.setFieldCount(Integer.parseInt(Tool.getAttribute(child, "Fields")));
	      String value = Tool.getValue(child);
	      // With "\n\r" as delimiters, blank lines produce no tokens, so
	      // "Name|name\r\n\r\nAge|age" yields exactly two pairs, stored at indexes 0 and 1.
	      StringTokenizer tok = new StringTokenizer(value, "\n\r");
	      int idx = 0;

	      while(tok.hasMoreTokens()) {
		  String str = tok.nextToken();
		  // The first piece becomes the label and the second the field; a line that splits into
		  // fewer than two pieces makes cur[1] throw ArrayIndexOutOfBoundsException.
		  String cur[] = Tool.split(str, '|');

		  form.setLabel(idx, cur[0]);
		  form.setField(idx, cur[1]);
		  idx++;
	      }

	      formDetail.setForm(form);
	  }
	  else if (child.getTagName().equals("TextID")) {
	      formDetail.setTextID(Tool.getAttribute(child, "Label"),
			     Tool.getAttribute(child, "ID"));
	  }
      }

      return formDetail;
   }

   /**
    * Read the properties of a form.
    * @param formElement the specified form element.
    * @param pnode the specified parent node.
    */
   private void readFormProperties(FormElementDef formElement, Element pnode)
      throws Exception {
      // The cast requires the element's current form to be an AttributeFormLens; all label and
      // field styling below is set through it.
      AttributeFormLens aform = (AttributeFormLens) formElement.getForm();
      String attr;

      // layout
      if((attr = Tool.getAttribute(pnode, "Layout")) != null) {
	 // Numeric attributes are parsed without a catch, so a malformed value propagates as
	 // NumberFormatException to the caller of read.
	 formElement.setLayout(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(pnode, "FieldPerRow")) != null) {
	 aform.setFieldPerRow(Integer.parseInt(attr));
      }

      // label properties
      if((attr = Tool.getAttribute(pnode, "LabelFont")) != null) {
	 aform.setLabelFont(StyleFont.decode(attr));
      }

      if((attr = Tool.getAttribute(pnode, "LabelForeground")) != null) {
	 // A color is stored as one integer: new Color(int) takes red from bits 16-23, green from bits
	 // 8-15 and blue from bits 0-7, so 16711680 gives pure red.
	 aform.setLabelForeground(new Color(Integer.parseInt(attr)));
      }

      if((attr = Tool.getAttribute(pnode, "LabelBackground")) != null) {
	 aform.setLabelBackground(new Color(Integer.parseInt(attr)));
      }

      // field properties
      if((attr = Tool.getAttribute(pnode, "FieldFont")) != null) {
	 aform.setFont(StyleFont.decode(attr));
      }

      if((attr = Tool.getAttribute(pnode, "FieldForeground")) != null) {
	 aform.setForeground(new Color(Integer.parseInt(attr)));
      }

      if((attr = Tool.getAttribute(pnode, "FieldBackground")) != null) {
	 aform.setBackground(new Color(Integer.parseInt(attr)));
      }

      if((attr = Tool.getAttribute(pnode, "Underline")) != null) {
	 aform.setUnderline(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(pnode, "EmbedWidth")) != null) {
	 // Boolean.valueOf is true only for "true" in any case; any other text, such as "yes", gives
	 // false.
	 formElement.setEmbedWidth(Boolean.valueOf(attr));
      }

      if((attr = Tool.getAttribute(pnode, "Embedded")) != null) {
	 formElement.setEmbedded(Boolean.valueOf(attr));
      }

      if((attr = Tool.getAttribute(pnode, "FixedWidths")) != null) {
	 // "100,50,80" becomes {100, 50, 80}; each piece must parse as an int, or the read fails.
	 String[] strs = Tool.split(attr, ',');
	 int[] widths = new int[strs.length];
	 
	 for(int i = 0; i < widths.length; i++) {
	    widths[i] = Integer.parseInt(strs[i]);
	 }

	 formElement.setFixedWidths(widths);
      }
   }
}
