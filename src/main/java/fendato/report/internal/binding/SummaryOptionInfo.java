package fendato.report.internal.binding;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * SummaryOptionInfo defines the internal structure for storing the summary
 * option information.
 */
public interface SummaryOptionInfo extends Cloneable, Serializable {
   /**
    * Clone the object.
    */
   public Object clone();

   /**
    * Write the object to XML stream.
    */
   public void writeXML(PrintWriter writer);
}
