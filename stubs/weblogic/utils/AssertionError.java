/*
 * Stand-in for weblogic.utils.AssertionError of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.utils;

/**
 * An error for a case that cannot happen.
 */
public class AssertionError extends Error {
   /**
    * Create the error with its message.
    */
   public AssertionError(String msg) {
      super(msg);
   }
}
