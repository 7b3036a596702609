/*
 * Stand-in for weblogic.xml.stream.XMLName of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.stream;

/**
 * A qualified XML name.
 */
public interface XMLName {
   /**
    * Get the namespace URI, or null.
    */
   public String getNamespaceUri();

   /**
    * Get the local name.
    */
   public String getLocalName();

   /**
    * Get the prefix, or null.
    */
   public String getPrefix();
}
