package fendato.uql.util;

/**
 * A message to the user about an OLAP query that can't be run, such as a
 * drill through the processor does not support.
 */
public class OlapMessage extends RuntimeException {
   /**
    * Create the message.
    */
   public OlapMessage(String msg) {
      super(msg);
   }
}
