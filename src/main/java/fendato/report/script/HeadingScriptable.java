package fendato.report.script;

import fendato.report.HeadingElement;

/**
 * HeadingScriptable wraps the HeadingElement object into a Scriptable object.
 *
 */
public class HeadingScriptable extends TextScriptable {
   /**
    * Create a heading scriptable.
    */
   public HeadingScriptable() {
      // Both properties use accessors on HeadingElement, so the wrapped element must be a
      // HeadingElement.
      addProperty("level", "getLevel", "setLevel", int.class, HeadingElement.class);
      addProperty("showNumber", "isShowNumber", "setShowNumber", boolean.class, HeadingElement.class);
   }

   public String getClassName() {
      return "HeadingElement";
   }
}
