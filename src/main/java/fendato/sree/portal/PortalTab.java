package fendato.sree.portal;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * PortalTab is a tab of the portal: a built-in tab (Report, Dashboard,
 * Schedule ...), a tab added by the administrator with its own URI, or the
 * tab of a dashboard.
 */
public class PortalTab implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an empty tab, to be filled by parseXML.
    */
   public PortalTab() {
   }

   /**
    * Create an editable, visible tab showing a URI.
    * @param name the tab name.
    * @param uri the URI the tab shows.
    */
   public PortalTab(String name, String uri) {
      this(name, uri, null, true, false);
      this.editable = true;
   }

   /**
    * Create a tab.
    * @param name the tab name.
    * @param uri the URI the tab shows.
    * @param type the type of the content (a dashboard type), or null.
    * @param visible true if the tab is shown.
    * @param user true if the tab belongs to the user rather than to all users.
    */
   public PortalTab(String name, String uri, String type, boolean visible,
                    boolean user)
   {
      this.name = name;
      this.uri = uri;
      this.type = type;
      this.visible = visible;
      this.user = user;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the URI the tab shows, or null for a built-in tab.
    */
   public String getURI() {
      return uri;
   }

   /**
    * Set the URI the tab shows.
    */
   public void setURI(String uri) {
      this.uri = uri;
   }

   /**
    * Check if the tab is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the tab is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Check if the name and URI of the tab may be changed (tabs added by the
    * administrator); built-in tabs may only be shown or hidden.
    */
   public boolean isEditable() {
      return editable;
   }

   /**
    * Write the tab as xml.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<PortalTab name=\"" + Tool.escape(name) + "\" visible=\"" +
                   visible + "\" editable=\"" + editable + "\" user=\"" + user +
                   "\"");

      if(uri != null) {
         writer.print(" uri=\"" + Tool.escape(uri) + "\"");
      }

      if(type != null) {
         writer.print(" type=\"" + Tool.escape(type) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the tab from xml.
    */
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      uri = Tool.getAttribute(elem, "uri");
      type = Tool.getAttribute(elem, "type");
      visible = !"false".equals(Tool.getAttribute(elem, "visible"));
      editable = "true".equals(Tool.getAttribute(elem, "editable"));
      user = "true".equals(Tool.getAttribute(elem, "user"));
   }

   /**
    * Clone the tab.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   public String toString() {
      return "PortalTab[" + name + "," + uri + "]";
   }

   private String name;
   private String uri;
   private String type;
   private boolean visible = true;
   private boolean editable = false;
   private boolean user = false;
}
