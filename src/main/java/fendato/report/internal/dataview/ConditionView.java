/*
 * Holds a named condition view with a description and one ConditionAttr, and moves it to and from
 * XML. writeXML emits a conditionView element: the escaped name, a CDATA description, then the
 * attribute's own XML. parseXML reads those same parts back, and clone rebuilds a view from the
 * current values.
 */
package fendato.report.internal.dataview;

import fendato.report.internal.binding.ConditionAttr;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConditionView is to hold an selection view of the data model.
 */
public class ConditionView extends AbstractView {
   /**
    * Constructor.
    */
   public ConditionView() {
      this("");
   }

   /**
    * Constructor.
    */
   public ConditionView(String name) {
      setName(name);
   }

   /**
    * Get the condition attribute.
    */
   public ConditionAttr getConditionAttr() {
      return conditionAttr;
   }

   /**
    * Set the condition attribute.
    * @param value the specified condition attribute.
    */
   public void setConditionAttr(ConditionAttr value) {
      this.conditionAttr = value;
   }

   /**
    * Clone the object.
    */
   @Override
   public Object clone() {
      ConditionView value = new ConditionView();

      value.setName(getName());
      value.setDescription(getDescription());
      value.setConditionAttr((ConditionAttr) getConditionAttr().clone());

      return value;
   }

   /**
    * Create XML element.
    */
   @Override
   public void writeXML(PrintWriter pw) {
      pw.println("<conditionView name=\"" + Tool.escape(getName()) + "\">");
      pw.println("<description><![CDATA[" + getDescription() + "]]></description>");

      if(conditionAttr!=null)
         conditionAttr.writeXML(pw);       

      pw.println("</conditionView>");
   }

   /**
    * Parse element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList filters;
      Element filter;
      String s;

      // The name and description are only replaced when present, so missing ones keep their
      // earlier values.
      if((s = Tool.getAttribute(elem, "name")) != null) {
         setName(s);
      }

      if((s = Tool.getValue((Element)(Tool.getChildNodesByTagName(elem,
         "description").item(0)))) != null)
      {
         setDescription(s);
      }

      filters = Tool.getChildNodesByTagName(elem, "filter");

      // Only the first filter child is parsed, into a new ConditionAttr; with no filter, the
      // existing attribute is kept.
      if(filters != null && filters.getLength() > 0) {
         filter = (Element) filters.item(0);
         conditionAttr = new ConditionAttr();
         conditionAttr.parseXML(filter);
      }
   }

   /**
    * Starts as a fresh attribute, so a view from either constructor has one before parseXML or
    * setConditionAttr runs.
    */
   private ConditionAttr conditionAttr = new ConditionAttr(); // condition attribute
}
