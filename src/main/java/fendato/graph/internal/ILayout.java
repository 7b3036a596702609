package fendato.graph.internal;

import java.io.Serializable;

/**
 * Layout interface providing preferred and minimum dimensions.
 *
 */
public interface ILayout extends Cloneable, Serializable {
   /**
    * Get the preferred width.
    */
   public double getPreferredWidth();

   /**
    * Get the preferred height.
    */
   public double getPreferredHeight();

   /**
    * Get the min width.
    */
   public double getMinWidth();

   /**
    * Get the min height.
    */
   public double getMinHeight();
}
