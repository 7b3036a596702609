package fendato.uql.viewsheet.internal;

import fendato.uql.viewsheet.ScalarBindingInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * OutputVSAssemblyInfo is the info of an assembly that shows one value (a
 * text, a gauge); the value is set when the viewsheet runs.
 */
public abstract class OutputVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the value shown, or null.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Set the value shown.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   /**
    * Get the column the value comes from, null if it is bound to none.
    */
   public ScalarBindingInfo getScalarBindingInfo() {
      return binding;
   }

   /**
    * Set the column the value comes from.
    */
   public void setScalarBindingInfo(ScalarBindingInfo binding) {
      this.binding = binding;
   }

   /**
    * Write the binding.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(binding != null) {
         binding.writeXML(writer);
      }

      if(value != null) {
         writer.println("<value><![CDATA[" +
            Tool.getDataString(value).replace("]]>", "]]]]><![CDATA[>") + "]]></value>");
      }
   }

   /**
    * Read the binding.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "scalarBindingInfo");
      binding = null;

      if(node != null) {
         binding = new ScalarBindingInfo();
         binding.parseXML(node);
      }
   }

   /**
    * Clone the info with a copy of the binding.
    */
   @Override
   public Object clone(boolean shallow) {
      OutputVSAssemblyInfo info = (OutputVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow && binding != null) {
         info.binding = (ScalarBindingInfo) binding.clone();
      }

      return info;
   }

   private ScalarBindingInfo binding;
   private transient Object value;
}
