/*
 * Binds ArchiveRuleStruct to XML for the WebLogic schema binding runtime, covering six properties:
 * four ints, a dateTime and an ArchiveTypeEnum. The codec exposes indexes 0 to 5. PROPS gives each
 * index its element name and schema type, while the typed getter and setter move the value between
 * the bean and the XML layer. The two cached Class fields are filled lazily while PROPS itself is
 * being built.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.enums.ArchiveTypeEnum;
import fendato.sree.soap.store.ArchiveRuleStruct;

import java.util.Date;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

public final class ArchiveRuleStructCodec extends BeanCodecBase {
  private static final int _SUPER_PROP_COUNT = 0;
  private static final XMLName XML_TYPE =
      ElementFactory
          .createXMLName("java:fendato.sree.soap.store", "ArchiveRuleStruct");
  /**
   * Index order here is version, day, date, year, type, month; typedInvokeGetter and
   * typedInvokeSetter use the same numbering, so adding or moving an entry means updating both
   * switches as well.
   */
  private static final PropertyInfo[] PROPS = new PropertyInfo[] {
      new PropertyInfo(
          ElementFactory.createXMLName(null, "version", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "int", null), "version", int.class, false, false),
      new PropertyInfo(
          ElementFactory.createXMLName(null, "day", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "int", null), "day", int.class, false, false),
      new PropertyInfo(
          ElementFactory.createXMLName(null, "date", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "dateTime", null), "date", (ArchiveRuleStructCodec.dateClass == null ?
                        (ArchiveRuleStructCodec.dateClass = loadClass("java.util.Date")) : ArchiveRuleStructCodec.dateClass),
          false, false),
      new PropertyInfo(
          ElementFactory.createXMLName(null, "year", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "int", null), "year", int.class, false, false),
      new PropertyInfo(
          ElementFactory.createXMLName(null, "type", null),
          ElementFactory.createXMLName(
                  "java:fendato.sree.soap.enums", "ArchiveTypeEnum", null),
          "type", (ArchiveRuleStructCodec.archiveTypeEnumClass == null ?
                        (ArchiveRuleStructCodec.archiveTypeEnumClass = loadClass("fendato.sree.soap.enums.ArchiveTypeEnum")) :
                        ArchiveRuleStructCodec.archiveTypeEnumClass), false, false),
      new PropertyInfo(
          ElementFactory.createXMLName(null, "month", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "int", null), "month", int.class, false, false),
  };

  protected Object createObject() {
    return new ArchiveRuleStruct();
  }

  protected XMLName getXmlType() { return XML_TYPE; }

  protected Object invokeGetter(Object obj, int i) {
    return typedInvokeGetter((ArchiveRuleStruct) obj, i);
  }

  protected void invokeSetter(Object obj, int i, Object value) {
    typedInvokeSetter((ArchiveRuleStruct) obj, i, value);
  }

  /**
   * Returns 0 plus 6; getPropertyInfo with any index outside 0 to 5 fails with the array's own
   * bounds exception.
   */
  public int getPropertyCount() { return _SUPER_PROP_COUNT + PROPS.length; }

  public PropertyInfo getPropertyInfo(int i) { return PROPS[i]; }

  /**
   * The int properties are boxed with Integer.valueOf so every case returns an Object; the date
   * and type are returned exactly as the bean stores them.
   */
  private static Object typedInvokeGetter(ArchiveRuleStruct obj, int i) {
    Object value = null;
    switch(i) {
      case 0: { value = Integer.valueOf(obj.getVersion()); break; }
      case 1: { value = Integer.valueOf(obj.getDay()); break; }
      case 2: { value = obj.getDate(); break; }
      case 3: { value = Integer.valueOf(obj.getYear()); break; }
      case 4: { value = obj.getType(); break; }
      case 5: { value = Integer.valueOf(obj.getMonth()); break; }
      default:
        throw new weblogic.utils.AssertionError("impossible case: "+i);
    } // end switch
    return value;
  }

  /**
   * The int properties accept any non-null Number and keep its intValue, so a Long 7 becomes 7 and
   * a Double 2.9 becomes 2.
   */
  private static void typedInvokeSetter(ArchiveRuleStruct obj, int i,
      Object value) {
    switch(i) {
      case 0: { obj.setVersion(((Number) value).intValue()); break; }
      case 1: { obj.setDay(((Number) value).intValue()); break; }
      case 2: { obj.setDate((Date) value); break; }
      case 3: { obj.setYear(((Number) value).intValue()); break; }
      // Casts directly, so a value of any class other than ArchiveTypeEnum throws
      // ClassCastException here.
      case 4: { obj.setType((ArchiveTypeEnum) value); break; }
      case 5: { obj.setMonth(((Number) value).intValue()); break; }
      default:
        throw new weblogic.utils.AssertionError("impossible case: "+i);
    } // end switch
  }

  /**
   * Wraps a missing class as NoClassDefFoundError so that it can be called from the static PROPS
   * initializer.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Left without initializers so the classes stored while PROPS is initialized above are kept.
   */
  static Class dateClass;
  static Class archiveTypeEnumClass;
}
