package fendato.util.script;

/**
 * ArrayObject is a script object that is used as an array in scripts, with
 * elements reached by index or by name. The script editors use the suffixes
 * to show and insert the array access.
 */
public interface ArrayObject {
   /**
    * Get the type of the array elements, or null if the elements have no
    * common type.
    */
   public Class getType();

   /**
    * Get the suffix displayed after the name in the script tree, such as
    * "[index]".
    */
   public String getDisplaySuffix();

   /**
    * Get the suffix added to the name when it is inserted into a script,
    * such as "[]".
    */
   public String getSuffix();
}
