package fendato.util.internal;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing helpers of the designer's dialogs.
 */
public class Common2D {
   /**
    * Find the frame a component is in, to own a dialog opened from it: the
    * component itself if it is a frame, else its frame ancestor, else the
    * shared frame of dialogs without an owner.
    */
   public static Frame findFrame(Component comp) {
      if(comp instanceof Frame) {
         return (Frame) comp;
      }

      Frame frame = comp == null ? null :
         (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp);

      return frame != null ? frame : JOptionPane.getRootFrame();
   }
}
