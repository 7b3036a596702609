/*
 * Holds a fixed value that ignores the target it is asked about. The value is saved as a value
 * element, either one scalar in CDATA or, for an array, a nested group of values that each carry a
 * type. Parsing relies on DetailParameter.parseXML setting the parameter type before calling
 * parseContent: type "Array" reads the nested group, and any other type converts the text with
 * Condition.getObject using that type. The types field carries per-element types from parsing into
 * the next write, so they are kept on a round trip.
 */
package fendato.analytic.alert;

import fendato.sree.SreeLog;
import fendato.uql.Condition;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConstantDetailParameter contains a constant value.
 */
public class ConstantDetailParameter extends DetailParameter {
   /**
    * Get the constant value.
    * @return constant value.
    */
   public Object getValue(Target target) throws Exception {
      return value;
   }

   /**
    * Set the constant value.
    * @param value the constant value.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   protected void writeAttributes(PrintWriter writer) {
   }

   protected void writeContent(PrintWriter writer) {
      // Any exception while writing is logged rather than thrown, so whatever was already printed
      // stays in the writer.
      try {
         // Array values are written as nested <values>, each element with its own type. An element
         // with no entry in types is written with the type of its value.
         if(getValue(null) instanceof Object[]) {
            // Passing null is enough here because the stored value never depends on the target.
            Object[] group = (Object[]) getValue(null);
            writer.println("<value>");
            writer.println("<values>");

            for(int i = 0; i < group.length; i++) {
               String type = types != null && i < types.length ? types[i] :
                  Tool.getDataType(group[i]);
               writer.print("<value type=\"" + type + "\"><![CDATA[");
               writer.print(Condition.getValueString(group[i]));
               writer.println("]]></value>");
            }

            writer.println("</values>");
            writer.println("</value>");
         }
         else if(getValue(null) != null) {
            writer.print("<value><![CDATA[");
            writer.print(Condition.getValueString(getValue(null)));
            writer.println("]]></value>");
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   protected void parseAttributes(Element tag) throws Exception {
   }

   protected void parseContent(Element tag) throws Exception {
      Element elem = Tool.getChildNodeByTagName(tag, "value");

      // getType() is already set at this point because parseXML reads the type attribute before it
      // calls parseContent.
      if("Array".equals(getType())) {
         elem = Tool.getChildNodeByTagName(elem, "values");

         if(elem == null) {
            return;
         }

         NodeList group = Tool.getChildNodesByTagName(elem, "value");
         Object[] groups = new Object[group.getLength()];
         // types is replaced on each array parse, with the same indices as groups, so writeContent
         // can pair each element with its parsed type.
         types = new String[group.getLength()];

         for(int i = 0; i < group.getLength(); i++) {
            types[i] = Tool.getAttribute((Element) group.item(i), "type");
            String val = Tool.getValue((Element) group.item(i));
            // Each element is converted with its own type attribute, not the parameter type, so
            // one array can mix value types.
            groups[i] = Condition.getObject(types[i], val);
         }

         setValue(groups);
      }
      else if(elem != null) {
         String val = Tool.getValue(elem);

         // A value element with no text leaves the previous value unchanged.
         if(val != null) {
            setValue(Condition.getObject(getType(), val));
         }
      }
   }

   private Object value = null;
   /**
    * Stays null until an array is parsed; while it is null, writeContent takes each element's type
    * from Tool.getDataType.
    */
   private String[] types = null;
}
