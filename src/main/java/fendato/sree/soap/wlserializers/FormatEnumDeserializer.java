/*
 * Builds a FormatEnum from an element's text: the base XSD string deserializer supplies the
 * content, and FormatEnum.fromString maps it to the enum.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.FormatEnum;

public final class FormatEnumDeserializer extends weblogic.xml.schema.binding.internal.builtin.XSDStringDeserializer 
{
    protected Object getObjectFromContent(String content, weblogic.xml.schema.binding.DeserializationContext context) 
    {
        return FormatEnum.fromString(content);
    }
}
