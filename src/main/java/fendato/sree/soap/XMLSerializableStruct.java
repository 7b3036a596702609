/*
 * Holds two strings, an XML text and a class name string, both null until set.
 */
package fendato.sree.soap;

public class XMLSerializableStruct
{
   public String getXML() {
      return xml;
   }

   public void setXML(String xml) {
      this.xml = xml;
   }

   public String getCls() {
      return cls;
   }

   public void setCls(String cls) {
      this.cls = cls;
   }

   private String xml = null;
   private String cls = null;
}

// end of XMLSerializableStruct.java
