package fendato.report.internal.binding;

import fendato.uql.erm.CompositeDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.XTypeNode;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a composite data reference field. It is composed of a
 * list of named field.
 */
public class CompositeField extends BaseField implements CompositeDataRef {
   /**
    * Create a composite field.
    */
   public CompositeField() {
   }

   /**
    * Create a composite field.
    * @param name field name.
    */
   public CompositeField(String name) {
      // The name is not passed to the superclass. It becomes the single child field, so the
      // composite starts with one entry.
      addField(new BaseField(name));
   }

   /**
    * Add field.
    */
   public void addField(Field field) {
      columns.add(field);
   }

   /**
    * Set field.
    */
   public void setField(int idx, Field field) {
      columns.set(idx, field);
   }

   /**
    * Remove field.
    */
   public void removeField(int idx) {
      columns.remove(idx);
   }

   /**
    * Remove all fields.
    */
   public void removeAllFields() {
      columns.clear();
   }

   /**
    * Get field.
    */
   public Field getField(int idx) {
      return (Field) columns.get(idx);
   }

   /**
    * Get the column index.
    */
   public int getFieldIndex(Field field) {
      // Children are matched with their own equals and the first match wins. The result is -1 when
      // no child is equal or the list is empty.
      for(int i = 0; i < getFieldCount(); i++) {
         if(getField(i).equals(field)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Get the column of a field
    * @return a column that equals to the field.
    */
   public Field contains(Field field) {
      for(int i = 0; i < getFieldCount(); i++) {
         if(getField(i).equals(field)) {
            return getField(i);
         }
      }

      return null;
   }

   /**
    * Get all fields.
    */
   public Enumeration getFields() {
      return new IteratorEnumeration(columns.iterator());
   }

   /**
    * Get dimension count.
    */
   public int getFieldCount() {
      return columns.size();
   }

   /**
    * Get the number of attributes in the object.
    */
   public int getAttributeCount() {
      return getFieldCount();
   }

   /**
    * Get the attribute at the specified index.
    */
   public DataRef getAttribute(int idx) {
      return getField(idx);
   }

   /**
    * Get the index of the attribute.
    */
   public int indexOfAttribute(DataRef attr) {
      // List.indexOf compares using attr's equals rather than the child's. The result can differ
      // from getFieldIndex when the two equals methods disagree.
      return columns.indexOf(attr);
   }

   /**
    * Write the contents as XML.
    * @param writer the specified print writer.
    */
   protected void writeContents(PrintWriter writer) {
      for(int i = 0; i < getFieldCount(); i++) {
         Field field = getField(i);
         field.writeXML(writer);
      }
   }

   /**
    * Parse the contents.
    * @param elem xml element to be parsed.
    */
   protected void parseContents(Element elem) throws Exception {
      // Parsed fields are appended to any already present, so parsing into a non-empty composite
      // keeps the old children.
      NodeList list = Tool.getChildNodesByTagName(elem, "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         String clsname = Tool.getAttribute(node, "class");

         // Elements without a class attribute are skipped. The named class must be a Field with a
         // public no-argument constructor; otherwise the exception stops the whole parse.
         if(clsname != null) {
            Class cls = Class.forName(clsname);
            Field field = (Field) cls.newInstance();
            field.parseXML(node);
            addField(field);
         }
      }
   }

   /**
    * Test if is date type.
    */
   public boolean isDate() {
      // Returns true when any child has a date type node. Children without a type node are
      // ignored, and an empty composite is never a date.
      for(int i = 0; i < getFieldCount(); i++) {
         XTypeNode node = getField(i).getTypeNode();

         if(node != null && node.isDate()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if equals another object.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof CompositeField)) {
         return false;
      }

      CompositeField cf = (CompositeField) obj;

      // Order matters: [a,b] and [b,a] are not equal.
      if(cf.getFieldCount() != getFieldCount()) {
         return false;
      }

      for(int i = 0; i < getFieldCount(); i++) {
         if(!getField(i).equals(cf.getField(i))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Get the hash code for this object.
    */
   public int hashCode() {
      int hash = 0;

      for(int i = 0; i < getFieldCount(); i++) {
         hash += i * getField(i).hashCode();
      }

      return hash;
   }

   /**
    * Get the name of the field (view name after processing).
    */
   public String toView() {
      // Children a and b give "[a,b]"; no children give "[]".
      String str = "[";

      for(int i = 0; i < getFieldCount(); i++) {
         if(i != 0) {
            str += ",";
         }

         str += getField(i).toView();
      }

      return str + "]";
   }

   /**
    * Get the name of the field (name before processing).
    */
   public String toString() {
      String str = "[";

      for(int i = 0; i < getFieldCount(); i++) {
         if(i != 0) {
            str += ",";
         }

         str += getField(i).toString();
      }

      return str + "]";
   }

   /**
    * Make a copy of this field.
    */
   public Object clone() {
      CompositeField field = (CompositeField) super.clone();
      // super.clone would share the list with this object. A new list of cloned children keeps the
      // copy's edits away from the original.
      field.columns = new ArrayList();

      for(int i = 0; i < getFieldCount(); i++) {
         field.columns.add(getField(i).clone());
      }

      return field;
   }

   /**
    * Create an embedded field. Embedded field is used to uniquely represent
    * a field in thq query that contains the embedded field.
    */
   public Field createEmbeddedField() {
      // Clone first so that replacing children below leaves this composite's own children
      // untouched.
      CompositeField field = (CompositeField) clone();

      for(int i = 0; i < field.getFieldCount(); i++) {
         field.setField(i, field.getField(i).createEmbeddedField());
      }

      return field;
   }

   private List columns = new ArrayList();
}
