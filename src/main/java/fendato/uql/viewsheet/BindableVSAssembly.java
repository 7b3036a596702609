package fendato.uql.viewsheet;

/**
 * BindableVSAssembly is an assembly bound to a table of the viewsheet's base
 * worksheet: a data assembly showing the table or a selection filtering it.
 */
public interface BindableVSAssembly extends VSAssembly {
   /**
    * Get the name of the worksheet table the assembly is bound to, or null.
    */
   public String getTableName();
}
