/*
 * Describes to WebLogic's SOAP array support how to encode and decode a one-dimensional array
 * whose items are ArchiveActionStruct beans. A single component PropertyInfo names the item
 * element and its Java class. From it, one ClassContext and one SchemaContext are created when the
 * class loads and are shared by every call.
 */
package fendato.sree.soap.wlserializers;

import weblogic.xml.schema.binding.ClassContext;
import weblogic.xml.schema.binding.ClassContextFactory;
import weblogic.xml.schema.binding.DeserializationContext;
import weblogic.xml.schema.binding.DeserializationException;
import weblogic.xml.schema.binding.SchemaContext;
import weblogic.xml.schema.binding.SchemaContextFactory;
import weblogic.xml.schema.binding.SerializationContext;
import weblogic.xml.schema.binding.TypedSoapArrayCodecBase;
import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLName;

public final class ArrayOfArchiveActionStructCodec extends TypedSoapArrayCodecBase {
  private static final XMLName XML_TYPE =
      ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArrayOfArchiveActionStruct");
  /**
   * Must be declared before the two context fields, which read it during static initialization;
   * placed below them it would still be null and class initialization would fail.
   */
  private static final PropertyInfo _componentProp = new PropertyInfo(
      ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArchiveActionStruct"),
      ElementFactory.createXMLName("java:fendato.sree.soap.schedule", "ArchiveActionStruct"),
      "ArchiveActionStruct",
      ( ArrayOfArchiveActionStructCodec.archiveActionStructClass == null ? (ArrayOfArchiveActionStructCodec.archiveActionStructClass = loadClass("fendato.sree.soap.schedule.ArchiveActionStruct")) : ArrayOfArchiveActionStructCodec.archiveActionStructClass )
  );
  private static final ClassContext _classContext = ClassContextFactory.newInstance().createClassContext(
      _componentProp.getXmlType());
  private static final SchemaContext _schemaContext = SchemaContextFactory.newInstance().createSchemaContext(
      _componentProp.getJavaType().getName());

  protected XMLName getXmlType() { return XML_TYPE; }

  protected int getArrayDimensions() { return 1; }

  public int getPropertyCount() { return 1; }

  /**
   * Only index 0 exists, matching getPropertyCount; any other index throws
   * IndexOutOfBoundsException.
   */
  public PropertyInfo getPropertyInfo(int i) {
    if (i == 0) {
      return _componentProp;
    } else {
      throw new IndexOutOfBoundsException("invalid index "+i);
    }
  }

  public PropertyInfo getPropertyInfo() { return _componentProp; }

  /**
   * Ignores the requested class and serialization context and returns the one shared context, so
   * every call gets the same object regardless of its arguments.
   */
  protected ClassContext getClassContext(Class cls, SerializationContext sc) {
    return _classContext;
  }

  /**
   * Also ignores its arguments and returns the shared context, so the declared
   * DeserializationException is never thrown from here.
   */
  protected SchemaContext getSchemaContext(XMLName name, DeserializationContext dc)
      throws DeserializationException {
    return _schemaContext;
  }

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class archiveActionStructClass;
}
