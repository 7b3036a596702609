package fendato.uql.asset;

import java.io.Serializable;

/**
 * AssemblyRef is a dependency on an assembly: the assembly's entry and the
 * kind of the dependency, 1 on its input data (a selection, a variable), 2
 * on its output data, 4 on its view (the selected tab).
 */
public class AssemblyRef implements Serializable, Cloneable {
   /**
    * Create a dependency.
    * @param type the kind of the dependency.
    * @param entry the entry of the assembly depended on.
    */
   public AssemblyRef(int type, AssemblyEntry entry) {
      this.type = type;
      this.entry = entry;
   }

   /**
    * Get the kind of the dependency.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the entry of the assembly depended on.
    */
   public AssemblyEntry getEntry() {
      return entry;
   }

   /**
    * Dependencies of the same kind on the same assembly are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof AssemblyRef && type == ((AssemblyRef) obj).type &&
         entry.equals(((AssemblyRef) obj).entry);
   }

   @Override
   public int hashCode() {
      return entry.hashCode() * 7 + type;
   }

   /**
    * Get the dependency as text.
    */
   @Override
   public String toString() {
      return "AssemblyRef[" + type + ", " + entry + "]";
   }

   private int type;
   private AssemblyEntry entry;
}
