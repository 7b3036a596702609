package fendato.util.script;

/**
 * ScriptException is thrown when a script fails to compile or run. It is
 * unchecked, so it passes through the report's printing code to the caller.
 */
public class ScriptException extends RuntimeException {
   /**
    * Create a script exception.
    * @param msg the error message.
    */
   public ScriptException(String msg) {
      super(msg);
   }
}
