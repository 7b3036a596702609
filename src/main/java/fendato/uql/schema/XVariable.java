package fendato.uql.schema;

import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;

/**
 * XVariable is a named variable of a query or data source, whose value is
 * given in a VariableTable when the query runs.
 */
public abstract class XVariable implements Cloneable, Serializable {
   /**
    * Get the variable name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the variable name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Write the variable as XML.
    */
   public abstract void writeXML(PrintWriter writer);

   /**
    * Read the variable from XML.
    */
   public abstract void parseXML(Element elem) throws Exception;

   /**
    * Clone the variable.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the variable name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
}
