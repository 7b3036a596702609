package fendato.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * XPrintWriter is used to extend java.io.PrintWriter
 * 
 */
public class XPrintWriter extends PrintWriter {
   /**
    * Adds no behavior; output and flushing are exactly those of PrintWriter.
    */
   public XPrintWriter(Writer out) {
      super(out);
   }
}
