/*
 * Reads an ArchiveTypeEnum from XML text content by handing the string to
 * ArchiveTypeEnum.fromString.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.ArchiveTypeEnum;

import weblogic.xml.schema.binding.DeserializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringDeserializer;

public final class ArchiveTypeEnumDeserializer extends XSDStringDeserializer {
  protected Object getObjectFromContent(String value,
      DeserializationContext dc) {
    // Text that is not one of the four names makes fromValue throw IllegalStateException.
    return ArchiveTypeEnum.fromString(value);
  }
}
