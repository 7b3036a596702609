/*
 * Exposes a conditional page break's condHeight to scripts as a double, read and written through
 * the element's getCondHeight and setCondHeight.
 */
package fendato.report.script;

import fendato.report.CondPageBreakElement;

public class CondPageBreakScriptable extends ElementScriptable {
   public CondPageBreakScriptable() {
      addProperty("condHeight", "getCondHeight", "setCondHeight",
         double.class, CondPageBreakElement.class);
   }

   @Override
   public String getClassName() {
      return "CondPageBreakElement";
   }
}
