package fendato.uql;

import java.io.Serializable;

/**
 * A dimension of a cube: levels from the coarsest to the finest.
 */
public interface XDimension extends Cloneable, Serializable {
   /**
    * Get the dimension name.
    */
   public String getName();

   /**
    * Get the number of levels.
    */
   public int getLevelCount();

   /**
    * Get the level at the index.
    */
   public XCubeMember getLevelAt(int idx);

   /**
    * Get the scope of a level.
    */
   public int getScope(String level);

   /**
    * Clone the dimension.
    */
   public Object clone();
}
