/*
 * Converts TimeConditionStruct beans to and from XML elements and addresses each of ten properties
 * by its index in the static PROPS table. Eight properties are ints, one is a dateTime, and one,
 * type, is a TimeConditionEnum with its own schema type. The getter and setter switches translate
 * between the bean's typed accessors and the Object values passed through invokeGetter and
 * invokeSetter. Ints are boxed on the way out, and any Number is accepted on the way in.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.TimeConditionEnum;
import fendato.sree.soap.schedule.TimeConditionStruct;

import java.util.Date;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/**
 * Maps TimeConditionStruct to the schema type of the same name in namespace
 * java:fendato.sree.soap.schedule. Indexes 0 to 9 follow PROPS order, not any field order in the
 * bean, and both switches must use the same numbering.
 */
public final class TimeConditionStructCodec
    extends BeanCodecBase
{
    /**
     * Instantiate one of the object this codec handles.
     */
    protected Object createObject() {
        // Each call builds a new bean, so decoded elements never share an instance.
        return new TimeConditionStruct();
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
        // A bean of any other class throws ClassCastException; propnum passes through unchanged.
        return typedInvokeGetter((TimeConditionStruct)object, propnum);
    }

    /**
     * Set the value of a property on the given object.
     */
    protected void invokeSetter(Object object, int propnum, Object value) {
        // The value's type is checked only by the casts in typedInvokeSetter.
        typedInvokeSetter((TimeConditionStruct)object, propnum, value);
    }

    /**
     * Get the number of properties represented by this codec, including
     * inherited properties.
     */
    public int getPropertyCount() {
        // 0 inherited plus 10 in PROPS gives 10, so valid indexes are 0 to 9.
        return _SUPER_PROP_COUNT + PROPS.length;
    }

    /**
     * Get the PropertyInfo object for the given property index.
     */
    public PropertyInfo getPropertyInfo(int propnum) {
        // Direct indexing is correct only while _SUPER_PROP_COUNT stays 0; a propnum of 10 or more
        // throws ArrayIndexOutOfBoundsException.
        return PROPS[propnum];
    }

    //----------------------------------------------------------------------

    private static final int _SUPER_PROP_COUNT = 0;
    /**
     * This is the type name for the whole struct element, and it differs from the namespace used
     * for the enum property.
     */
    private static final XMLName XML_TYPE =
        ElementFactory.createXMLName("java:fendato.sree.soap.schedule","TimeConditionStruct");

    // lazily loaded property classes
    static Class dateClass;
    /**
     * These are filled on first use inside the PROPS initializer: dateClass by entry 1 and
     * timeConditionEnumClass by entry 6; int properties use int.class and need no loading.
     */
    static Class timeConditionEnumClass;

    /**
     * The schema type in each entry must agree with the Java class: xsd:int with int.class,
     * xsd:dateTime with Date, and TimeConditionEnum in the java:fendato.sree.soap.enums namespace.
     */
    private static final PropertyInfo[] PROPS = {
        // 0 -- second
        new PropertyInfo(ElementFactory.createXMLName(null,"second",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "second",
            int.class, false, false),

        // 1 -- date
        new PropertyInfo(ElementFactory.createXMLName(null,"date",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","dateTime",null),
            "date",
            dateClass != null ? dateClass :
                (dateClass = loadClass("java.util.Date")),
            false, false),

        // 2 -- dayOfWeek
        new PropertyInfo(ElementFactory.createXMLName(null,"dayOfWeek",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "dayOfWeek",
            int.class, false, false),

        // 3 -- minute
        new PropertyInfo(ElementFactory.createXMLName(null,"minute",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "minute",
            int.class, false, false),

        // 4 -- hour
        new PropertyInfo(ElementFactory.createXMLName(null,"hour",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "hour",
            int.class, false, false),

        // 5 -- weekOfMonth
        new PropertyInfo(ElementFactory.createXMLName(null,"weekOfMonth",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "weekOfMonth",
            int.class, false, false),

        // 6 -- type
        new PropertyInfo(ElementFactory.createXMLName(null,"type",null),
            ElementFactory.createXMLName("java:fendato.sree.soap.enums","TimeConditionEnum",null),
            "type",
            timeConditionEnumClass != null ? timeConditionEnumClass :
                (timeConditionEnumClass = loadClass("fendato.sree.soap.enums.TimeConditionEnum")),
            false, false),

        // 7 -- delta
        new PropertyInfo(ElementFactory.createXMLName(null,"delta",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "delta",
            int.class, false, false),

        // 8 -- dayOfMonth
        new PropertyInfo(ElementFactory.createXMLName(null,"dayOfMonth",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "dayOfMonth",
            int.class, false, false),

        // 9 -- weekOfYear
        new PropertyInfo(ElementFactory.createXMLName(null,"weekOfYear",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","int",null),
            "weekOfYear",
            int.class, false, false),
    };

    /**
     * Int getters are boxed into Integer so every case fits the Object return type.
     */
    private static Object typedInvokeGetter(TimeConditionStruct bean, int propnum) {
        switch (propnum) {
            case  0 : return new Integer(bean.getSecond());
            case  1 : return bean.getDate();
            case  2 : return new Integer(bean.getDayOfWeek());
            case  3 : return new Integer(bean.getMinute());
            case  4 : return new Integer(bean.getHour());
            case  5 : return new Integer(bean.getWeekOfMonth());
            // The enum object is returned as is, without conversion to text.
            case  6 : return bean.getType();
            case  7 : return new Integer(bean.getDelta());
            case  8 : return new Integer(bean.getDayOfMonth());
            case  9 : return new Integer(bean.getWeekOfYear());
            // Unreachable for indexes 0 to 9, the range getPropertyCount reports.
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    /**
     * Every case casts value before calling the setter, so a wrong type fails without changing the
     * bean.
     */
    private static void typedInvokeSetter(TimeConditionStruct bean, int propnum, Object value) {
        switch (propnum) {
            // Any Number is accepted, not only Integer: a Long 5 sets 5, a Double 2.9 sets 2
            // because intValue truncates, and a null value throws NullPointerException.
            case  0 : bean.setSecond(((Number)value).intValue()); break;
            case  1 : bean.setDate((Date)value); break;
            case  2 : bean.setDayOfWeek(((Number)value).intValue()); break;
            case  3 : bean.setMinute(((Number)value).intValue()); break;
            case  4 : bean.setHour(((Number)value).intValue()); break;
            case  5 : bean.setWeekOfMonth(((Number)value).intValue()); break;
            // There is no text parsing here; value must already be a TimeConditionEnum.
            case  6 : bean.setType((TimeConditionEnum)value); break;
            case  7 : bean.setDelta(((Number)value).intValue()); break;
            case  8 : bean.setDayOfMonth(((Number)value).intValue()); break;
            case  9 : bean.setWeekOfYear(((Number)value).intValue()); break;
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    /**
     * Internal method to turn a class name string into a Class.
     */
    static Class loadClass(String classname) {
        try {
            // Resolves the name through the class loader that loaded this codec.
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            // Converted to an unchecked Error so it can escape the static initializer that builds
            // PROPS.
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
