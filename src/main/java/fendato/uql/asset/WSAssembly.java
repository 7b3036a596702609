package fendato.uql.asset;

import fendato.uql.asset.internal.WSAssemblyInfo;

/**
 * WSAssembly is an assembly of a worksheet: a table, a variable, a
 * condition, a named group or a date range.
 */
public interface WSAssembly extends Assembly {
   /**
    * Get the info of the assembly: its name, place, size, visibility.
    */
   public WSAssemblyInfo getInfo();

   /**
    * Get the worksheet of the assembly.
    */
   public Worksheet getWorksheet();

   /**
    * Set the worksheet of the assembly.
    */
   public void setWorksheet(Worksheet ws);

   /**
    * Check if the assembly is a variable.
    */
   public boolean isVariable();

   /**
    * Check if the assembly is shown as an icon.
    */
   public boolean isIconized();

   /**
    * Set if the assembly is shown as an icon.
    */
   public void setIconized(boolean iconized);

   /**
    * Copy the assembly under another name.
    * @param name the name of the copy.
    */
   public WSAssembly copyAssembly(String name);
}
