package fendato.util.script;

/**
 * ScriptEnv is a script environment: a global scope holding named objects,
 * where scripts are compiled and run. The script editors use it to check
 * the syntax of a script and to list the names reachable in a scope.
 */
public interface ScriptEnv {
   /**
    * Add an object to the global scope.
    * @param name the variable name.
    * @param obj the object, a Java object is wrapped for the script.
    */
   public void put(String name, Object obj);

   /**
    * Get an object in the global scope.
    * @param name the variable name.
    * @return the object, or null if the name is not defined.
    */
   public Object get(String name);

   /**
    * Remove an object from the global scope.
    * @param name the variable name.
    */
   public void remove(String name);

   /**
    * Compile a script.
    * @param cmd the script source.
    * @return the compiled script, passed to exec.
    */
   public Object compile(String cmd) throws Exception;

   /**
    * Run a compiled script.
    * @param script the compiled script.
    * @param scope the scope to run it in, or null for the global scope.
    * @return the value of the script as a Java object.
    */
   public Object exec(Object script, Object scope) throws Exception;

   /**
    * Get a hint on how to fix the error of a failed script.
    * @param ex the exception thrown by compile or exec.
    * @return the hint, or null if there is none.
    */
   public String getSuggestion(Exception ex);

   /**
    * Find a scope.
    * @param id the name of the object in the parent scope, or null for the
    * parent scope itself.
    * @param scope the parent scope, or null for the global scope.
    * @return the scope, or null if the name does not hold an object.
    */
   public Object getScope(Object id, Object scope);

   /**
    * Get the property ids of an object.
    * @param id the name of the object in the scope, or null for the scope.
    * @param scope the scope.
    * @param global true to include the names of the global scope.
    */
   public Object[] getIds(Object id, Object scope, boolean global);

   /**
    * Get the names of the properties, in the order of getIds, as they are
    * inserted into a script.
    */
   public Object[] getNames(Object id, Object scope, boolean global);

   /**
    * Get the names of the properties, in the order of getIds, as they are
    * displayed in the script tree.
    */
   public Object[] getDisplayNames(Object id, Object scope, boolean global);

   /**
    * Set whether the scripts are SQL expressions. A SQL expression only sees
    * the objects added to this environment, not the script built-ins.
    */
   public void setSQL(boolean sql);
}
