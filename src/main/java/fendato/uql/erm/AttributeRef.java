package fendato.uql.erm;

import fendato.report.ReportLog;
import fendato.util.Tool;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * AttributeRef refers to an attribute of an entity, such as a column of a
 * table, or to a column by name alone when the entity is null.
 */
public class AttributeRef extends AbstractDataRef {
   /**
    * Create an empty reference.
    */
   public AttributeRef() {
      super();
   }

   /**
    * Create a reference to an attribute of an entity.
    */
   public AttributeRef(String entity, String attr) {
      this.entity = entity;
      this.attr = attr;
   }

   /**
    * Set the entity and the attribute.
    */
   public void setAttribute(String entity, String attr) {
      this.entity = entity;
      this.attr = attr;
   }

   @Override
   public String getEntity() {
      return entity;
   }

   @Override
   public String getAttribute() {
      return attr;
   }

   @Override
   public String getName() {
      return isEntityBlank() ? getAttribute() : getEntity() + "." + getAttribute();
   }

   @Override
   public String getDataType() {
      return dtype;
   }

   /**
    * Set the data type.
    */
   public void setDataType(String dtype) {
      this.dtype = dtype == null ? "string" : dtype;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      if(entity != null) {
         writer.print(" entity=\"" + Tool.escape(entity) + "\"");
      }

      writer.print(" attribute=\"" + Tool.escape(attr == null ? "" : attr) +
         "\" dataType=\"" + dtype + "\"");
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeUTF(entity == null ? "" : entity);
         out.writeUTF(attr == null ? "" : attr);
         out.writeUTF(dtype);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      entity = Tool.getAttribute(elem, "entity");
      attr = Tool.getAttribute(elem, "attribute");
      setDataType(Tool.getAttribute(elem, "dataType"));
   }

   /**
    * References to the same attribute of the same entity are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof AttributeRef)) {
         return false;
      }

      AttributeRef ref = (AttributeRef) obj;
      return Tool.equals(getEntity(), ref.getEntity()) &&
         Tool.equals(getAttribute(), ref.getAttribute());
   }

   @Override
   public int hashCode() {
      return getAttribute() == null ? 0 : getAttribute().hashCode();
   }

   private String entity;
   private String attr;
   private String dtype = "string";
}
