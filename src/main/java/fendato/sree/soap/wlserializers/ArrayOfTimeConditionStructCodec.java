/*
 * Maps a one-dimensional SOAP array typed ArrayOfTimeConditionStruct, whose items are
 * TimeConditionStruct values in the java:fendato.sree.soap.schedule namespace, for the WebLogic
 * SOAP binding runtime. Class initialization resolves the item class, builds the item descriptor,
 * and then derives the class and schema contexts from that descriptor. The base array codec
 * reaches these values only through the overridden hooks, and the context hooks ignore their
 * arguments.
 */
package fendato.sree.soap.wlserializers;

public final class ArrayOfTimeConditionStructCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase 
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArrayOfTimeConditionStruct");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Element name and XML type are both TimeConditionStruct. timeConditionStructClass is null
     * while this runs, so classForName loads fendato.sree.soap.schedule.TimeConditionStruct and
     * stores it there.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "TimeConditionStruct"), weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "TimeConditionStruct"), "TimeConditionStruct", ArrayOfTimeConditionStructCodec.timeConditionStructClass == null ? (ArrayOfTimeConditionStructCodec.timeConditionStructClass = ArrayOfTimeConditionStructCodec.classForName("fendato.sree.soap.schedule.TimeConditionStruct")) : ArrayOfTimeConditionStructCodec.timeConditionStructClass);
    /**
     * Built from the item XML type in _componentProp; it has to stay below that field, because
     * static initializers run in declaration order.
     */
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfTimeConditionStructCodec._componentProp.getXmlType());
    /**
     * Keyed by the resolved class name fendato.sree.soap.schedule.TimeConditionStruct.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfTimeConditionStructCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfTimeConditionStructCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // Index 0 is valid and returns the item descriptor, in line with getPropertyCount
        // returning 1. Any other index throws IndexOutOfBoundsException.
        if (i == 0)
            return ArrayOfTimeConditionStructCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfTimeConditionStructCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfTimeConditionStructCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfTimeConditionStructCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfTimeConditionStructCodec._schemaContext;
    }

    // cached component class, resolved on first use
    static Class timeConditionStructClass;

    /**
     * If the class is absent, this throws NoClassDefFoundError with the lookup's message, which
     * makes this codec's class initialization fail.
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
