/*
 * Stand-in for weblogic.xml.schema.binding.TypedSoapArrayCodecBase of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.XMLName;

/**
 * The base of the codec of a SOAP array of one component type.
 */
public abstract class TypedSoapArrayCodecBase {
   /**
    * Get the XML type of the array.
    */
   protected abstract XMLName getXmlType();

   /**
    * Get the number of dimensions.
    */
   protected abstract int getArrayDimensions();

   /**
    * Get the number of properties (the component).
    */
   public abstract int getPropertyCount();

   /**
    * Get the info of a property.
    */
   public abstract PropertyInfo getPropertyInfo(int i);

   /**
    * Get the info of the component.
    */
   public abstract PropertyInfo getPropertyInfo();

   /**
    * Get the class context the components are written with.
    */
   protected abstract ClassContext getClassContext(Class cls,
                                                   SerializationContext sc);

   /**
    * Get the schema context the components are read with.
    */
   protected abstract SchemaContext getSchemaContext(XMLName name,
                                                     DeserializationContext dc)
      throws DeserializationException;
}
