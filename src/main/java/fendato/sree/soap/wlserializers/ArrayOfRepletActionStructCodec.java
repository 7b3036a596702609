/*
 * Maps a one-dimensional SOAP array typed ArrayOfRepletActionStruct, whose items are
 * RepletActionStruct values in the java:fendato.sree.soap.schedule namespace. The item descriptor
 * is built first, and the class context and schema context are then derived from it, all during
 * class initialization. The base array codec reads the dimension count, the XML type and the one
 * item property through the overridden hooks. The context hooks ignore their arguments and return
 * the shared instances.
 */
package fendato.sree.soap.wlserializers;

public final class ArrayOfRepletActionStructCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArrayOfRepletActionStruct");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Element name and XML type are both RepletActionStruct. The Java class is loaded by name and
     * stored in repletActionStructClass, which is null when this runs, so classForName is called
     * once here.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "RepletActionStruct"), weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "RepletActionStruct"), "RepletActionStruct", ArrayOfRepletActionStructCodec.repletActionStructClass == null ? (ArrayOfRepletActionStructCodec.repletActionStructClass = ArrayOfRepletActionStructCodec.classForName("fendato.sree.soap.schedule.RepletActionStruct")) : ArrayOfRepletActionStructCodec.repletActionStructClass);
    /**
     * Depends on _componentProp being initialized first, because it is built from that
     * descriptor's XML type; reordering these static fields would leave it reading null.
     */
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfRepletActionStructCodec._componentProp.getXmlType());
    /**
     * Keyed by the resolved item class name, fendato.sree.soap.schedule.RepletActionStruct.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfRepletActionStructCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfRepletActionStructCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // The array has one item property, so index 0 is the only valid index and anything else
        // throws IndexOutOfBoundsException.
        if (i == 0)
            return ArrayOfRepletActionStructCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfRepletActionStructCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfRepletActionStructCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfRepletActionStructCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfRepletActionStructCodec._schemaContext;
    }

    // cached component class, resolved on first use
    static Class repletActionStructClass;

    /**
     * A missing class becomes a NoClassDefFoundError that carries the original exception's
     * message. The error is unchecked, so the static initializer above can call this method
     * without handling it.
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
