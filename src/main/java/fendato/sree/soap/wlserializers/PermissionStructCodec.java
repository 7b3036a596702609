/*
 * Maps a PermissionStruct bean to and from XML for the WebLogic binding layer by describing its
 * six string-array properties and reaching each one by index. PROPS lists each property's element
 * name, schema type ArrayOfString and Java class. typedInvokeGetter and typedInvokeSetter switch
 * on the same index, so position i in PROPS and case i in both switches must name the same
 * property. createObject supplies an empty bean for the setters to fill, and getXmlType names the
 * schema type this codec handles. The String[] class is looked up once while PROPS is built and is
 * cached in a static field.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.security.PermissionStruct;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/** 
 * BeanCodec implementation class for PermissionStruct.
 */

public final class PermissionStructCodec
  extends BeanCodecBase
{
  /**
   * No properties come from a superclass, so the property count equals PROPS.length and indices
   * start at 0.
   */
  private static final int _SUPER_PROP_COUNT
    = 0;

  private static final XMLName XML_TYPE
    = ElementFactory.createXMLName("java:fendato.sree.soap.security", "PermissionStruct");
  /**
   * Order matters: entry i is the property reached by case i in the getter and setter switches.
   * The first entry finds stringArrayClass null, loads String[] through classForName and stores it
   * there; the other five entries find it set and reuse it.
   */
  private static final PropertyInfo[] PROPS = {
    new PropertyInfo(ElementFactory.createXMLName(null, "deleteRoles", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "deleteRoles", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "writeUsers", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "writeUsers", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "readRoles", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "readRoles", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "deleteUsers", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "deleteUsers", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "writeRoles", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "writeRoles", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "readUsers", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "readUsers", (PermissionStructCodec.stringArrayClass == null ? (PermissionStructCodec.stringArrayClass = PermissionStructCodec.classForName("[Ljava.lang.String;")) : PermissionStructCodec.stringArrayClass), false, false),
  };

  protected Object createObject()
  {
    return new PermissionStruct();
  }

  protected XMLName getXmlType()
  {
    return XML_TYPE;
  }

  /**
   * The cast means only PermissionStruct instances are accepted; any other object raises
   * ClassCastException before the switch runs.
   */
  protected Object invokeGetter(Object obj, int i)
  {
    return typedInvokeGetter((PermissionStruct)obj, i);
  }

  protected void invokeSetter(Object obj, int i, Object value)
  {
    typedInvokeSetter((PermissionStruct)obj, i, value);
  }

  public int getPropertyCount()
  {
    // 0 + 6 entries gives 6, so valid indices run from 0 to 5.
    return _SUPER_PROP_COUNT + PROPS.length;
  }

  public PropertyInfo getPropertyInfo(int i)
  {
    // An index outside 0 to 5 raises ArrayIndexOutOfBoundsException here, rather than the
    // AssertionError the switches throw.
    return PROPS[i];
  }

  private static Object typedInvokeGetter(PermissionStruct obj, int i) {
    switch(i) {
      case 0 :
        return obj.getDeleteRoles();
      case 1 :
        return obj.getWriteUsers();
      case 2 :
        return obj.getReadRoles();
      case 3 :
        return obj.getDeleteUsers();
      case 4 :
        return obj.getWriteRoles();
      case 5 :
        return obj.getReadUsers();
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  /**
   * Each value must be a String[] or null; any other type fails its cast with ClassCastException.
   */
  private static void typedInvokeSetter(PermissionStruct obj, int i, Object value) {
    switch(i) {
      case 0 :
        obj.setDeleteRoles((java.lang.String[])value);
        break;
      case 1 :
        obj.setWriteUsers((java.lang.String[])value);
        break;
      case 2 :
        obj.setReadRoles((java.lang.String[])value);
        break;
      case 3 :
        obj.setDeleteUsers((java.lang.String[])value);
        break;
      case 4 :
        obj.setWriteRoles((java.lang.String[])value);
        break;
      case 5 :
        obj.setReadUsers((java.lang.String[])value);
        break;
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  /**
   * Has no initializer, so the value stored while PROPS is built is not reset when static
   * initialization reaches this declaration.
   */
  static Class stringArrayClass;

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the
   * lookup can run inside the PROPS static initializer, where a checked exception cannot be
   * thrown.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
