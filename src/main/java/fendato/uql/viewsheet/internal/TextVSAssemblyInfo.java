package fendato.uql.viewsheet.internal;

import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * TextVSAssemblyInfo holds a text of a viewsheet: a constant, or a
 * variable or a script giving the text when the viewsheet runs.
 */
public class TextVSAssemblyInfo extends OutputVSAssemblyInfo {
   /**
    * Create a text, 2 cells wide.
    */
   public TextVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 1));
   }

   /**
    * Get the design value of the text.
    */
   public String getTextValue() {
      return textValue.getDValue();
   }

   /**
    * Set the design value of the text.
    */
   public void setTextValue(String text) {
      textValue.setDValue(text);
   }

   /**
    * Get the text shown: the value set at runtime, else the runtime value of
    * the text.
    */
   @Override
   public Object getValue() {
      Object val = super.getValue();
      return val != null ? val : textValue.getRuntimeValue(false);
   }

   /**
    * Get the dynamic values of the view: those of the base and the text.
    */
   @Override
   public List getViewDynamicValues(boolean view) {
      List list = super.getViewDynamicValues(view);
      list.add(textValue);
      return list;
   }

   /**
    * Rename the assemblies the text refers to.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, textValue, vs);
   }

   /**
    * Write the text.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(textValue.getDValue() != null) {
         writer.println("<textValue><![CDATA[" +
            textValue.getDValue().replace("]]>", "]]]]><![CDATA[>") + "]]></textValue>");
      }
   }

   /**
    * Read the text.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "textValue");
      textValue.setDValue(node == null ? null : Tool.getValue(node));
   }

   /**
    * Copy the text.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      DynamicValue text2 = ((TextVSAssemblyInfo) info).textValue;

      if(!Tool.equals(textValue, text2)) {
         textValue = (DynamicValue) text2.clone();
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with a copy of the text.
    */
   @Override
   public Object clone(boolean shallow) {
      TextVSAssemblyInfo info = (TextVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.textValue = (DynamicValue) textValue.clone();
      }

      return info;
   }

   private DynamicValue textValue = new DynamicValue("Text");
}
