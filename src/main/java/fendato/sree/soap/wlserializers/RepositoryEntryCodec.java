package fendato.sree.soap.wlserializers;

import fendato.sree.RepositoryEntry;

import java.util.Date;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/**
 * Maps RepositoryEntry to the schema type RepositoryEntry in namespace java:fendato.sree. Each
 * property is addressed by its index in PROPS. That index must select the same property in both
 * typed switch methods.
 */
public final class RepositoryEntryCodec
    extends BeanCodecBase
{
    /**
     * Instantiate one of the object this codec handles.
     */
    protected Object createObject() {
        return new RepositoryEntry();
    }

    /**
     * Get the schema type declared in the schema.
     */
    protected XMLName getXmlType() {
        return XML_TYPE;
    }

    /**
     * Get the value of a property on the given object.
     */
    protected Object invokeGetter(Object object, int propnum) {
        return typedInvokeGetter((RepositoryEntry)object, propnum);
    }

    /**
     * Set the value of a property on the given object.
     */
    protected void invokeSetter(Object object, int propnum, Object value) {
        typedInvokeSetter((RepositoryEntry)object, propnum, value);
    }

    /**
     * Get the number of properties represented by this codec, including
     * inherited properties.
     */
    public int getPropertyCount() {
        // No inherited properties are counted, so this returns 6 and valid indexes run from 0 to
        // 5.
        return _SUPER_PROP_COUNT + PROPS.length;
    }

    /**
     * Get the PropertyInfo object for the given property index.
     */
    public PropertyInfo getPropertyInfo(int propnum) {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException.
        return PROPS[propnum];
    }

    //----------------------------------------------------------------------

    private static final int _SUPER_PROP_COUNT = 0;
    private static final XMLName XML_TYPE =
        ElementFactory.createXMLName("java:fendato.sree","RepositoryEntry");

    // lazily loaded property classes
    static Class dateClass;
    /**
     * These fields have no initializers, and the PROPS initializer fills them. String is loaded
     * once for fileType and reused for name, description and path.
     */
    static Class stringClass;

    private static final PropertyInfo[] PROPS = {
        // 0 -- creationDate
        new PropertyInfo(ElementFactory.createXMLName(null,"creationDate",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","dateTime",null),
            "creationDate",
            dateClass != null ? dateClass :
                (dateClass = loadClass("java.util.Date")),
            false, false),

        // 1 -- fileType
        new PropertyInfo(ElementFactory.createXMLName(null,"fileType",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "fileType",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 2 -- name
        new PropertyInfo(ElementFactory.createXMLName(null,"name",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "name",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 3 -- description
        new PropertyInfo(ElementFactory.createXMLName(null,"description",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "description",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 4 -- path
        new PropertyInfo(ElementFactory.createXMLName(null,"path",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "path",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 5 -- visible
        new PropertyInfo(ElementFactory.createXMLName(null,"visible",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","boolean",null),
            "visible",
            boolean.class, false, false),
    };

    private static Object typedInvokeGetter(RepositoryEntry bean, int propnum) {
        switch (propnum) {
            case  0 : return bean.getCreationDate();
            case  1 : return bean.getFileType();
            case  2 : return bean.getName();
            case  3 : return bean.getDescription();
            case  4 : return bean.getPath();
            // The getter returns a primitive boolean, which is wrapped here because this method
            // returns Object.
            case  5 : return new Boolean(bean.isVisible());
            // Reached only for an index outside the PROPS range.
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    private static void typedInvokeSetter(RepositoryEntry bean, int propnum, Object value) {
        switch (propnum) {
            case  0 : bean.setCreationDate((Date)value); break;
            case  1 : bean.setFileType((String)value); break;
            case  2 : bean.setName((String)value); break;
            case  3 : bean.setDescription((String)value); break;
            case  4 : bean.setPath((String)value); break;
            case  5 : bean.setVisible((Boolean)value); break;
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    /**
     * Internal method to turn a class name string into a Class.
     */
    static Class loadClass(String classname) {
        try {
            // Class.forName resolves the name with the defining loader of this codec class.
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            // The checked exception is rethrown as an Error so this method can be called from
            // static field initializers. A missing class then fails initialization of this codec.
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
