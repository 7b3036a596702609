package fendato.uql.erm;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMeasure stores information about a measure used in a cube schema.
 */
public class XMeasure extends ERMCubeMember 
{
   XMeasure() {
   }

   public XMeasure(String name) {
      super(name);
   }

   /**
    * Get the aggregate method.
    * @return the aggregate method used to aggregate this measure.
    */
   public String getAggregate() {
      return aggregate;
   }

   /**
    * Set the aggregate to use.
    * @param aggregate the aggregate method.
    */
   public void setAggregate(String aggregate) {
      this.aggregate = aggregate;
   }

   /**
    * Clone the XMeasure.
    */
   public Object clone() {
      return super.clone();
   }

   /**
    * Write xml representation of this measure.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Measure name=\"");
      writer.print(Tool.escape(getName()));
      writer.print("\" type=\"");
      writer.print(Tool.escape(getType()));
      writer.print("\" aggregate=\"");
      writer.print(Tool.escape(getAggregate()));
      writer.println("\">");

      if(getDescription() != null) {
         writer.println("<Description>");
         writer.print("<![CDATA[");
         writer.print(getDescription());
         writer.println("]]>");
         writer.println("</Description>");
      }

      // A data ref must be set before writing.
      getDataRef().writeXML(writer);
      writer.println("</Measure>");
   }

   /**
    * Parse xml.
    */
   public void parseXML(Element tag) throws Exception {
      DataRef ref = null;
      NodeList nodes;
      String str;

      // A missing attribute keeps the current value, so a tag with no aggregate keeps "Sum".
      if((str = Tool.getAttribute(tag, "name")) != null) {
         setName(str);
      }

      if((str = Tool.getAttribute(tag, "type")) != null) {
         setType(str);
      }

      if((str = Tool.getAttribute(tag, "aggregate")) != null) {
         setAggregate(str);
      }

      nodes = Tool.getChildNodesByTagName(tag, "Description");
      if(nodes != null && nodes.getLength() > 0) {
         // the value is encoded in CDATA sections; if there are multiple
         // sections, they are joined into one string.
         NodeList dnodes = nodes.item(0).getChildNodes();
         StringBuffer desc = new StringBuffer();

         for(int i = 0; dnodes != null && i < dnodes.getLength(); i++) {
            desc.append(dnodes.item(i).getNodeValue());
         }

         // Trimming drops the line break that writeXML puts before the CDATA section.
         setDescription(desc.toString().trim());
      }

      // Without a dataRef child, the current data ref is kept.
      nodes = Tool.getChildNodesByTagName(tag, "dataRef");
      if(nodes != null && nodes.getLength() > 0) {
         Element node = (Element) nodes.item(0);

         try {
            // The class named by the "class" attribute is loaded without running its static
            // initializers, and it must be a DataRef with a no-argument constructor.
            Class cls = Class.forName(Tool.getAttribute(node, "class"),
               false, XMeasure.class.getClassLoader());

            if(!DataRef.class.isAssignableFrom(cls)) {
               throw new RuntimeException("Invalid DataRef tag found");
            }

            ref = (DataRef) cls.newInstance();
            ref.parseXML((Element) nodes.item(0));
         }
         catch(Exception e) {
            // Every failure in loading, checking, creating or parsing the data ref ends up as this
            // same exception, with no cause attached.
            throw new RuntimeException("Invalid DataRef tag found");
         }

         setDataRef(ref);
      }
   }

   /**
    * Aggregate method.
    */
   private String aggregate = "Sum";
}
