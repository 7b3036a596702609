package fendato.uql.viewsheet.internal;

import java.awt.Insets;

/**
 * FloatableVSAssemblyInfo is the info of an assembly that floats over the
 * viewsheet with a margin around its contents.
 */
public interface FloatableVSAssemblyInfo {
   /**
    * Get the margin around the contents.
    */
   public Insets getMargin();

   /**
    * Set the margin around the contents.
    */
   public void setMargin(Insets margin);
}
