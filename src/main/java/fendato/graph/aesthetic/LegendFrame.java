package fendato.graph.aesthetic;

import fendato.util.Tool;

import java.io.Serializable;

/**
 * LegendFrame is an aesthetic frame of a graph: it maps the values of a
 * field (a column of the data set) to a visual attribute of the elements,
 * such as a color or a size, and is listed in a legend. A frame without a
 * field gives every value the same attribute.
 */
public abstract class LegendFrame implements Serializable, Cloneable {
   /**
    * Get the field whose values the frame maps, or null for none.
    */
   public String getField() {
      return field;
   }

   /**
    * Set the field whose values the frame maps.
    */
   public void setField(String field) {
      this.field = field;
   }

   /**
    * Clone the frame.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two frames are equal when they are of the same class and map the same
    * field.
    */
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass() &&
         Tool.equals(field, ((LegendFrame) obj).field);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return getClass().hashCode() + (field == null ? 0 : field.hashCode());
   }

   private String field;
}
