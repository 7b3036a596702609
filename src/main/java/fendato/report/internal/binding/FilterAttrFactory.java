package fendato.report.internal.binding;

import fendato.report.internal.BindableElement;

import java.util.Hashtable;

/**
 * A FilterAttrFactory is a factory that is used to create 
 * FilterAttrHolder for all the different element types.
 *
 **/

public class FilterAttrFactory {
   /**
    * Get the default filter attribute holder of an element.
    */
   public static FilterAttrHolder getDefaultAttrHolder(BindableElement elem) {
      // The lookup is keyed by the element type string. Unmapped types return null, so callers
      // must handle a missing holder.
      DefaultAttrFactory factory = (DefaultAttrFactory)factories.get( 
         elem.getType());
      
      if(factory != null) {
         return factory.createDefaultAttrHolder();
      }
      
      return null;
   }
   
   /** 
    * Hashtable that stores all the factories.
    */
   static Hashtable factories = new Hashtable();
  
   static {
      // Keys must match element type strings exactly. Text and TextBox share one factory class,
      // but each gets its own instance.
      factories.put("Table", 
         new TableDefaultAttrFactory());
      factories.put("Chart",
         new ChartDefaultAttrFactory());
      factories.put("Section",
         new SectionDefaultAttrFactory());
      factories.put("Text", 
         new TextDefaultAttrFactory());
      factories.put("TextBox", 
         new TextDefaultAttrFactory());
      factories.put("Form", 
         new FormDefaultAttrFactory());  
   }
}
