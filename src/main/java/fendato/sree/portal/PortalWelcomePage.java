package fendato.sree.portal;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * PortalWelcomePage is the page the portal shows on its welcome tab: a
 * resource or template path (type 0) or a URL (type 1).
 */
public class PortalWelcomePage implements Cloneable, Serializable {
   /**
    * Create a welcome page named "default" with no data.
    */
   public PortalWelcomePage() {
      this("default");
   }

   /**
    * Create a named welcome page with no data.
    * @param name the welcome page name.
    */
   public PortalWelcomePage(String name) {
      this.name = name;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the type: 0 for a page path, 1 for a URL.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the type: 0 for a page path, 1 for a URL.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the page path or URL.
    */
   public String getData() {
      return data;
   }

   /**
    * Set the page path or URL.
    */
   public void setData(String data) {
      this.data = data;
   }

   /**
    * Write the welcome page to xml.
    */
   void writeXML(PrintWriter writer) {
      writer.println("<WelcomePage Name=\"" + Tool.escape(name) + "\" Type=\"" +
                     type + "\">");

      if(data != null) {
         writer.println("<![CDATA[" + data.replace("]]>", "]]]]><![CDATA[>") + "]]>");
      }

      writer.println("</WelcomePage>");
   }

   /**
    * Parse a welcome page from xml.
    */
   static PortalWelcomePage parseXML(Element elem) throws Exception {
      PortalWelcomePage page = defaultValue();
      String name = Tool.getAttribute(elem, "Name");

      if(name != null) {
         page.name = name;
      }

      String type = Tool.getAttribute(elem, "Type");

      if(type != null) {
         page.setType(Integer.parseInt(type));
      }

      page.setData(Tool.getValue(elem));
      return page;
   }

   /**
    * Get a welcome page with the default values.
    */
   public static PortalWelcomePage defaultValue() {
      return new PortalWelcomePage();
   }

   /**
    * Clone the welcome page.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private int type = 0;
   private String data;
}
