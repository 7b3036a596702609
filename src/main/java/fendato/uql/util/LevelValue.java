package fendato.uql.util;

import fendato.util.Tool;
import java.io.Serializable;

/**
 * A member of a cube level: its value, and the description shown for it.
 */
public class LevelValue implements Comparable, Serializable {
   /**
    * Create a level value.
    * @param desc the description shown, or null to show the value.
    * @param value the value.
    */
   public LevelValue(String desc, Object value) {
      this.desc = desc;
      this.value = value;
   }

   /**
    * Get the description, or the value if there is none.
    */
   public String getDescription() {
      return desc != null ? desc : Tool.toString(value);
   }

   /**
    * Get the value.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Level values compare by their values.
    */
   @Override
   public int compareTo(Object obj) {
      Object val = obj instanceof LevelValue ? ((LevelValue) obj).value : obj;
      return Tool.compare(value, val);
   }

   /**
    * Level values are equal if their values are.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof LevelValue && Tool.equals(value, ((LevelValue) obj).value);
   }

   @Override
   public int hashCode() {
      return value == null ? 0 : value.hashCode();
   }

   /**
    * Get the description.
    */
   @Override
   public String toString() {
      return getDescription();
   }

   private String desc;
   private Object value;
}
