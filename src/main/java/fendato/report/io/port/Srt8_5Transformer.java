/*
 * Upgrades a report template from version 8.5 to 9.1: the base class calls processElement on each
 * element child of the Report root. Every map element is emptied, and an XLabelRotation bean
 * property typed "double" becomes "java.lang.Number". The processed set ensures each element is
 * handled once, even when reached again through a descendant search.
 */
package fendato.report.io.port;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SRT 8.5 stylesheet transformer.
 * Removes the child nodes of map elements and changes the type of the
 * XLabelRotation bean property.
 */
public class Srt8_5Transformer extends TemplateTransformer {
   protected String getVersion() {
      return "8.5";
   }

   protected String getNextVersion() {
      return "9.1";
   }

   protected void processElement(Element elem) throws Exception {
      if(processed.contains(elem)) {
         return;
      }

      // Marking before recursion stops the descendant search from reprocessing this element.
      processed.add(elem);

      if(elem.getTagName().equalsIgnoreCase("MapElement")) {
         processMap(elem);
      }
      else if(elem.getTagName().equalsIgnoreCase("BeanPropertyDefinition")) {
         processBeanPropertyDefinition(elem);
      }

      // getElementsByTagName returns all descendants, so nested matches are reached too, not just
      // direct children.
      for(int i = 0; i < handles.length; i++) {
         NodeList nodes = elem.getElementsByTagName(handles[i]);
         
         for(int j = 0; j < nodes.getLength(); j++) {
            Element elem2 = (Element) nodes.item(j);
            processElement(elem2);
         }
      }
   }

   /**
    * Remove the child nodes.
    */
   private void processMap(Element elem) throws Exception {
      // Removing the first child each time avoids indexing the shrinking live child list.
      while(elem.hasChildNodes()) {
         elem.removeChild(elem.getFirstChild());
      }
   }

   /**
    * Change type value "double" to "java.lang.Number" for XLabelRotation.
    */
   private void processBeanPropertyDefinition(Element elem) throws Exception {
      String type = getAttribute(elem, "Type");

      // getAttribute yields null when absent, so the literal goes first.
      if("XLabelRotation".equals(getAttribute(elem, "ElementProperty"))) {
         if("double".equals(type)) {
            elem.setAttribute("Type", "java.lang.Number");
         }
      }
   }

   private static final String handles[] = {
      "MapElement", "BeanPropertyDefinition"
   };

   private Set processed = new HashSet();
}
