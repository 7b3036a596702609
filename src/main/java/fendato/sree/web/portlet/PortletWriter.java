package fendato.sree.web.portlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Implements portlet specific behaviors.
 */
public class PortletWriter extends PrintWriter{
   /**
    * Create a portlet writer.
    * @param sWriter the specified string writer.
    */
   public PortletWriter(Writer sWriter) {
      super(sWriter);
      // Only a StringWriter is accepted. Any other Writer fails this cast after the superclass is
      // built.
      this.sWriter = (StringWriter) sWriter;
   }

   /**
    * Get the string writer.
    */
   protected StringWriter getSWriter() {
      return sWriter;
   }

   /**
    * Nullify the flush method.
    */
   public void flush() { }
   /**
    * Nullify the close method.
    */
   public void close() { }

   /**
    * flush and close are no-ops, so the buffered text survives callers that close the writer and
    * stays readable through getSWriter.
    */
   private StringWriter sWriter ;
}
