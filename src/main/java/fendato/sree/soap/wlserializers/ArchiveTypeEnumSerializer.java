/*
 * Writes an ArchiveTypeEnum as XML string content, using its wrapped value, under a fixed schema
 * type name.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.ArchiveTypeEnum;

import weblogic.xml.schema.binding.SerializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringSerializer;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

public final class ArchiveTypeEnumSerializer extends XSDStringSerializer {
  private static final XMLName
      __XML_TYPE = ElementFactory.createXMLName("urn:namespace", "ArchiveTypeEnum", null);

  protected XMLName getXmlType() {
    return __XML_TYPE;
  }

  /**
   * Returns getValue, for example DateArchiveRule for that constant; an object of any other class
   * is rejected with IllegalArgumentException naming its class.
   */
  protected String getContentFromObject(Object value,
      SerializationContext context) {
    if (value instanceof ArchiveTypeEnum) {
      return ((ArchiveTypeEnum) value).getValue().toString();
    }
    else {
      throw new IllegalArgumentException("invalid class: "+value.getClass());
    }
  }
}
