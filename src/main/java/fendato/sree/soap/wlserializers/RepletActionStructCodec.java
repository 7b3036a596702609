/*
 * Maps a RepletActionStruct bean to and from XML by describing its eighteen properties and
 * reaching each one by index. PROPS gives each property's element name, schema type and Java
 * class. typedInvokeGetter and typedInvokeSetter switch on the same index, so entry i and case i
 * in both switches must stay in step. Most properties are strings; archiveFormat and clearCache
 * are primitives, boxed on read and unboxed on write, and printers is a String[]. Three properties
 * hold nested structs, two of which have their own codecs in this package. Class objects for the
 * reference types are looked up lazily and cached in static fields while PROPS is built.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.RepletRequestStruct;
import fendato.sree.soap.schedule.RepletActionStruct;
import fendato.sree.soap.security.PermissionStruct;
import fendato.sree.soap.store.ArchiveRuleStruct;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

/** 
 * BeanCodec implementation class for RepletActionStruct.
 */

public final class RepletActionStructCodec
  extends BeanCodecBase
{
  /**
   * Zero inherited properties, so index i addresses PROPS[i] directly.
   */
  private static final int _SUPER_PROP_COUNT
    = 0;

  private static final XMLName XML_TYPE
    = ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "RepletActionStruct");
  /**
   * Entry i must match case i in both switches; for example, entry 9 is archiveFormat, and case 9
   * boxes and unboxes it as an int. The first string entry, statusMessage, loads String into
   * stringClass, and the eleven later string entries reuse it. archiveFormat and clearCache pass
   * the primitive classes directly, so they need no lookup.
   */
  private static final PropertyInfo[] PROPS = {
    new PropertyInfo(ElementFactory.createXMLName(null, "statusMessage", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "statusMessage", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "archiveRuleStruct", null), ElementFactory.createXMLName("java:fendato.sree.soap.store", "ArchiveRuleStruct", null), "archiveRuleStruct", (RepletActionStructCodec.archiveRuleStructClass == null ? (RepletActionStructCodec.archiveRuleStructClass = RepletActionStructCodec.classForName("fendato.sree.soap.store.ArchiveRuleStruct")) : RepletActionStructCodec.archiveRuleStructClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "archiveComment", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "archiveComment", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "archivePermissionStruct", null), ElementFactory.createXMLName("java:fendato.sree.soap.security", "PermissionStruct", null), "archivePermissionStruct", (RepletActionStructCodec.permissionStructClass == null ? (RepletActionStructCodec.permissionStructClass = RepletActionStructCodec.classForName("fendato.sree.soap.security.PermissionStruct")) : RepletActionStructCodec.permissionStructClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "archivePath", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "archivePath", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "emails", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "emails", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "message", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "message", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "CSV", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "CSV", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "notifies", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "notifies", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "archiveFormat", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "int", null), "archiveFormat", Integer.TYPE, false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "repletRequestStruct", null), ElementFactory.createXMLName("java:fendato.sree.soap", "RepletRequestStruct", null), "repletRequestStruct", (RepletActionStructCodec.repletRequestStructClass == null ? (RepletActionStructCodec.repletRequestStructClass = RepletActionStructCodec.classForName("fendato.sree.soap.RepletRequestStruct")) : RepletActionStructCodec.repletRequestStructClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "from", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "from", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "locale", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "locale", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "format", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "format", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "printers", null), ElementFactory.createXMLName("java:language_builtins.lang", "ArrayOfString", null), "printers", (RepletActionStructCodec.stringArrayClass == null ? (RepletActionStructCodec.stringArrayClass = RepletActionStructCodec.classForName("[Ljava.lang.String;")) : RepletActionStructCodec.stringArrayClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "repletName", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "repletName", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "PDF", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "string", null), "PDF", (RepletActionStructCodec.stringClass == null ? (RepletActionStructCodec.stringClass = RepletActionStructCodec.classForName("java.lang.String")) : RepletActionStructCodec.stringClass), false, false),
    new PropertyInfo(ElementFactory.createXMLName(null, "clearCache", null), ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema", "boolean", null), "clearCache", Boolean.TYPE, false, false),
  };

  protected Object createObject()
  {
    // Returns a new, empty RepletActionStruct for the setters to fill.
    return new RepletActionStruct();
  }

  protected XMLName getXmlType()
  {
    return XML_TYPE;
  }

  protected Object invokeGetter(Object obj, int i)
  {
    // The cast means only RepletActionStruct instances are accepted; anything else raises
    // ClassCastException.
    return typedInvokeGetter((RepletActionStruct)obj, i);
  }

  protected void invokeSetter(Object obj, int i, Object value)
  {
    typedInvokeSetter((RepletActionStruct)obj, i, value);
  }

  public int getPropertyCount()
  {
    // 0 + 18 gives 18, so valid indices run from 0 to 17.
    return _SUPER_PROP_COUNT + PROPS.length;
  }

  public PropertyInfo getPropertyInfo(int i)
  {
    // Indices outside 0 to 17 raise ArrayIndexOutOfBoundsException here, not the AssertionError
    // thrown by the switches.
    return PROPS[i];
  }

  /**
   * Returns each property as an Object. The two primitive properties are boxed, so case 9 always
   * yields an Integer and case 17 always yields a Boolean.
   */
  private static Object typedInvokeGetter(RepletActionStruct obj, int i) {
    switch(i) {
      case 0 :
        return obj.getStatusMessage();
      case 1 :
        return obj.getArchiveRuleStruct();
      case 2 :
        return obj.getArchiveComment();
      case 3 :
        return obj.getArchivePermissionStruct();
      case 4 :
        return obj.getArchivePath();
      case 5 :
        return obj.getEmails();
      case 6 :
        return obj.getMessage();
      case 7 :
        return obj.getCSV();
      case 8 :
        return obj.getNotifies();
      case 9 :
        // Boxes the primitive int so it can be returned as an Object; for example, an
        // archiveFormat of 3 comes back as Integer 3.
        return new Integer(obj.getArchiveFormat());
      case 10 :
        return obj.getRepletRequestStruct();
      case 11 :
        return obj.getFrom();
      case 12 :
        return obj.getLocale();
      case 13 :
        return obj.getFormat();
      case 14 :
        return obj.getPrinters();
      case 15 :
        return obj.getRepletName();
      case 16 :
        return obj.getPDF();
      case 17 :
        // Boxes the primitive boolean so it can be returned as an Object.
        return new Boolean(obj.isClearCache());
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  /**
   * Casts value to each property's declared type. A value of the wrong type raises
   * ClassCastException, and null is accepted for every reference-typed property.
   */
  private static void typedInvokeSetter(RepletActionStruct obj, int i, Object value) {
    switch(i) {
      case 0 :
        obj.setStatusMessage((java.lang.String)value);
        break;
      case 1 :
        obj.setArchiveRuleStruct((fendato.sree.soap.store.ArchiveRuleStruct)value);
        break;
      case 2 :
        obj.setArchiveComment((java.lang.String)value);
        break;
      case 3 :
        // The schema type recorded for this property in PROPS is the same one
        // PermissionStructCodec declares as its XML type.
        obj.setArchivePermissionStruct((fendato.sree.soap.security.PermissionStruct)value);
        break;
      case 4 :
        obj.setArchivePath((java.lang.String)value);
        break;
      case 5 :
        obj.setEmails((java.lang.String)value);
        break;
      case 6 :
        obj.setMessage((java.lang.String)value);
        break;
      case 7 :
        obj.setCSV((java.lang.String)value);
        break;
      case 8 :
        obj.setNotifies((java.lang.String)value);
        break;
      case 9 :
        // Accepts any Number and narrows it with intValue, so a Long of 7 sets 7 and a Double of
        // 2.9 sets 2. A null value raises NullPointerException, since the primitive field cannot
        // hold null.
        obj.setArchiveFormat(((Number)value).intValue());
        break;
      case 10 :
        // The schema type recorded for this property in PROPS is the same one
        // RepletRequestStructCodec declares as its XML type.
        obj.setRepletRequestStruct((fendato.sree.soap.RepletRequestStruct)value);
        break;
      case 11 :
        obj.setFrom((java.lang.String)value);
        break;
      case 12 :
        obj.setLocale((java.lang.String)value);
        break;
      case 13 :
        obj.setFormat((java.lang.String)value);
        break;
      case 14 :
        obj.setPrinters((java.lang.String[])value);
        break;
      case 15 :
        obj.setRepletName((java.lang.String)value);
        break;
      case 16 :
        obj.setPDF((java.lang.String)value);
        break;
      case 17 :
        // Requires a Boolean, unlike case 9, which takes any Number; a null value raises
        // NullPointerException when unboxed.
        obj.setClearCache(((Boolean)value).booleanValue());
        break;
      default :
        throw new weblogic.utils.AssertionError("impossible case: " + i);
    }
  }

  /**
   * These cache fields have no initializers, so values stored during PROPS construction are not
   * overwritten later in static initialization. Each field starts null and is filled on first use.
   */
  static Class stringClass;
  static Class archiveRuleStructClass;
  static Class permissionStructClass;
  static Class repletRequestStructClass;
  static Class stringArrayClass;

  /**
   * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError so it can be called from
   * the PROPS static initializer, where checked exceptions are not allowed. A missing nested
   * struct class therefore makes initialization of this codec fail.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
