package fendato.report.internal;

/**
 * An error in the XML of a report template.
 */
public class XMLException extends Exception {
   /**
    * Create an exception with a message.
    */
   public XMLException(String msg) {
      super(msg);
   }
}
