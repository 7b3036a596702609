/*
 * Reads a RepletRepositoryEnum from an element's string content by passing that text to
 * RepletRepositoryEnum.fromString; what unknown text yields is left to fromString.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.RepletRepositoryEnum;

import weblogic.xml.schema.binding.DeserializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringDeserializer;

/** 
 * Deserializer for enum type RepletRepositoryEnum.
 */

public final class RepletRepositoryEnumDeserializer extends XSDStringDeserializer {
  protected Object getObjectFromContent(String ret, DeserializationContext ctx) {
    return RepletRepositoryEnum.fromString(ret);
  }
}
