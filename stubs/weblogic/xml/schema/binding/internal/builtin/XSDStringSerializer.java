/*
 * Stand-in for weblogic.xml.schema.binding.internal.builtin.XSDStringSerializer of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding.internal.builtin;

import weblogic.xml.schema.binding.SerializationContext;
import weblogic.xml.stream.XMLName;

/**
 * The base of a serializer that writes a value as xsd:string content.
 */
public abstract class XSDStringSerializer {
   /**
    * Get the XML type written.
    */
   protected abstract XMLName getXmlType();

   /**
    * Get the text of a value.
    */
   protected abstract String getContentFromObject(Object value,
                                                  SerializationContext context);
}
