package fendato.report.io.helper;

import fendato.report.internal.binding.BindingAttr;

import org.w3c.dom.Element;

/**
 * Report binding data attribute reader helper.
 * 
 */
public class BindingAttrHelper extends ReportHelper {
   /**
    * Read binding attribute from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    * @throws Exception if an error occurs.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      // The class attribute holds a simple class name resolved inside
      // fendato.report.internal.binding. That class needs a no-arg constructor and must be a
      // BindingAttr, or the cast throws.
      String name = elem.getAttribute("class");
      BindingAttr binding = (BindingAttr)
         Class.forName("fendato.report.internal.binding." + name).
         newInstance();

      binding.parseXML(elem);

      return binding;
   }
}
