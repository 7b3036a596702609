/*
 * Builds a parameter element from its XML element. Each attribute that is present is copied onto
 * the element, and absent ones keep its defaults. Optional children then supply a primitive schema
 * type, choice and value lists, and binding attributes. Numeric attributes are parsed directly, so
 * a malformed number throws out of read.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.internal.ParameterElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.io.helper.ElementHelper;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ParameterElementHelper parse the ReportElement specific parameter element
 * in the report xml file and create the reportelement object.
 */
public class ParameterElementHelper extends ElementHelper {
   /** 
    * Read ReportElement from xml element and target ReportSheet object.
    *
    * @param element a xml element representing a ReportElement
    * @param target a ReportSheet object
    *
    * @return ReportElement object
    */
   public Object read(Element element, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      // createElement may return null, and a new ParameterElementDef for the report is built then.
      ParameterElementDef parameter = (ParameterElementDef) createElement(report);
      String temp = null;
      Element doc = null;

      if(parameter == null) {
         parameter = new ParameterElementDef(report);
      }

      if((temp = Tool.getAttribute(element, "ID")) != null) {
         parameter.setID(temp);
      }

      if((temp = Tool.getAttribute(element, "Name")) != null) {
         parameter.setName(temp);
      }

      if((temp = Tool.getAttribute(element, "Label")) != null) {
         parameter.setLabel(temp);
      }

      if((temp = Tool.getAttribute(element, "defaultValue")) != null) {
         parameter.setDefaultValue(temp);
      }

      if((temp = Tool.getAttribute(element, "Dependence")) != null) {
         parameter.setDependence(temp);
      }

      if((temp = Tool.getAttribute(element, "Style")) != null) {
         parameter.setStyle(Integer.parseInt(temp));
      }
      
      // Only the exact lowercase "true" gives true here; "TRUE" or "yes" give false.
      if((temp = Tool.getAttribute(element, "SubmitOnChange")) != null) {
        parameter.setSubmitOnChange(temp.equals("true"));
      }
      if((temp = Tool.getAttribute(element, "Optional")) != null) {
        parameter.setOptional(temp.equals("true"));
      }
      // Size needs both width and height, and one alone is ignored. Both are floats, so
      // width="120.5" and height="30" give Size(120.5, 30).
      if(Tool.getAttribute(element, "width") != null
         && Tool.getAttribute(element, "height") != null) {
         String width = Tool.getAttribute(element, "width");
         String height = Tool.getAttribute(element, "height");
         parameter.setSize(new Size(Float.parseFloat(width),
                                Float.parseFloat(height)));
      }

      doc = Tool.getChildNodeByTagName(element, "element");

      // The type attribute of the element child names the primitive type that XSchema builds.
      if(doc != null) {
         parameter.setTypeNode(XSchema.createPrimitiveType(
            Tool.getAttribute(doc, "type")));
      }

      doc = Tool.getChildNodeByTagName(element, "Choices");

      if(doc != null) {
         NodeList list = Tool.getChildNodesByTagName(doc, "Choice");
         // The array has one slot per Choice child, in document order, each holding that node's
         // value from Tool.getValue. An empty Choices gives a zero-length array.
         Object[] choice = new Object[list.getLength()];

         for(int i = 0; i < list.getLength(); i++) {
            choice[i] = Tool.getValue(list.item(i));
         }

         parameter.setChoices(choice);
      }

      doc = Tool.getChildNodeByTagName(element, "Values");

      if(doc != null) {
         // Values are read the same way as choices, with one array slot per Value child.
         NodeList list = Tool.getChildNodesByTagName(doc, "Value");
         Object[] values = new Object[list.getLength()];

         for(int i = 0; i < list.getLength(); i++) {
            values[i] = Tool.getValue(list.item(i));
         }

         parameter.setValues(values);
      }

      doc = Tool.getChildNodeByTagName(element, "bindingAttr");

      if(doc != null) {
         // The binding attributes parse their own subtree. Without a bindingAttr child,
         // setBindingAttr is not called.
         BindingAttr bindingAttr = new BindingAttr();
         bindingAttr.parseXML(doc);
         parameter.setBindingAttr(bindingAttr);
      }

      return parameter;
   }
}
