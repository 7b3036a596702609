/*
 * Maps a one-dimensional SOAP array typed ArrayOfInt in the java:language_builtins namespace,
 * whose items are xsd:int, for the WebLogic SOAP binding runtime. The item descriptor and the
 * class and schema contexts are static values built once when the class loads, in textual order.
 * Each hook returns one of these values and ignores its arguments.
 */
package fendato.sree.soap.wlserializers;

public final class ArrayOfIntCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase 
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:language_builtins", "ArrayOfInt");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Items use xsd:int as both element name and type, and the primitive int.class as their Java
     * type, so no reflective lookup or cached class field is needed, unlike the struct array
     * codecs.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "int"), weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "int"), "int", int.class);
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfIntCodec._componentProp.getXmlType());
    /**
     * int.class.getName() returns "int", so this schema context is keyed by the primitive type
     * name.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfIntCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfIntCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // Only index 0 is valid. Any other value, negative ones included, throws
        // IndexOutOfBoundsException.
        if (i == 0)
            return ArrayOfIntCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfIntCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfIntCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfIntCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfIntCodec._schemaContext;
    }
}
