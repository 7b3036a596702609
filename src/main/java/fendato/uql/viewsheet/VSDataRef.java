package fendato.uql.viewsheet;

import fendato.uql.erm.DataRef;
import fendato.util.ContentObject;

/**
 * VSDataRef is a column bound to a viewsheet assembly. Its column may be
 * given as a name, a variable or a script (dynamic values); at runtime it
 * refers to a column of the data of the assembly.
 */
public interface VSDataRef extends DataRef, ContentObject {
   /**
    * Get the dynamic values of the reference.
    */
   public DynamicValue[] getDynamicValues();

   /**
    * Rename the assemblies the dynamic values refer to.
    * @param oname the old name of an assembly.
    * @param nname the new name.
    * @param vs the viewsheet.
    */
   public void renameDepended(String oname, String nname, Viewsheet vs);
}
