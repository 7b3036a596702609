/*
 * Exposes a cube element's displayType to scripts. init adds a bindingInfo property built on the
 * scriptable it runs on.
 */
package fendato.report.script;

import fendato.report.CubeElement;
import fendato.report.script.binding.CubeBindingInfo;

/**
 * Scriptable for a cube element.
 */
public class CubeScriptable extends ElementScriptable {
   public CubeScriptable() {
      addProperty("displayType", "getDisplayType", "setDisplayType",
         int.class, CubeElement.class);
   }

   @Override
   public String getClassName() {
      return "CubeElement";
   }

   protected void init() {
      addProperty("bindingInfo", new CubeBindingInfo(this));
   }

   @Override
   public Object clone() {
      CubeScriptable scriptable = (CubeScriptable) super.clone();
      // Rebuilds bindingInfo on the copy, so the copy's binding info is tied to the copy and not
      // to the original.
      scriptable.init();
      return scriptable;
   }
}
