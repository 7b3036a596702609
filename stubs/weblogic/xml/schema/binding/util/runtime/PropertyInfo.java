/*
 * Stand-in for weblogic.xml.schema.binding.util.runtime.PropertyInfo of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding.util.runtime;

import weblogic.xml.stream.XMLName;

/**
 * A property of a bound type: its element name, XML type, Java name and
 * Java type.
 */
public class PropertyInfo {
   /**
    * Create the info of a required, single-valued property.
    */
   public PropertyInfo(XMLName name, XMLName type, String javaName,
                       Class javaType)
   {
      this(name, type, javaName, javaType, false, false);
   }

   /**
    * Create the info of a property.
    * @param attribute true if the property is an XML attribute.
    * @param optional true if the property may be missing.
    */
   public PropertyInfo(XMLName name, XMLName type, String javaName,
                       Class javaType, boolean attribute, boolean optional)
   {
      this.name = name;
      this.type = type;
      this.javaName = javaName;
      this.javaType = javaType;
   }

   /**
    * Get the element name.
    */
   public XMLName getXmlName() {
      return name;
   }

   /**
    * Get the XML type.
    */
   public XMLName getXmlType() {
      return type;
   }

   /**
    * Get the Java type.
    */
   public Class getJavaType() {
      return javaType;
   }

   private XMLName name;
   private XMLName type;
   private String javaName;
   private Class javaType;
}
