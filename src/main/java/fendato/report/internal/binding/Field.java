package fendato.report.internal.binding;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A field is a column of the data a report element is bound to: an attribute,
 * optionally of an entity, with its data type, its sort order and whether it
 * is shown.
 */
public class Field extends AbstractDataRef {
   /**
    * No sort order.
    */
   public static final int SORT_NONE = 0;
   /**
    * Ascending sort order.
    */
   public static final int SORT_ASC = 1;
   /**
    * Descending sort order.
    */
   public static final int SORT_DESC = 2;

   /**
    * Create an empty field.
    */
   public Field() {
      this(null, "");
   }

   /**
    * Create a field of an attribute without entity.
    * @param name the attribute name.
    */
   public Field(String name) {
      this(null, name);
   }

   /**
    * Create a field of an entity's attribute.
    * @param entity the entity name, null or empty for none.
    * @param attribute the attribute name.
    */
   public Field(String entity, String attribute) {
      this.entity = entity;
      this.attribute = attribute;
   }

   /**
    * Get the name: the attribute, prefixed by the entity and a dot when
    * the entity is not blank.
    */
   @Override
   public String getName() {
      return isEntityBlank() ? attribute : entity + "." + attribute;
   }

   /**
    * Get the entity name.
    */
   @Override
   public String getEntity() {
      return entity;
   }

   /**
    * Get the attribute name.
    */
   @Override
   public String getAttribute() {
      return attribute;
   }

   /**
    * Get the entity name.
    */
   public String getEntityName() {
      return entity;
   }

   /**
    * Set the entity name.
    */
   public void setEntityName(String entity) {
      this.entity = entity;
   }

   /**
    * Set the entity name.
    */
   public void setEntity(String entity) {
      this.entity = entity;
   }

   /**
    * Get the attribute name.
    */
   public String getAttributeName() {
      return attribute;
   }

   /**
    * Set the attribute name.
    */
   public void setAttributeName(String attribute) {
      this.attribute = attribute;
   }

   /**
    * Set the attribute name.
    */
   public void setName(String name) {
      this.attribute = name;
   }

   /**
    * Get the data type (XSchema type name).
    */
   @Override
   public String getDataType() {
      return dtype;
   }

   /**
    * Set the data type (XSchema type name).
    */
   public void setDataType(String dtype) {
      this.dtype = dtype == null ? XSchema.STRING : dtype;
   }

   /**
    * Get the type node of the field's data type, named after the field.
    */
   public XTypeNode getTypeNode() {
      return XSchema.createPrimitiveType(getName(), getDataType());
   }

   /**
    * Check if the field holds dates.
    */
   public boolean isDate() {
      return XSchema.isDateType(getDataType());
   }

   /**
    * Get the number of columns of the field: one.
    */
   public int getFieldCount() {
      return 1;
   }

   /**
    * Get a column of the field: the field itself.
    */
   public Field getField(int idx) {
      return this;
   }

   /**
    * Get the columns of the field, as getField gives them.
    */
   public java.util.Enumeration getFields() {
      java.util.Vector fields = new java.util.Vector();

      for(int i = 0; i < getFieldCount(); i++) {
         fields.addElement(getField(i));
      }

      return fields.elements();
   }

   /**
    * Check if the field is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the field is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Get the sort order: SORT_NONE, SORT_ASC or SORT_DESC.
    */
   public int getOrder() {
      return order;
   }

   /**
    * Set the sort order: SORT_NONE, SORT_ASC or SORT_DESC.
    */
   public void setOrder(int order) {
      this.order = order;
   }

   /**
    * Create an attribute reference that reads and renames this field.
    */
   public AttributeRef createAttributeRef() {
      return new FieldAttributeRef(this);
   }

   /**
    * Find the field of a name: this field if its name (or attribute) is
    * the name.
    */
   public Field findField(String name) {
      return Tool.equals(getName(), name) || Tool.equals(attribute, name) ?
         this : null;
   }

   /**
    * Find the field of an entity and attribute: this field if both match.
    */
   public Field findField(String entity, String name) {
      return Tool.equals(this.entity, entity) && Tool.equals(attribute, name) ?
         this : null;
   }

   /**
    * Get the field of this field that equals a field: this field if it
    * equals it, else null.
    */
   public Field contains(Field field) {
      return equals(field) ? this : null;
   }

   /**
    * Create the field that stands for this one in a table that embeds the
    * data of this binding: its column is named by this field's full name.
    */
   public Field createEmbeddedField() {
      Field field = (Field) clone();
      field.entity = null;
      field.attribute = getName();
      return field;
   }

   /**
    * Get the text shown for the field.
    */
   public String toView() {
      return getName();
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      if(entity != null) {
         writer.print(" entity=\"" + Tool.escape(entity) + "\"");
      }

      if(attribute != null) {
         writer.print(" attribute=\"" + Tool.escape(attribute) + "\"");
      }

      writer.print(" visible=\"" + visible + "\" order=\"" + order +
                   "\" dataType=\"" + Tool.escape(dtype) + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      entity = Tool.getAttribute(elem, "entity");
      String val = Tool.getAttribute(elem, "attribute");

      if(val == null) {
         val = Tool.getAttribute(elem, "name");
      }

      attribute = val == null ? "" : val;
      visible = !"false".equals(Tool.getAttribute(elem, "visible"));

      if((val = Tool.getAttribute(elem, "order")) != null) {
         order = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "dataType")) != null) {
         dtype = val;
      }
   }

   /**
    * Two fields are equal when they are of one class and have the same
    * entity and attribute.
    */
   @Override
   public boolean equals(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      Field field = (Field) obj;
      return Tool.equals(attribute, field.attribute) &&
         (isEntityBlank() ? field.isEntityBlank() :
          entity.equals(field.entity));
   }

   @Override
   public int hashCode() {
      return attribute == null ? 0 : attribute.hashCode();
   }

   @Override
   public String toString() {
      return getName();
   }

   private String entity;
   private String attribute;
   private String dtype = XSchema.STRING;
   private boolean visible = true;
   private int order = SORT_NONE;
}
