package fendato.uql.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;

/**
 * The SQL of a JDBC query: a statement, or a stored procedure call.
 */
public interface SQLDefinition extends Cloneable, Serializable {
   /**
    * Get the SQL text. Variables are written as $(name).
    */
   public String getSQLString();

   /**
    * Write the definition as XML.
    */
   public void writeXML(PrintWriter writer);

   /**
    * Read the definition from XML.
    */
   public void parseXML(Element elem) throws Exception;

   /**
    * Clone the definition.
    */
   public Object clone();
}
