package fendato.util.gui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Common functions of the designer's windows.
 */
public class Common2D {
   /**
    * Find the frame a component is shown in.
    * @return the frame, or null if the component is in none.
    */
   public static Frame findFrame(Component comp) {
      if(comp == null || comp instanceof Frame) {
         return (Frame) comp;
      }

      return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp);
   }
}
