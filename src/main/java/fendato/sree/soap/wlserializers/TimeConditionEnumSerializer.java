/*
 * Writes a TimeConditionEnum as the text of its getValue(), tagged with the schema type
 * TimeConditionEnum in urn:namespace.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.TimeConditionEnum;

import weblogic.xml.schema.binding.SerializationContext;
import weblogic.xml.schema.binding.internal.builtin.XSDStringSerializer;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

public final class TimeConditionEnumSerializer
    extends XSDStringSerializer
{
    protected XMLName getXmlType() {
        return __XML_TYPE;
    }
    protected String getContentFromObject(Object obj, SerializationContext context) {
        if (obj instanceof TimeConditionEnum) {
            return ((TimeConditionEnum) obj).getValue().toString();
        }
        // Any other class is rejected; a null obj fails the instanceof test and then throws
        // NullPointerException at obj.getClass().
        throw new IllegalArgumentException("invalid class: " + obj.getClass());
    }
    private static final XMLName __XML_TYPE
        = ElementFactory.createXMLName("urn:namespace", "TimeConditionEnum",null);
}
