package fendato.sree.schedule;

import fendato.sree.RepletRequest;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DefaultUserAction is the default implementation of UserAction. Subclasses
 * can reuse this to provide a generic xml format for UserActions.
 *
 * To write a user action extension, the subclass should implement writeContent
 * and parseContent to write its own properties.
 */
public class DefaultUserAction implements UserAction, XMLSerializable {
   /**
    * Get the label for this action.
    */
   public String getLabel() {
      return null;
   }

   public RepletRequest getRepletRequest() {
      return request;
   }

   public void setRepletRequest(RepletRequest request) {
      this.request = request;
   }

   /**
    * The default implementation does nothing; subclasses do their work here.
    */
   public void run(java.security.Principal principal) throws Throwable {
   }

   /**
    * Write the content of the action. Sub-class should implement this.
    */
   public void writeContent(PrintWriter writer) {
   }

   /**
    * Write the attributes of the action. Sub-class should implement this.
    */
   public void writeAttributes(PrintWriter writer) {
   }

   /**
    * Parse the attributes of the action. Sub-class should implement this.
    */
   public void parseAttributes(Element elem) throws Exception {
   }

   /**
    * Parse the content of the action. Sub-class should implement this.
    */
   public void parseContent(Element elem) throws Exception {
   }

   /**
    * Parse an xml representation of the object.
    * @param tag the xml tag to be parsed.
    */
   public void parseXML(Element tag) throws Exception {
      parseAttributes(tag);

      // A new "create" request is always installed, even without a Request child, so after parsing
      // getRepletRequest() is never null. Attributes are parsed first and content last, so
      // parseContent already sees the request.
      RepletRequest request = new RepletRequest("create");
      NodeList nodes = Tool.getChildNodesByTagName(tag, "Request");

      if(nodes.getLength() > 0) {
         request.parseXML((Element) nodes.item(0));
      }

      setRepletRequest(request);
      parseContent(tag);
   }

   /**
    * Generate an xml representation of this object.
    * @param writer a print writer to write the xml.
    */
   public void writeXML(PrintWriter writer){
      writer.print("<Action type=\"User\" class=\"");
      writer.print(getClass().getName());
      writer.print("\" ");
      // Subclass attributes go inside the open start tag, before ">", so writeAttributes must
      // write attributes only.
      writeAttributes(writer);
      writer.println(">");
      // With no request set, no Request element is written, and parseXML then installs a new
      // "create" request.
      if(getRepletRequest() != null) {
         getRepletRequest().writeXML(writer);
      }

      writeContent(writer);
      writer.println("</Action>");
   }

   /**
    * Method to decode a byte string.
    */
   public String byteDecode(String str) {
      // encoding is private and assigned only at its declaration, so this returns str unchanged.
      return encoding ? Tool.byteDecode(str) : str;
   }

   /**
    * Method to encode a byte string.
    */
   public String byteEncode(String str) {
      return encoding ? Tool.byteEncode(str) : str;
   }

   /**
    * Determine if two conditions are the same.
    */
   public boolean equals(Object object) {
      if(!(object instanceof DefaultUserAction)) {
         return false;
      }

      DefaultUserAction cond = (DefaultUserAction) object;

      // Only the runtime class name and the request are compared, so subclass properties do not
      // affect equality.
      return Tool.equals(cond.getRepletRequest(), request) &&
         getClass().getName().equals(cond.getClass().getName());
   }

   /**
    * Get the hash code of this object.
    */
   public int hashCode() {
      // Built from the same two parts that equals compares, the class name and the request.
      int hash = getClass().getName().hashCode();

      if(request != null) {
         hash &= request.hashCode();
      }

      return hash;
   }

   /**
    * Get the string representation of the action.
    */
   public String toString() {
      return getClass().getName();
   }

   private RepletRequest request; // replet to execute
   private boolean encoding = false; // if byte encode
}
