/*
 * Maps a one-dimensional SOAP array of CompletionConditionStruct items in the
 * java:fendato.sree.soap.schedule namespace for the WebLogic SOAP binding runtime. Every answer
 * comes from static fields built once at class initialization: the item descriptor, and a class
 * context and a schema context derived from it. The base array codec calls the overridden hooks to
 * learn the array's XML type, its dimension count and its one item property. Both context hooks
 * ignore their arguments and return the same shared instance.
 */
package fendato.sree.soap.wlserializers;

public final class ArrayOfCompletionConditionStructCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArrayOfCompletionConditionStruct");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Item descriptor: element name and XML type are both CompletionConditionStruct. The Java
     * class is looked up by name through classForName and cached in
     * completionConditionStructClass. That field is still null while this initializer runs, so the
     * lookup happens here exactly once.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "CompletionConditionStruct"), weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "CompletionConditionStruct"), "CompletionConditionStruct", ArrayOfCompletionConditionStructCodec.completionConditionStructClass == null ? (ArrayOfCompletionConditionStructCodec.completionConditionStructClass = ArrayOfCompletionConditionStructCodec.classForName("fendato.sree.soap.schedule.CompletionConditionStruct")) : ArrayOfCompletionConditionStructCodec.completionConditionStructClass);
    /**
     * Must stay below _componentProp because static initializers run in textual order and this
     * reads the item's XML type from it; placed above, it would read a null field.
     */
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfCompletionConditionStructCodec._componentProp.getXmlType());
    /**
     * Keyed by the item's Java class name, fendato.sree.soap.schedule.CompletionConditionStruct,
     * which is taken from the class resolved for _componentProp.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfCompletionConditionStructCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfCompletionConditionStructCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // Index 0 is the only valid one, matching getPropertyCount; for example getPropertyInfo(1)
        // throws IndexOutOfBoundsException with the message "invalid index 1".
        if (i == 0)
            return ArrayOfCompletionConditionStructCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfCompletionConditionStructCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfCompletionConditionStructCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfCompletionConditionStructCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfCompletionConditionStructCodec._schemaContext;
    }

    // cached component class, resolved on first use
    static Class completionConditionStructClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so that a static field
     * initializer can call it, and a missing item class makes class initialization fail.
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
