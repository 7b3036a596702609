/*
 * Maps a RepletRequestStruct bean to and from XML through three indexed properties: the string
 * name and the string arrays paramValues and paramNames. PROPS holds each property's element name,
 * schema type and Java class in index order. typedInvokeGetter and typedInvokeSetter switch on
 * that same index, so entry i and case i must describe the same property. The String and String[]
 * classes are loaded once while PROPS is built and cached in static fields.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.RepletRequestStruct;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/** 
 * BeanCodec implementation class for RepletRequestStruct.
 */

public final class RepletRequestStructCodec
  extends BeanCodecBase
{
  private static final int _SUPER_PROP_COUNT
    = 0;

  private static final XMLName XML_TYPE
    = ElementFactory.createXMLName("java:fendato.sree.soap", "RepletRequestStruct");
  /**
   * paramValues sits at index 1 and paramNames at index 2. The switches below follow this same
   * order, so reordering these entries requires reordering both switches.
   */
  private static final PropertyInfo[] PROPS = {
    new PropertyInfo(ElementFactory.createXMLName(null, "name", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "name", (RepletRequestStructCodec.stringClass == null ? (RepletRequestStructCodec.stringClass = RepletRequestStructCodec.classForName("java.lang.String")) : RepletRequestStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "paramValues", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "paramValues", (RepletRequestStructCodec.stringArrayClass == null ? (RepletRequestStructCodec.stringArrayClass = RepletRequestStructCodec.classForName("[Ljava.lang.String;")) : RepletRequestStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "paramNames", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "paramNames", (RepletRequestStructCodec.stringArrayClass == null ? (RepletRequestStructCodec.stringArrayClass = RepletRequestStructCodec.classForName("[Ljava.lang.String;")) : RepletRequestStructCodec.stringArrayClass), false, false),
  };

  protected Object createObject()
  {
    return new RepletRequestStruct();
  }

  protected XMLName getXmlType()
  {
    return XML_TYPE;
  }

  protected Object invokeGetter(Object obj, int i)
  {
    return typedInvokeGetter((RepletRequestStruct)obj, i);
  }

  protected void invokeSetter(Object obj, int i, Object value)
  {
    typedInvokeSetter((RepletRequestStruct)obj, i, value);
  }

  public int getPropertyCount()
  {
    // 0 + 3 gives 3, so indices 0 to 2 are valid.
    return _SUPER_PROP_COUNT + PROPS.length;
  }

  public PropertyInfo getPropertyInfo(int i)
  {
    // Out-of-range indices raise ArrayIndexOutOfBoundsException here.
    return PROPS[i];
  }

  private static Object typedInvokeGetter(RepletRequestStruct obj, int i) {
    switch(i) {
      case 0 :
        return obj.getName();
      case 1 :
        return obj.getParamValues();
      case 2 :
        return obj.getParamNames();
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  /**
   * name must be a String and both arrays must be String[], or null; any other type raises
   * ClassCastException.
   */
  private static void typedInvokeSetter(RepletRequestStruct obj, int i, Object value) {
    switch(i) {
      case 0 :
        obj.setName((java.lang.String)value);
        break;
      case 1 :
        obj.setParamValues((java.lang.String[])value);
        break;
      case 2 :
        obj.setParamNames((java.lang.String[])value);
        break;
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  static Class stringClass;
  static Class stringArrayClass;

  /**
   * Converts the checked ClassNotFoundException to NoClassDefFoundError so the lookup can run
   * inside the static PROPS initializer.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
