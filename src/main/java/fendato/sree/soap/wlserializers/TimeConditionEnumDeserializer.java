/*
 * Turns the text content of an element into a TimeConditionEnum by passing it, unchanged, to
 * TimeConditionEnum.fromString; the deserialization context is not used.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.TimeConditionEnum;

import weblogic.xml.schema.binding.DeserializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringDeserializer;

public final class TimeConditionEnumDeserializer
    extends XSDStringDeserializer
{
    protected Object getObjectFromContent(String content,
        DeserializationContext context)
    {
        return TimeConditionEnum.fromString(content);
    }
}
