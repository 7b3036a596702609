package fendato.uql.asset;

import fendato.util.Tool;

import java.io.Serializable;

/**
 * AssemblyEntry identifies an assembly of a sheet by its name and its type.
 * Worksheet assemblies have types below 100 (a table is 4), viewsheet
 * assemblies 100 and above. The absolute name of an assembly of an
 * embedded viewsheet is "viewsheet.assembly".
 */
public class AssemblyEntry implements Serializable, Cloneable {
   /**
    * Create an entry.
    * @param name the absolute name of the assembly.
    * @param type the type of the assembly.
    */
   public AssemblyEntry(String name, int type) {
      this.name = name;
      this.type = type;
   }

   /**
    * Get the name of the assembly in its own sheet.
    */
   public String getName() {
      int idx = name == null ? -1 : name.lastIndexOf('.');
      return idx < 0 ? name : name.substring(idx + 1);
   }

   /**
    * Get the absolute name of the assembly.
    */
   public String getAbsoluteName() {
      return name;
   }

   /**
    * Get the type of the assembly.
    */
   public int getType() {
      return type;
   }

   /**
    * Check if the assembly is a worksheet assembly.
    */
   public boolean isWSAssembly() {
      return type < 100;
   }

   /**
    * Check if the assembly is a viewsheet assembly.
    */
   public boolean isVSAssembly() {
      return type >= 100;
   }

   /**
    * Entries of the same absolute name and type are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof AssemblyEntry && Tool.equals(name, ((AssemblyEntry) obj).name) &&
         type == ((AssemblyEntry) obj).type;
   }

   @Override
   public int hashCode() {
      return name == null ? type : name.hashCode() + type;
   }

   /**
    * Get the absolute name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private int type;
}
