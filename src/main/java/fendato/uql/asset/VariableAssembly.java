package fendato.uql.asset;

/**
 * VariableAssembly is the assembly of a worksheet that holds one of its
 * variables.
 */
public interface VariableAssembly extends WSAssembly {
   /**
    * Get the variable.
    */
   public AssetVariable getVariable();

   /**
    * Set the variable.
    */
   public void setVariable(AssetVariable variable);
}
