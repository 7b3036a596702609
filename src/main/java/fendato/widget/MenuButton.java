package fendato.widget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * MenuButton provides a custom JButton with a popup menu added
 * to it. The popup menu will be visible when user pressed on
 * the menu button's arrow region. Otherwise it works like a normal
 * JButton.
 */
public class MenuButton extends JButton {
   /**
    * Constructor with icon.
    * @param icon the specified icon.
    */
   public MenuButton(Icon icon) {
      this(null, icon);
   }

   /**
    * Constructor with title.
    * @param title the specified title.
    */
   public MenuButton(String title) {
      this(title, null);
   }

   /**
    * Constructor with button title and icon.
    * @param title the specified title.
    * @param icon the specified icon.
    */
   public MenuButton(String title, Icon icon) {
      baseText = title;
      baseIcon = icon;

      // The JButton itself holds no text. Title, icon and arrow are all painted by these
      // MenuButtonIcons, so both icons are rebuilt whenever the base text or icon changes.
      super.setIcon(new MenuButtonIcon(this, baseText, baseIcon, true));
      super.setDisabledIcon(new MenuButtonIcon(this, baseText, baseIcon, false));
      // Mouse events reach processMouseEvent even when no mouse listener is registered.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);

      menu = new JPopupMenu() {
         @Override
         public void menuSelectionChanged(boolean isIncluded) {
            Component com = getInvoker();
            boolean doFire = com == null || (com instanceof JMenu);

            if(doFire || isIncluded || !inTrigger) {
               super.menuSelectionChanged(isIncluded);
            }

         }
      };
   }

   /**
    * Set the icon.
    * @param icon the specified icon.
    */
   @Override
   public void setIcon(Icon icon) {
      baseIcon = icon;
      super.setIcon(new MenuButtonIcon(this, baseText, baseIcon, true));
      super.setDisabledIcon(new MenuButtonIcon(this, baseText, baseIcon, false));
      repaint();
   }

   /**
    * Set the text.
    * @param text the specified text.
    */
   @Override
   public void setText(String text) {
      this.baseText = text;
      super.setIcon(new MenuButtonIcon(this, baseText, baseIcon, true));
      super.setDisabledIcon(new MenuButtonIcon(this, baseText, baseIcon, false));
      repaint();
   }

   /**
    * Get the popup menu.
    * @return the popup menu of this button.
    */
   public JPopupMenu getMenu() {
      return menu;
   }

   /**
    * Set the popup menu to the button.
    * @param menu the specified popup menu.
    */
   public void setMenu(JPopupMenu menu) {
      // With a null menu, presses never start a trigger, so the button acts as a plain JButton.
      this.menu = menu;
   }

   @Override
   public void paint(Graphics g) {
      super.paint(g);

      if(drawSeparator) {
         Dimension size = getSize();
         Insets ins = getInsets();

         // The separator sits at the left edge of the arrow region; e.g. width 80 and right inset
         // 2 give x = 67.
         int x = size.width - ins.right - 11;
         int y1 = ins.top;
         int y2 = size.height - ins.top - ins.bottom;
         Color old = g.getColor();

         g.setColor(getBackground().darker());
         g.drawLine(x, y1, x, y2);
         g.setColor(getBackground().brighter());
         g.drawLine(x + 1, y1, x + 1, y2);
         g.setColor(old);
      }
   }

   /**
    * Fire the actionPerformed event.
    * @param event the specified action event.
    */
   protected void fireActionPerformed(ActionEvent event) {
      // A press on the arrow region opens the menu instead of firing an action.
      if(!inTrigger) {
         super.fireActionPerformed(event);
      }
   }

   /**
    * Process the mouse event.
    * @param event the specified mouse event like clicked event.
    */
   protected void processMouseEvent(MouseEvent event) {
      // ignore mouse events while disabled
      if(!isEnabled()) {
         drawSeparator = false;
         return;
      }

      if(event.getID() == MouseEvent.MOUSE_ENTERED) {
         drawSeparator = true;
      }

      if(event.getID() == MouseEvent.MOUSE_EXITED) {
         drawSeparator = false;
      }

      Dimension size = getSize();

      if(event.getID() == MouseEvent.MOUSE_PRESSED && menu != null) {
         // The arrow region is the right inset plus 12 pixels; with width 80 and inset 2 it spans
         // x 66 to 80.
         int width = getInsets().right + 12;
         Rectangle rect =
            new Rectangle(size.width - width, 0, width, size.height);
         inTrigger = rect.contains(event.getPoint());
      }

      // inTrigger must stay set while super handles the release, since that is where the action
      // would fire; it is cleared only afterwards.
      super.processMouseEvent(event);

      if(event.getID() == MouseEvent.MOUSE_RELEASED) {
         if(inTrigger) {
            inTrigger = false;

            // A second press on the arrow closes a menu that is already open.
            if(menu.isVisible()) {
               menu.setVisible(false);
            }
            else {
               menu.show(this, 0, getSize().height);
            }
         }
      }
   }

   private Icon baseIcon = null; // base icon
   private String baseText = null; // base text
   private JPopupMenu menu = null;
   private boolean inTrigger = false;
   private boolean drawSeparator = false;
}
