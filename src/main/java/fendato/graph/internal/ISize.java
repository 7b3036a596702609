package fendato.graph.internal;

import java.io.Serializable;

/**
 * Size interface providing preferred, minimum and actual size.
 *
 */
public interface ISize extends Cloneable, Serializable {
   /**
    * Get the preferred size.
    */
   public double getPreferredSize();

   /**
    * Get the min size.
    */
   public double getMinSize();

   /**
    * Set the size.
    */
   public void setSize(double size);

   /**
    * Get the size.
    */
   public double getSize();
}
