package fendato.analytic.olap.oracle;

import fendato.uql.XDimension;

import java.io.PrintWriter;

public class OracleListDimension extends OracleNonHierDimension implements
         XDimension, Cloneable {
   public OracleListDimension() {
      super();
   }

   /**
    * Write this dimension to the specified writer (for persistence).
    */
   @Override
   public void writeXML(PrintWriter writer) {
      // Writes the shared attributes and the "list" marker, which OracleCube.parseXML maps back to
      // this class.
      super.writeXML(writer, "list");
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      return super.clone();
   }
}
