package fendato.report.io.helper.filter;

import fendato.report.internal.binding.PseudoAttr;
import fendato.report.io.helper.FilterAttrHelper;

import org.w3c.dom.Element;

/**
 * PseudoAttrHelper, helper class to read an empty object.
 */
public class PseudoAttrHelper extends FilterAttrHelper {
   /**
    * Shared single instance. The constructor is private, so this is the only way to get the
    * helper.
    */
   public static PseudoAttrHelper getPseudoAttrHelper() {
      return helper;
   }

   private PseudoAttrHelper() {
   }

   /**
    * Parse the basic elements of an empty object.
    *
    * @param root root XML element, not used.
    * @param obj not used, the shared empty object is always returned.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // Ignores the XML and always hands back the shared pseudo attr, so callers must not modify
      // the result.
      return PseudoAttr.getPseudoAttr();
   }

   private static PseudoAttrHelper helper = new PseudoAttrHelper();
}
