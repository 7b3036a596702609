/*
 * Maps a one-dimensional SOAP array typed ArrayOfString in the java:language_builtins.lang
 * namespace, whose items are xsd:string mapped to java.lang.String. The item descriptor, and then
 * the class and schema contexts derived from it, are built once during class initialization. Every
 * hook returns one of these shared values whatever arguments it gets.
 */
package fendato.sree.soap.wlserializers;

public final class ArrayOfStringCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase 
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Element name and XML type are both xsd:string. The class is resolved by name through
     * classForName and cached in stringClass. java.lang.String is always loadable, so the error
     * path in classForName is never taken for this codec.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string"), weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string"), "string", ArrayOfStringCodec.stringClass == null ? (ArrayOfStringCodec.stringClass = ArrayOfStringCodec.classForName("java.lang.String")) : ArrayOfStringCodec.stringClass);
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfStringCodec._componentProp.getXmlType());
    /**
     * Keyed by "java.lang.String", the name of the resolved item class. It must follow
     * _componentProp because it reads from it during static initialization.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfStringCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfStringCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // Only index 0 exists; other indexes throw IndexOutOfBoundsException.
        if (i == 0)
            return ArrayOfStringCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfStringCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfStringCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfStringCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfStringCodec._schemaContext;
    }

    // cached component class, resolved on first use
    static Class stringClass;

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError so that a
     * field initializer can call it.
     */
    static Class classForName(String s)
    {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
