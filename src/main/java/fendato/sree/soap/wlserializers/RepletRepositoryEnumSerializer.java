/*
 * Writes a RepletRepositoryEnum as the string form of its value, under the schema type
 * RepletRepositoryEnum in the urn:namespace namespace.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.RepletRepositoryEnum;

import weblogic.xml.schema.binding.SerializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringSerializer;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/** 
 * Serializer for enum type RepletRepositoryEnum.
 */

public final class RepletRepositoryEnumSerializer extends XSDStringSerializer {
  private static final XMLName __XML_TYPE =
    ElementFactory.createXMLName("urn:namespace", "RepletRepositoryEnum", null);

  protected XMLName getXmlType() {
    return __XML_TYPE;
  }

  /**
   * Only RepletRepositoryEnum instances are accepted: any other object raises
   * IllegalArgumentException naming its class, and null raises NullPointerException from
   * obj.getClass().
   */
  protected String getContentFromObject(Object obj, SerializationContext ctx) {
    String ret;

    if (obj instanceof RepletRepositoryEnum) {
      ret = ((RepletRepositoryEnum) obj).getValue().toString();
    } else {
      throw new IllegalArgumentException("invalid class: " + obj.getClass());
    }

    return ret;
  }
}
