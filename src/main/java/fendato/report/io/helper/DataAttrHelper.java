package fendato.report.io.helper;

import fendato.report.internal.binding.DataAttr;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * Report data attribute reader helper.
 * 
 */
public class DataAttrHelper extends ReportHelper {
   /**
    * Read data attributes from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      String name = Tool.getAttribute(elem, "class");

      // Without a class attribute there is no data attribute, so callers get null instead of an
      // exception.
      if(name == null) {
         return null;
      }

      // The class is resolved by simple name inside the binding package and needs a no-arg
      // constructor.
      DataAttr attr = (DataAttr)
         Class.forName("fendato.report.internal.binding." + name).
         newInstance();
      attr.parseXML(elem);

      return attr;
   }
}
