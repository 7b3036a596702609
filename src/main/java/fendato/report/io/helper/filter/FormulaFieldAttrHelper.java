package fendato.report.io.helper.filter;

import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.FormulaFieldAttr;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FormulaFieldAttrHelper, helper to read a FormulaFieldAttr object.
 */
public class FormulaFieldAttrHelper extends FilterAttrHelper {
   /**
    * Parse the basic elements of a FormulaFieldAttr.
    *
    * @param root root XML element containing information about the FormulaFieldAttr.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   public Object read(Element root, Object obj) throws Exception {
      // A new attr is always built; each formulaColumn child with a name attribute becomes one
      // field, in document order.
      FormulaFieldAttr attr = new FormulaFieldAttr();

      // load formula columns
      NodeList nodeList2 = Tool.getChildNodesByTagName(root, "formulaColumn");
      for(int j = 0; j < nodeList2.getLength(); j++) {
         Element ele = (Element) nodeList2.item(j);
         String name = Tool.getAttribute(ele, "name");
         String value = Tool.getValue(ele);

         // Columns without a name are skipped, but a named column with no text is still added,
         // with whatever Tool.getValue returns as its value.
         if(name != null) {
            FormulaField field = new FormulaField(name, value);
            attr.add(field);
         }
      }

      return attr;
   }
}
