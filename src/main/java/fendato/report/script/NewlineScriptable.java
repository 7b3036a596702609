package fendato.report.script;

import fendato.report.NewlineElement;

/**
 * NewlineScriptable wraps the NewlineElement object into a Scriptable object.
 *
 */
public class NewlineScriptable extends ElementScriptable {
   /**
    * Create a NewLineScriptable.
    */
   public NewlineScriptable() {
      addProperty("count", "getCount", "setCount", int.class,
		  NewlineElement.class);
      // The script name linebreak maps to isBreak and setBreak on NewlineElement.
      addProperty("linebreak", "isBreak", "setBreak", boolean.class,
		  NewlineElement.class);
   }

   public String getClassName() {
      return "NewlineElement";
   }
}
