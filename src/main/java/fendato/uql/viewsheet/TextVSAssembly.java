package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.TextVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * TextVSAssembly shows a text on a viewsheet.
 */
public class TextVSAssembly extends OutputVSAssembly {
   /**
    * Create a text, to be read from XML.
    */
   public TextVSAssembly() {
      super();
   }

   /**
    * Create a text in a viewsheet.
    */
   public TextVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the text info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new TextVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 111;
   }

   /**
    * Get the design value of the text.
    */
   public String getTextValue() {
      return ((TextVSAssemblyInfo) getInfo()).getTextValue();
   }

   /**
    * Set the design value of the text.
    */
   public void setTextValue(String text) {
      ((TextVSAssemblyInfo) getInfo()).setTextValue(text);
   }
}
