package fendato.uql;

import fendato.util.XMLSerializable;
import java.io.Serializable;

/**
 * An item of a hierarchy list, such as a condition or a junction of a
 * condition list, at a nesting level.
 */
public interface HierarchyItem extends XMLSerializable, Cloneable, Serializable {
   /**
    * Get the nesting level, 0 for the top.
    */
   public int getLevel();

   /**
    * Set the nesting level.
    */
   public void setLevel(int level);

   /**
    * Clone the item.
    */
   public Object clone();
}
