package fendato.report.internal.binding;

import fendato.uql.erm.AttributeRef;

/**
 * FieldAttributeRef, the fields that use AttributeRef.
 */
public class FieldAttributeRef extends AttributeRef {
   /**
    * store the field for changing the name.
    */
   Field field;

   /**
    * Create a new instance of FieldAttributeRef.
    * @param field the field.
    */
   public FieldAttributeRef(Field field) {
      // The names are read from field here, but the getters read it live afterwards, so later
      // renames of the field show through.
      super(field.getEntityName(), field.getAttributeName());
      this.field = field;
   }

   /**
    * Set the entity and attribute names of an attribute reference.
    * @param ename entity name of attribute reference.
    * @param aname attribute name of attribute reference.
    */
   public void setAttribute(String ename, String aname) {
      // Writes go through to the shared field, which updates the field's own name as well.
      field.setEntityName(ename);
      field.setAttributeName(aname);
   }

   /**
    * Get the entity name of an attribute reference.
    * @return entity name of attribute reference.
    */
   public String getEntity() {
      return field.getEntityName();
   }

   /**
    * Get the attribute name of an attribute reference.
    * @return attribute name of attribute reference.
    */
   public String getAttribute() {
      return field.getAttributeName();
   }

   /**
    * Generate a string to identify the attribute.
    */
   public String toString() {
      return field.toString();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // The clone wraps the same Field, so setAttribute on the clone also renames the original.
      return new FieldAttributeRef(field);
   }

   /**
    * Indicate if this object is equal to an object.
    * @param obj object to evaluate equality.
    * @return true if object equals, false otherwise.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof AttributeRef)) {
         return false;
      }

      AttributeRef aref = (AttributeRef) obj;
      // Entities must both be null or be equal. getAttribute() must be non-null on this side.
      return ((getEntity()==null && aref.getEntity()==null) ||
              (getEntity()!=null && aref.getEntity() != null &&
               getEntity().equals(aref.getEntity()))) &&
         getAttribute().equals(aref.getAttribute());
   }
   
   /**
    * Hash code for this object.
    */
   @Override
   public int hashCode() {
      return field == null ? 0 : field.hashCode();
   }
}
