/*
 * Lets the WebLogic SOAP binding runtime read and write ArrayOfRepositoryEntry arrays. At class
 * initialization it resolves fendato.sree.RepositoryEntry, builds one item descriptor from it, and
 * then builds a class context from the item XML type and a schema context from the item class
 * name. The overridden hooks return only these static values, so each codec instance shares them,
 * and the context hooks ignore their arguments.
 */
package fendato.sree.soap.wlserializers;

/**
 * Codec for a one-dimensional SOAP array of RepositoryEntry items in the java:fendato.sree
 * namespace. It is not in the schedule namespace used by the struct arrays.
 */
public final class ArrayOfRepositoryEntryCodec extends weblogic.xml.schema.binding.TypedSoapArrayCodecBase 
{
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree", "ArrayOfRepositoryEntry");
    private static final int _ARRAY_DIMENSIONS = 1;
    /**
     * Element name and XML type are both RepositoryEntry in java:fendato.sree. The item class
     * comes from classForName and is cached in repositoryEntryClass, which is always null at this
     * point, so the lookup runs during class initialization.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo _componentProp = new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree", "RepositoryEntry"), weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree", "RepositoryEntry"), "RepositoryEntry", ArrayOfRepositoryEntryCodec.repositoryEntryClass == null ? (ArrayOfRepositoryEntryCodec.repositoryEntryClass = ArrayOfRepositoryEntryCodec.classForName("fendato.sree.RepositoryEntry")) : ArrayOfRepositoryEntryCodec.repositoryEntryClass);
    /**
     * Reads the XML type from _componentProp, so this field has to stay declared after it; static
     * fields initialize top to bottom.
     */
    private static final weblogic.xml.schema.binding.ClassContext _classContext = weblogic.xml.schema.binding.ClassContextFactory.newInstance().createClassContext(ArrayOfRepositoryEntryCodec._componentProp.getXmlType());
    /**
     * getJavaType().getName() gives "fendato.sree.RepositoryEntry", and the schema context is
     * keyed by that name.
     */
    private static final weblogic.xml.schema.binding.SchemaContext _schemaContext = weblogic.xml.schema.binding.SchemaContextFactory.newInstance().createSchemaContext(ArrayOfRepositoryEntryCodec._componentProp.getJavaType().getName());

    protected int getArrayDimensions() 
    {
        return ArrayOfRepositoryEntryCodec._ARRAY_DIMENSIONS;
    }

    public int getPropertyCount() 
    {
        return 1;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int i) 
    {
        // Index 0 is the single item property. Any other index throws IndexOutOfBoundsException,
        // e.g. index 2 gives the message "invalid index 2".
        if (i == 0)
            return ArrayOfRepositoryEntryCodec._componentProp;
        throw new IndexOutOfBoundsException(new StringBuffer().append("invalid index ").append(i).toString());
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo() 
    {
        return ArrayOfRepositoryEntryCodec._componentProp;
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return ArrayOfRepositoryEntryCodec.XML_TYPE;
    }

    protected weblogic.xml.schema.binding.ClassContext getClassContext(Class type, weblogic.xml.schema.binding.SerializationContext context)
    {
        return ArrayOfRepositoryEntryCodec._classContext;
    }

    protected weblogic.xml.schema.binding.SchemaContext getSchemaContext(weblogic.xml.stream.XMLName type, weblogic.xml.schema.binding.DeserializationContext context)
    throws weblogic.xml.schema.binding.DeserializationException
    {
        return ArrayOfRepositoryEntryCodec._schemaContext;
    }

    // cached component class, resolved on first use
    static Class repositoryEntryClass;

    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError with the same message. If the class
     * cannot be found, initialization of this codec fails.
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
