/*
 * Stand-in for weblogic.xml.schema.binding.internal.builtin.XSDStringDeserializer of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding.internal.builtin;

import weblogic.xml.schema.binding.DeserializationContext;

/**
 * The base of a deserializer that reads a value from xsd:string content.
 */
public abstract class XSDStringDeserializer {
   /**
    * Get the value of a text.
    */
   protected abstract Object getObjectFromContent(String value,
                                                  DeserializationContext dc);
}
