package fendato.analytic.alert;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DetailParameter is a named, typed parameter whose value is resolved
 * from a target.
 */
public abstract class DetailParameter implements XMLSerializable {
   /**
    * Get the name of the detail parameter.
    * @return name of the detail parameter.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name of the detail parameter.
    * @param name the name of the detail parameter.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the type of the detail parameter.
    * @return the type of the detail parameter.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the type of the detail parameter.
    * @param type the type of the detail parameter.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the value for this parameter.
    * @param target the specified target.
    */
   public abstract Object getValue(Target target) throws Exception;

    /**
    * Write the meta data content of this object to the specified
    * xml print writer.
    * @param writer the specified xml print writer.
    */
   public final void writeXML(PrintWriter writer) {
      // The type attribute comes before subclass attributes. A subclass must not write its own
      // type.
      writer.print("<detailParameter class=\"");
      writer.print(getClass().getName());
      writer.print("\" type=\"");
      writer.print(getType());
      writer.print("\" ");
      // This runs inside the open start tag. It must print attributes only.
      writeAttributes(writer);
      writer.println(">");
      writer.print("<name><![CDATA[");
      // A null name is printed as the text "null" by PrintWriter.
      writer.print(getName());
      writer.println("]]></name>");
      writeContent(writer);
      writer.println("</detailParameter>");
   }

   /**
    * Parse the meta data content of this object from the specified
    * xml element of <code>Element</code>.
    * @param tag the specified xml element.
    */
   public final void parseXML(Element tag) throws Exception {
      // The type is set before parseContent, because subclasses such as ConstantDetailParameter
      // read getType() there.
      setType(Tool.getAttribute(tag, "type"));
      parseAttributes(tag);
      Element elem = Tool.getChildNodeByTagName(tag, "name");

      // A missing <name> element leaves the current name unchanged.
      if(elem != null) {
         setName(Tool.getValue(elem));
      }

      parseContent(tag);
   }

   protected abstract void writeAttributes(PrintWriter writer);

   protected abstract void writeContent(PrintWriter writer);

   protected abstract void parseAttributes(Element tag) throws Exception;

   protected abstract void parseContent(Element tag) throws Exception;

   private String name = null;
   private String type = null;
}
