/*
 * Stand-in for weblogic.xml.schema.binding.DeserializationContext of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

/**
 * The DeserializationContext of a binding.
 */
public interface DeserializationContext {
}
