package fendato.report.io.helper.old;

import fendato.report.io.helper.ReportHelper;
import fendato.uql.Condition;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConditionHelper, helper to read a Condition object for reports
 * in the old format.
 */
public class ConditionHelper extends ReportHelper {
   /**
    * Parse the basic elements of a Condition.
    *
    * @param root root XML element containing information about the Condition.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      Condition condition = new Condition();
      String str = null;

      // read standard attributes
      condition.setType(Tool.getAttribute(root, "type"));

      if((str = Tool.getAttribute(root, "negated")) != null) {
         condition.setNegated(str.equalsIgnoreCase("true"));
      }

      // A non-integer operation throws NumberFormatException out of the read.
      if((str = Tool.getAttribute(root, "operation")) != null) {
         condition.setOperation(Integer.parseInt(str));
      }

      if((str = Tool.getAttribute(root, "equal")) != null) {
         condition.setEqual(str.equalsIgnoreCase("true"));
      }

      // read values
      NodeList nodes = Tool.getChildNodesByTagName(root, "condition_data");

      // Values are added in document order. Each condition_data text is first checked for the
      // $(name) variable form.
      for(int j = 0; j < nodes.getLength(); j++) {
         String value = Tool.getValue((Element) nodes.item(j));
         condition.addValue(Condition.getObject(condition.getType(),
            getNameOrValue(value), isUserVariable(value)));
      }

      return condition;
   }

   /**
    * Check if the value is a user variable.
    *
    * @param value the specified value.
    *
    * @return <tt>true</tt> if it is a user variable, <tt>false</tt> otherwise.
    */
   private boolean isUserVariable(String value) {
      // The value must be longer than 3 characters: "$()" is a plain value, while "$(x)", with
      // length 4, is a variable.
      return value.startsWith("$(") && value.endsWith(")") &&
         value.length() > 3;
   }

   /**
    * Get the variable name if the value is a user variable, otherwise the
    * value itself.
    */
   private String getNameOrValue(String value) {
      // Strips the leading "$(" and the trailing ")", e.g. "$(year)" gives "year". Any other value
      // is returned as is.
      return isUserVariable(value) ? value.substring(2, value.length() - 1) :
         value;
   }
}
