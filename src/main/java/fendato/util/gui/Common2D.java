package fendato.util.gui;

import fendato.util.Tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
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

   /**
    * Find the dialog a component is shown in.
    * @return the dialog, or null if the component is in none.
    */
   public static Dialog findDialog(Component comp) {
      if(comp == null || comp instanceof Dialog) {
         return (Dialog) comp;
      }

      return (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, comp);
   }

   /**
    * Add a key listener to a container and all components in it.
    */
   public static void addKeyListener(Container cont, KeyListener listener) {
      cont.addKeyListener(listener);

      for(int i = 0; i < cont.getComponentCount(); i++) {
         Component comp = cont.getComponent(i);

         if(comp instanceof Container) {
            addKeyListener((Container) comp, listener);
         }
         else {
            comp.addKeyListener(listener);
         }
      }
   }

   /**
    * Find the window a component is shown in.
    * @return the window, or null if the component is in none.
    */
   public static Window findWindow(Component comp) {
      if(comp == null || comp instanceof Window) {
         return (Window) comp;
      }

      return SwingUtilities.getWindowAncestor(comp);
   }

   /**
    * Create a tool bar toggle button showing an image.
    * @param obj the object (or class) the image resource is found from.
    * @param image the resource path of the image.
    * @param selected true to start selected.
    * @return the button, without an icon if the image is not found.
    */
   public static JToggleButton createToolButton(Object obj, String image, boolean selected) {
      Image img = Tool.getImage(obj, image);
      JToggleButton button = img == null ? new JToggleButton() :
         new JToggleButton(new ImageIcon(img));

      button.setSelected(selected);
      button.setFocusPainted(false);
      return button;
   }

   /**
    * Create a tool bar button showing an image.
    * @param obj the object (or class) the image resource is found from.
    * @param image the resource path of the image.
    * @return the button, without an icon if the image is not found.
    */
   public static JButton createToolButton(Object obj, String image) {
      Image img = Tool.getImage(obj, image);
      JButton button = img == null ? new JButton() : new JButton(new ImageIcon(img));

      button.setFocusPainted(false);
      return button;
   }

   /**
    * Run an action when the Delete key is pressed on a component, such as
    * the remove button's action on a list.
    */
   public static void setDeleteListener(JComponent comp, final ActionListener listener) {
      comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
      comp.getActionMap().put("delete", new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            listener.actionPerformed(evt);
         }
      });
   }

   /**
    * Shows a button raised (rolled over) while the mouse is on it, as the
    * buttons of a tool bar.
    */
   public static final MouseListener armListener = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent evt) {
         ((AbstractButton) evt.getSource()).getModel().setRollover(true);
      }

      @Override
      public void mouseExited(MouseEvent evt) {
         ((AbstractButton) evt.getSource()).getModel().setRollover(false);
      }
   };
}
