package fendato.analytic.alert;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A dummy detail parameter implementation. A dummy detail parameter
 * should be used to mask out a non-existent parameter. E.g. region at
 * a higher level is used to drill down while region at lower level is
 * not. This class should be used as a placeholder to clear the value
 * of region parameter in this case.
 */
public class EmptyDetailParameter extends DetailParameter {
   /**
    * Retrieves the value of this detail parameter.
    * @param target the target raising the alert.
    * @return always null.
    */
   public Object getValue(Target target) throws Exception {
      // The null value clears the parameter. Metric.setDetailParameter removes any stored
      // parameter of the same name when handed an instance of this class, instead of storing it.
      return null;
   }

   /**
    * Write the attributes of the report parameter.
    */
   protected void writeAttributes(PrintWriter writer) {
   }

   /**
    * Write the contents of the report parameter.
    */
   protected void writeContent(PrintWriter writer) {
   }

   /**
    * Parse the attributes of the detail parameter.
    */
   protected void parseAttributes(Element elem) throws Exception {
   }

   /**
    * Parse the contents of the detail parameter.
    */
   protected void parseContent(Element elem) throws Exception {
   }
}
