/*
 * Stand-in for weblogic.xml.schema.binding.ClassContextFactory of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

import weblogic.xml.stream.XMLName;

/**
 * Makes the class contexts of XML types.
 */
public class ClassContextFactory {
   /**
    * Get a factory.
    */
   public static ClassContextFactory newInstance() {
      return new ClassContextFactory();
   }

   /**
    * Create the class context of an XML type.
    */
   public ClassContext createClassContext(XMLName type) {
      return new ClassContext() {
      };
   }
}
