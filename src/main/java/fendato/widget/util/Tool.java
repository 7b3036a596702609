package fendato.widget.util;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

/**
 * Helpers of the widgets.
 */
public class Tool {
   /**
    * Get the window a component is in, null if it is in none.
    */
   public static Window findWindow(Component comp) {
      while(comp != null && !(comp instanceof Window)) {
         comp = comp.getParent();
      }

      return (Window) comp;
   }

   /**
    * Get the frame a component is in, null if it is in none.
    */
   public static Frame findFrame(Component comp) {
      while(comp != null && !(comp instanceof Frame)) {
         comp = comp.getParent();
      }

      return (Frame) comp;
   }
}
