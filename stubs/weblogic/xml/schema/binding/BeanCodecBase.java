/*
 * Stand-in for weblogic.xml.schema.binding.BeanCodecBase of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

import weblogic.xml.schema.binding.util.runtime.PropertyInfo;
import weblogic.xml.stream.XMLName;

/**
 * The base of the codec of a bean type: the runtime reads and writes each
 * property through the index of its info.
 */
public abstract class BeanCodecBase {
   /**
    * Create an empty bean.
    */
   protected abstract Object createObject();

   /**
    * Get the XML type of the bean.
    */
   protected abstract XMLName getXmlType();

   /**
    * Get a property of a bean.
    */
   protected abstract Object invokeGetter(Object obj, int i);

   /**
    * Set a property of a bean.
    */
   protected abstract void invokeSetter(Object obj, int i, Object value);

   /**
    * Get the number of properties.
    */
   public abstract int getPropertyCount();

   /**
    * Get the info of a property.
    */
   public abstract PropertyInfo getPropertyInfo(int i);
}
