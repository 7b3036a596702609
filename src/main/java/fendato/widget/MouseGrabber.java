package fendato.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JRootPane;

/**
 * MouseGrabber is a listener that popdowns a comp when the mouse is pressed
 * outside of it.
 *
 */
public class MouseGrabber implements MouseListener, MouseMotionListener,
   WindowListener, ComponentListener
{
   public MouseGrabber(Popdownable com) {
      this(com, null);
   }

   /**
    * Constructor.
    *
    * @param com popupable that the grabber is attached to.
    * @param ignores vector of components that are ignored.
    */
   public MouseGrabber(Popdownable com, Vector ignores) {
      // com must be a Component; anything else throws RuntimeException.
      this.com = com;
      this.ignores = ignores;

      if(!(com instanceof Component)) {
         throw new RuntimeException("Invalid popupable found: " + com);
      }

      reset();
   }

   /**
    * Clear all the listeners added to all the comps.
    */
   public void clear() {
      ungrabContainers();
   }

   /**
    * Reset the grabber to grab all the comps underneath the window container
    * for this mouse grabber.
    */
   public void reset() {
      // Clearing first keeps listeners from being added twice to the same component.
      clear();
      grabContainer(getWindow((Component) com));
   }

   /**
    * Popdown the comp.
    */
   private void popdown() {
      // Listeners are removed before popdown, so further events cannot call popdown again until
      // the next reset.
      clear();
      com.popdown();
   }

   /**
    * Get the window container for the specified component.
    *
    * @param comp specified component.
    *
    * @return window container.
    */
   private Window getWindow(Component comp) {
      // Returns null when comp has no Window ancestor.
      while(!(comp instanceof Window) && comp != null) {
         comp = comp.getParent();
      }

      return (Window) comp;
   }

   /**
    * Recursively attach this grabber to the specified container and its
    * children.
    *
    * @param cont specified container.
    */
   private void grabContainer(Container cont) {
      // The popdownable and ignored containers get no listeners and their children are not walked,
      // so presses inside them never pop down.
      if(cont == com) {
         return;
      }

      if(ignores != null && ignores.contains(cont)) {
         return;
      }

      Component glassPane = null;

      // Windows get window and component listeners rather than mouse listeners; ungrabContainers
      // relies on the same split.
      if(cont instanceof Window) {
         ((Window) cont).addWindowListener(this);
         ((Window) cont).addComponentListener(this);
         grabbed.addElement(cont);
      }
      else if(cont instanceof JRootPane) {
         glassPane = ((JRootPane) cont).getGlassPane();
      }

      // Holding the tree lock keeps the count and the child array consistent while the children
      // are read.
      synchronized(cont.getTreeLock()) {
         int numComps = cont.getComponentCount();
         Component[] comps = cont.getComponents();

         for(int i = 0; i < numComps; i++) {
            Component comp = comps[i];

            // Only visible children are grabbed; ones shown later are missed until reset.
            if(comp.isVisible()) {
               if(comp == com) {
                  continue;
               }

               if(ignores != null && ignores.contains(comp)) {
                  continue;
               }

               // don't listen to glass pane of root pane
               if(comp != glassPane) {
                  comp.addMouseListener(this);
                  comp.addMouseMotionListener(this);
                  grabbed.addElement(comp);
               }

               // The glass pane is still walked; only the pane itself gets no listeners.
               if(comp instanceof Container) {
                  grabContainer((Container) comp);
               }
            }
         }
      }
   }

   /**
    * Remove the listeners of this grabber from all the grabbed comps.
    */
   private void ungrabContainers() {
      // grabbed lists every component given listeners, so this removes exactly what grabContainer
      // added.
      for(int i = 0; i < grabbed.size(); i++) {
         Component comp = (Component) grabbed.elementAt(i);

         if(comp instanceof Window) {
            ((Window) comp).removeWindowListener(this);
            ((Window) comp).removeComponentListener(this);
         }
         else {
            comp.removeMouseListener(this);
            comp.removeMouseMotionListener(this);
         }
      }

      grabbed.clear();
   }

   // popdown if press anywhere in the comp container
   public void mousePressed(MouseEvent e) {
      popdown();
   }

   public void mouseReleased(MouseEvent e) {}
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}
   public void mouseMoved(MouseEvent e) {}
   public void mouseDragged(MouseEvent e) {}
   public void mouseClicked(MouseEvent e) {}

   // popdown if the window is resized, moved, shown or hidden
   public void componentResized(ComponentEvent e) {
      popdown();
   }

   public void componentMoved(ComponentEvent e) {
      popdown();
   }

   public void componentShown(ComponentEvent e) {
      popdown();
   }

   public void componentHidden(ComponentEvent e) {
      popdown();
   }

   // popdown when window events occur
   public void windowOpened(WindowEvent e) {}
   public void windowClosing(WindowEvent e) {
      popdown();
   }

   public void windowClosed(WindowEvent e) {
      popdown();
   }

   public void windowIconified(WindowEvent e) {
      popdown();
   }

   public void windowDeiconified(WindowEvent e) {}
   public void windowActivated(WindowEvent e) {}
   public void windowDeactivated(WindowEvent e) {}

   private Vector grabbed = new Vector(); // comps with this grabber attached
   private Vector ignores = null; // comps to ignore when grabbing
   private Popdownable com = null; // comp in which this grabber is attached
}
