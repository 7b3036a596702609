package fendato.report.internal.binding;

import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A base field is a column taken as it is from the data source: a query
 * column, or an attribute of an entity of a data model. A field of a joined
 * source remembers that source.
 */
public class BaseField extends Field {
   /**
    * Create an empty base field.
    */
   public BaseField() {
      super();
   }

   /**
    * Create a base field of a column.
    * @param name the column name.
    */
   public BaseField(String name) {
      super(name);
   }

   /**
    * Create a base field of an entity's attribute.
    */
   public BaseField(String entity, String attribute) {
      super(entity, attribute);
   }

   /**
    * Create a base field from a data reference, taking its entity,
    * attribute and data type.
    */
   public BaseField(DataRef ref) {
      super(ref.getEntity(), ref.getAttribute());
      setDataType(ref.getDataType());
   }

   /**
    * Get the source (query) of a joined field, null for the main source.
    */
   public String getSource() {
      return source;
   }

   /**
    * Set the source (query) of a joined field.
    */
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Get the source type (a SourceAttr type) of a joined field.
    */
   public int getSourceType() {
      return stype;
   }

   /**
    * Set the source type (a SourceAttr type) of a joined field.
    */
   public void setSourceType(int stype) {
      this.stype = stype;
   }

   /**
    * Get the source prefix (data source) of a joined field.
    */
   public String getSourcePrefix() {
      return prefix;
   }

   /**
    * Set the source prefix (data source) of a joined field.
    */
   public void setSourcePrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * Get the description of the field's entity.
    */
   public String getEntityDescription() {
      return edesc;
   }

   /**
    * Set the description of the field's entity.
    */
   public void setEntityDescription(String edesc) {
      this.edesc = edesc;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      if(source != null) {
         writer.print(" source=\"" + Tool.escape(source) + "\" sourceType=\"" +
                      stype + "\"");

         if(prefix != null) {
            writer.print(" sourcePrefix=\"" + Tool.escape(prefix) + "\"");
         }
      }

      if(edesc != null) {
         writer.print(" entityDescription=\"" + Tool.escape(edesc) + "\"");
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      source = Tool.getAttribute(elem, "source");
      prefix = Tool.getAttribute(elem, "sourcePrefix");
      edesc = Tool.getAttribute(elem, "entityDescription");
      String val = Tool.getAttribute(elem, "sourceType");

      if(val != null) {
         stype = Integer.parseInt(val);
      }
   }

   private String source;
   private int stype;
   private String prefix;
   private String edesc;
}
