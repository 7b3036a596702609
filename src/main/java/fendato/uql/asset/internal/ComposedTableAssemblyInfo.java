package fendato.uql.asset.internal;

/**
 * ComposedTableAssemblyInfo holds the definition of a table made of other
 * tables of the worksheet (a join, a concatenation, a mirror).
 */
public class ComposedTableAssemblyInfo extends TableAssemblyInfo {
   /**
    * Check if the table is made of other tables.
    */
   @Override
   public boolean isComposed() {
      return true;
   }
}
