package fendato.util.script;

/**
 * ScriptEnvRepository holds the script environment shared by the scripts
 * that are not part of a report, such as alert conditions and the field
 * expressions of the script editors.
 */
public class ScriptEnvRepository {
   /**
    * Get the shared script environment, created on the first call.
    */
   public static synchronized ScriptEnv getScriptEnv() {
      if(senv == null) {
         senv = new JavaScriptEngine();
      }

      return senv;
   }

   private static ScriptEnv senv;
}
