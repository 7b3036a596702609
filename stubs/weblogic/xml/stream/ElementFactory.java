/*
 * Stand-in for weblogic.xml.stream.ElementFactory of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.stream;

/**
 * Makes XML names.
 */
public class ElementFactory {
   /**
    * Create a name without a prefix.
    */
   public static XMLName createXMLName(String uri, String local) {
      return createXMLName(uri, local, null);
   }

   /**
    * Create a name.
    */
   public static XMLName createXMLName(final String uri, final String local,
                                       final String prefix)
   {
      return new XMLName() {
         public String getNamespaceUri() {
            return uri;
         }

         public String getLocalName() {
            return local;
         }

         public String getPrefix() {
            return prefix;
         }

         public String toString() {
            return uri == null ? local : "{" + uri + "}" + local;
         }
      };
   }
}
