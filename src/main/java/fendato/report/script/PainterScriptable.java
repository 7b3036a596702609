package fendato.report.script;

import fendato.report.PainterElement;
import fendato.report.Size;

import java.awt.Insets;

/**
 * PainterScriptable is the script object of a painter element (an image, a
 * chart, a field ...): the element's size, layout, margin and wrapping.
 */
public class PainterScriptable extends ElementScriptable {
   /**
    * Create a painter element scriptable.
    */
   public PainterScriptable() {
      addProperty("size", "getSize", "setSize", Size.class, PainterElement.class);
      addProperty("layout", null, "setLayout", int.class, PainterElement.class);
      addProperty("margin", null, "setMargin", Insets.class, PainterElement.class);
      addProperty("wrapping", null, "setWrapping", int.class, PainterElement.class);
   }

   @Override
   public String getClassName() {
      return "PainterElement";
   }
}
