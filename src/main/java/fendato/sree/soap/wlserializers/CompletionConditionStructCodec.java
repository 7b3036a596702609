/*
 * Binds the CompletionConditionStruct bean to its XML type for the WebLogic SOAP runtime, using
 * two properties: taskName as xsd:string and delta as xsd:int. The base bean codec obtains a fresh
 * instance from createObject. It then reads or writes each property by index through invokeGetter
 * and invokeSetter, which cast the object and hand it to the typed switch methods. PROPS order and
 * the switch cases share one index scheme, 0 for taskName and 1 for delta, and the two must change
 * together.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.schedule.CompletionConditionStruct;

public final class CompletionConditionStructCodec extends weblogic.xml.schema.binding.BeanCodecBase 
{
    /**
     * No inherited properties, so PROPS indexes start at 0.
     */
    private static final int _SUPER_PROP_COUNT = 0;
    private static final weblogic.xml.stream.XMLName XML_TYPE = weblogic.xml.stream.ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "CompletionConditionStruct");
    /**
     * Array position is the property index used by typedInvokeGetter and typedInvokeSetter.
     * Element names have a null namespace URI. The String class is resolved through classForName
     * and cached in stringClass; delta uses the primitive Integer.TYPE.
     */
    private static final weblogic.xml.schema.binding.util.runtime.PropertyInfo[] PROPS = 
    {
        new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName(null, "taskName", null), weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "taskName", CompletionConditionStructCodec.stringClass == null ? (CompletionConditionStructCodec.stringClass = CompletionConditionStructCodec.classForName("java.lang.String")) : CompletionConditionStructCodec.stringClass, false, false), 
        new weblogic.xml.schema.binding.util.runtime.PropertyInfo(weblogic.xml.stream.ElementFactory.createXMLName(null, "delta", null), weblogic.xml.stream.ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "int", null), "delta", Integer.TYPE, false, false)
    };

    protected Object createObject() 
    {
        return new CompletionConditionStruct();
    }

    protected weblogic.xml.stream.XMLName getXmlType() 
    {
        return CompletionConditionStructCodec.XML_TYPE;
    }

    protected Object invokeGetter(Object obj, int index) 
    {
        return CompletionConditionStructCodec.typedInvokeGetter((CompletionConditionStruct)obj, index);
    }

    protected void invokeSetter(Object obj, int index, Object prop) 
    {
        CompletionConditionStructCodec.typedInvokeSetter((CompletionConditionStruct)obj, index, prop);
    }

    public int getPropertyCount() 
    {
        // 0 + 2 = 2 properties.
        return 0 + CompletionConditionStructCodec.PROPS.length;
    }

    public weblogic.xml.schema.binding.util.runtime.PropertyInfo getPropertyInfo(int index) 
    {
        // No explicit range check: an index outside 0..1 makes the array access throw
        // ArrayIndexOutOfBoundsException.
        return CompletionConditionStructCodec.PROPS[index];
    }

    private static Object typedInvokeGetter(CompletionConditionStruct obj, int index) 
    {
        switch (index) {
        case 0:
            return obj.getTaskName();
        case 1:
            // The int is boxed because the getter contract returns Object; e.g. a delta of 5 comes
            // back as Integer 5.
            return new Integer(obj.getDelta());
        }
        // Reached only for an index other than 0 or 1.
        throw new weblogic.utils.AssertionError(new StringBuffer().append("impossible case: ").append(index).toString());
    }

    private static void typedInvokeSetter(CompletionConditionStruct obj, int index, Object prop) 
    {
        switch (index) {
        case 0:
            // A null prop passes this cast and sets taskName to null.
            obj.setTaskName((String)prop);
            break;
        case 1:
            // Accepts any Number and narrows it with intValue(); for example a Long 7 is stored as
            // 7. A null prop throws NullPointerException here.
            obj.setDelta(((Number)prop).intValue());
            break;
        default:
            throw new weblogic.utils.AssertionError(new StringBuffer().append("impossible case: ").append(index).toString());
        }
    }

    // cached String class, resolved on first use
    static Class stringClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so PROPS can call it from a static
     * initializer.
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
