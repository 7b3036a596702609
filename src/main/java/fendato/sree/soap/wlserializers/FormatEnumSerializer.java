/*
 * Writes a FormatEnum as the text of an element of XML type FormatEnum in the urn:namespace
 * namespace. The base XSD string serializer calls getContentFromObject, and the text comes from
 * the enum's getValue().
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.FormatEnum;

public final class FormatEnumSerializer extends weblogic.xml.schema.binding.internal.builtin.XSDStringSerializer
{
    private static final weblogic.xml.stream.XMLName __XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("urn:namespace", "FormatEnum", null);

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return FormatEnumSerializer.__XML_TYPE;
    }

    protected String getContentFromObject(Object obj, weblogic.xml.schema.binding.SerializationContext ctx) 
    {
        // Any object that is not a FormatEnum throws IllegalArgumentException, and the message
        // names its class.
        if (obj instanceof FormatEnum) {
            return ((FormatEnum)obj).getValue().toString();
        } 
        else {
            throw new IllegalArgumentException(new StringBuffer().append("invalid class: ").append(obj.getClass()).toString());
        }
    }
}
