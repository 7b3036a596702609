package fendato.uql.asset.internal;

/**
 * Rotated table assembly info hold info for a assembly that has
 * rotate dimension/measures.
 */
public class RotatedTableAssemblyInfo extends ComposedTableAssemblyInfo {
   /**
    * Check if this is a composed table.
    */
   public boolean isComposed() {
      return false;
   }
}
