package fendato.uql.asset;

import fendato.uql.schema.UserVariable;

/**
 * AssetVariable is a variable a worksheet defines: a value the user is asked
 * for when the worksheet runs.
 */
public class AssetVariable extends UserVariable {
   /**
    * Create a variable without a name.
    */
   public AssetVariable() {
      super();
   }
}
