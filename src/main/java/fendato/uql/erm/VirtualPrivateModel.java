package fendato.uql.erm;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * VirtualPrivateModel is a virtual private model of a data model: a named
 * set of rules that limit what the users see of the model's data.
 */
public class VirtualPrivateModel implements XMLSerializable, Serializable {
   /**
    * Constructor used when a model is read from XML.
    */
   public VirtualPrivateModel() {
      super();
   }

   /**
    * Create a virtual private model.
    * @param name the name of the model.
    */
   public VirtualPrivateModel(String name) {
      this.name = name;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Write the model.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<vpm name=\"" + Tool.escape(name) + "\">");

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      writer.println("</vpm>");
   }

   /**
    * Read the model written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
   }

   /**
    * Get the name.
    */
   public String toString() {
      return name;
   }

   private String name;
   private String desc;
}
