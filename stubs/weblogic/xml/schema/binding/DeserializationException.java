/*
 * Stand-in for weblogic.xml.schema.binding.DeserializationException of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

/**
 * A failure to read a value from XML.
 */
public class DeserializationException extends Exception {
   /**
    * Create the exception with its message.
    */
   public DeserializationException(String msg) {
      super(msg);
   }
}
