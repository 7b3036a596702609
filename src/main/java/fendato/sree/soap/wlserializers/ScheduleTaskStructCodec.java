/*
 * Converts ScheduleTaskStruct beans to and from XML elements one property at a time, and addresses
 * each property by a numeric index. createObject supplies an empty bean, and getPropertyCount and
 * getPropertyInfo describe each property's element name, schema type and Java class. invokeGetter
 * and invokeSetter read or write the value at the same index. That description lives in the static
 * PROPS table and the cached Class fields, which are built once at class initialization and shared
 * by all instances.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.schedule.ArchiveActionStruct;
import fendato.sree.soap.schedule.CompletionConditionStruct;
import fendato.sree.soap.schedule.RepletActionStruct;
import fendato.sree.soap.schedule.ScheduleTaskStruct;
import fendato.sree.soap.schedule.TimeConditionStruct;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/**
 * Maps ScheduleTaskStruct to the schema type of the same name in namespace
 * java:fendato.sree.soap.schedule. Property indexes 0 to 6 must name the same property in PROPS,
 * the getter switch and the setter switch.
 */
public final class ScheduleTaskStructCodec
    extends BeanCodecBase
{
    /**
     * Instantiate one of the object this codec handles.
     */
    protected Object createObject() {
        // Each call returns a new bean, so two decoded elements never share one instance.
        return new ScheduleTaskStruct();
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
        // Anything other than a ScheduleTaskStruct throws ClassCastException here; propnum goes on
        // unchanged to the switch.
        return typedInvokeGetter((ScheduleTaskStruct)object, propnum);
    }

    /**
     * Set the value of a property on the given object.
     */
    protected void invokeSetter(Object object, int propnum, Object value) {
        // The value must already be of the Java class recorded in PROPS for propnum, because the
        // switch casts it again.
        typedInvokeSetter((ScheduleTaskStruct)object, propnum, value);
    }

    /**
     * Get the number of properties represented by this codec, including
     * inherited properties.
     */
    public int getPropertyCount() {
        // There are no inherited properties, so the count is just the table size: 0 + 7 = 7.
        return _SUPER_PROP_COUNT + PROPS.length;
    }

    /**
     * Get the PropertyInfo object for the given property index.
     */
    public PropertyInfo getPropertyInfo(int propnum) {
        // PROPS is indexed directly, which matches the switches only because _SUPER_PROP_COUNT is
        // 0; indexes outside 0 to 6 throw ArrayIndexOutOfBoundsException.
        return PROPS[propnum];
    }

    //----------------------------------------------------------------------

    private static final int _SUPER_PROP_COUNT = 0;
    private static final XMLName XML_TYPE =
        ElementFactory.createXMLName("java:fendato.sree.soap.schedule","ScheduleTaskStruct");

    // lazily loaded property classes
    static Class stringClass;
    /**
     * These fields start null and are filled by the first PROPS entry that needs them;
     * stringClass, for example, is loaded for owner at index 0 and reused for name at index 2.
     */
    static Class archiveActionArrayClass;
    static Class completionConditionArrayClass;
    static Class repletActionArrayClass;
    static Class timeConditionArrayClass;

    /**
     * Array position is the property index. Adding a property means appending an entry here and
     * adding the same case number to both switches; getPropertyCount follows PROPS.length on its
     * own.
     */
    private static final PropertyInfo[] PROPS = {
        // 0 -- owner
        new PropertyInfo(ElementFactory.createXMLName(null,"owner",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "owner",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 1 -- enabled
        new PropertyInfo(ElementFactory.createXMLName(null,"enabled",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","boolean",null),
            "enabled",
            boolean.class, false, false),

        // 2 -- name
        new PropertyInfo(ElementFactory.createXMLName(null,"name",null),
            ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema","string",null),
            "name",
            stringClass != null ? stringClass :
                (stringClass = loadClass("java.lang.String")),
            false, false),

        // 3 -- archiveActions
        new PropertyInfo(ElementFactory.createXMLName(null,"archiveActions",null),
            ElementFactory.createXMLName("java:fendato.sree.soap.schedule","ArrayOfArchiveActionStruct",null),
            "archiveActions",
            archiveActionArrayClass != null ? archiveActionArrayClass :
                (archiveActionArrayClass = loadClass("[Linetsoft.sree.soap.schedule.ArchiveActionStruct;")),
            false, false),

        // 4 -- completionConditions
        new PropertyInfo(ElementFactory.createXMLName(null,"completionConditions",null),
            ElementFactory.createXMLName("java:fendato.sree.soap.schedule","ArrayOfCompletionConditionStruct",null),
            "completionConditions",
            completionConditionArrayClass != null ? completionConditionArrayClass :
                (completionConditionArrayClass = loadClass("[Linetsoft.sree.soap.schedule.CompletionConditionStruct;")),
            false, false),

        // 5 -- repletActions
        new PropertyInfo(ElementFactory.createXMLName(null,"repletActions",null),
            ElementFactory.createXMLName("java:fendato.sree.soap.schedule","ArrayOfRepletActionStruct",null),
            "repletActions",
            repletActionArrayClass != null ? repletActionArrayClass :
                (repletActionArrayClass = loadClass("[Linetsoft.sree.soap.schedule.RepletActionStruct;")),
            false, false),

        // 6 -- timeConditions
        new PropertyInfo(ElementFactory.createXMLName(null,"timeConditions",null),
            ElementFactory.createXMLName("java:fendato.sree.soap.schedule","ArrayOfTimeConditionStruct",null),
            "timeConditions",
            timeConditionArrayClass != null ? timeConditionArrayClass :
                (timeConditionArrayClass = loadClass("[Linetsoft.sree.soap.schedule.TimeConditionStruct;")),
            false, false),
    };

    private static Object typedInvokeGetter(ScheduleTaskStruct bean, int propnum) {
        switch (propnum) {
            case  0 : return bean.getOwner();
            // enabled comes back as a primitive, so it is wrapped in a Boolean.
            case  1 : return new Boolean(bean.isEnabled());
            case  2 : return bean.getName();
            case  3 : return bean.getArchiveActions();
            case  4 : return bean.getCompletionConditions();
            case  5 : return bean.getRepletActions();
            case  6 : return bean.getTimeConditions();
            // Only reachable with an index outside 0 to 6.
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    /**
     * Each case casts value to the class listed in PROPS; a mismatched type throws
     * ClassCastException before the setter runs.
     */
    private static void typedInvokeSetter(ScheduleTaskStruct bean, int propnum, Object value) {
        switch (propnum) {
            case  0 : bean.setOwner((String)value); break;
            case  1 : bean.setEnabled((Boolean)value); break;
            case  2 : bean.setName((String)value); break;
            // Arrays are passed whole; a null value passes the cast and reaches the setter as
            // null.
            case  3 : bean.setArchiveActions((ArchiveActionStruct[])value); break;
            case  4 : bean.setCompletionConditions((CompletionConditionStruct[])value); break;
            case  5 : bean.setRepletActions((RepletActionStruct[])value); break;
            case  6 : bean.setTimeConditions((TimeConditionStruct[])value); break;
            default : throw new weblogic.utils.AssertionError("impossible case: " + propnum);
        }
    }

    /**
     * Internal method to turn a class name string into a Class.
     */
    static Class loadClass(String classname) {
        try {
            // Class.forName resolves the name through the class loader of this codec class.
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            // NoClassDefFoundError is unchecked, so it can leave the static initializer that
            // builds PROPS and stop this class from initializing.
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
