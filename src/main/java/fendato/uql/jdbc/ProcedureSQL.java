package fendato.uql.jdbc;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * A stored procedure call, such as "{call get_orders($(year))}".
 */
public class ProcedureSQL implements SQLDefinition {
   /**
    * Create an empty call.
    */
   public ProcedureSQL() {
      super();
   }

   /**
    * Create a call from its text.
    */
   public ProcedureSQL(String sql) {
      this.sql = sql;
   }

   @Override
   public String getSQLString() {
      return sql;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<procedure_sql><![CDATA[" + sql + "]]></procedure_sql>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      sql = Tool.getValue(elem);
   }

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
    * Get the SQL text.
    */
   @Override
   public String toString() {
      return sql;
   }

   private String sql;
}
