/*
 * Tells the WebLogic XML binding how to turn an ArchiveActionStruct bean into XML and back. PROPS
 * describes its single string property. The methods expose that property by index:
 * getPropertyCount and getPropertyInfo give the layout, createObject gives a fresh bean, and
 * invokeGetter and invokeSetter read or write property i through a typed switch.
 */
package fendato.sree.soap.wlserializers;

import fendato.sree.soap.schedule.ArchiveActionStruct;

import weblogic.xml.schema.binding.BeanCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

public final class ArchiveActionStructCodec extends BeanCodecBase {
  private static final int _SUPER_PROP_COUNT = 0;
  private static final XMLName XML_TYPE =
      ElementFactory
          .createXMLName("java:fendato.sree.soap.schedule", "ArchiveActionStruct");
  /**
   * Each entry's position is the index the typed getter and setter switch on, so entries and cases
   * must be reordered together.
   */
  private static final PropertyInfo[] PROPS = new PropertyInfo[] {
      new PropertyInfo(
          ElementFactory.createXMLName(null, "statusMessage", null),
          ElementFactory.createXMLName("http://www.w3.org/2001/XMLSchema",
              "string", null), "statusMessage", ( ArchiveActionStructCodec.stringClass == null ?
                        (ArchiveActionStructCodec.stringClass = loadClass("java.lang.String")) : ArchiveActionStructCodec.stringClass),
          false, false),
  };

  protected Object createObject() {
    return new ArchiveActionStruct();
  }

  protected XMLName getXmlType() { return XML_TYPE; }

  protected Object invokeGetter(Object obj, int i) {
    return typedInvokeGetter((ArchiveActionStruct) obj, i);
  }

  protected void invokeSetter(Object obj, int i, Object value) {
    typedInvokeSetter((ArchiveActionStruct) obj, i, value);
  }

  /**
   * With no superclass properties this is 0 plus 1, so index 0 is the only valid index.
   */
  public int getPropertyCount() { return _SUPER_PROP_COUNT + PROPS.length; }

  public PropertyInfo getPropertyInfo(int i) { return PROPS[i]; }

  private static Object typedInvokeGetter(ArchiveActionStruct obj, int i) {
    switch(i) {
      case 0: { return obj.getStatusMessage(); }
      default:
        throw new weblogic.utils.AssertionError("impossible case: "+i);
    } // end switch
  }

  private static void typedInvokeSetter(ArchiveActionStruct obj, int i,
      Object value) {
    switch(i) {
      case 0: { obj.setStatusMessage((java.lang.String) value); break; }
      default:
        throw new weblogic.utils.AssertionError("impossible case: "+i);
    } // end switch
  }

  /**
   * Converts the checked ClassNotFoundException into an error because this runs inside a static
   * field initializer, which cannot throw checked exceptions.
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
   * Has no initializer, so the class cached here while PROPS is being built is not reset
   * afterwards.
   */
  static Class stringClass;
}
