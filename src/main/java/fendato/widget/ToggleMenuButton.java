package fendato.widget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A ToggleMenuButton is a JToggleButton that attaches a popup menu.
 *
 */
public class ToggleMenuButton extends JToggleButton {
   /**
    * Constructs a ToggleMenuButton with no set text or icon.
    */
   public ToggleMenuButton() {
      this(null, null, false);
   }

   /**
    * Constructs a ToggleMenuButton with an icon.
    * @param icon the Icon image to display on the button.
    */
   public ToggleMenuButton(Icon icon) {
      this(null, icon, false);
   }

   /**
    * Constructs a ToggleMenuButton with an icon and specified
    * initial selection state.
    * @param icon the Icon image to display on the button.
    * @param selected a boolean value indicating the initial selection state.
    */
   public ToggleMenuButton(Icon icon, boolean selected) {
      this(null, icon, selected);
   }

   /**
    * Constructs a ToggleMenuButton with text.
    * @param text the string displayed on the button.
    */
   public ToggleMenuButton(String text) {
      this(text, null, false);
   }

   /**
    * Constructs a ToggleMenuButton with text and specified initial
    * selection state.
    * @param text a String specifying the text displayed on the button.
    * @param selected a boolean value indicating the initial selection state.
    */
   public ToggleMenuButton(String text, boolean selected) {
      this(text, null, selected);
   }

   /**
    * Constructs a ToggleMenuButton with initial text and an icon.
    * @param text the string displayed on the button.
    * @param icon the Icon image to display on the button.
    */
   public ToggleMenuButton(String text, Icon icon) {
      this(text, icon, false);
   }

   /**
    * Constructs a ToggleMenuButton with initial text
    * and icon, and sets the initial selection state of the button.
    * @param text the string displayed on the button.
    * @param icon the Icon image to display on the button.
    * @param selected A boolean value indicating the initial selection state.
    */
   public ToggleMenuButton(String text, Icon icon, boolean selected) {
      this.baseText = text;
      this.baseIcon = icon;
      // Calls super directly, bypassing the overrides below, so the wrapping icon is installed
      // even though menu is still null; true builds the enabled variant, false the disabled one.
      super.setIcon(new MenuButtonIcon(this, this.baseText, this.baseIcon, true));
      super.setDisabledIcon(new MenuButtonIcon(this, this.baseText,
         this.baseIcon, false));
      setSelected(selected);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);

      // keep the menu open while the trigger area is being pressed
      menu = new JPopupMenu() {
         // While a press is in the trigger area, the popup is not closed on deselection, so the
         // following release can decide whether to show or hide it.
         public void menuSelectionChanged(boolean isIncluded) {
            Component cm = getInvoker();
            boolean submenu = cm != null && !(cm instanceof JMenu);

            if(!submenu || isIncluded || !inTrigger) {
               super.menuSelectionChanged(isIncluded);
            }
         }
      };
   }

   /**
    * Set icon of internal button.
    * @param icon the icon the button displays
    */
   public void setIcon(Icon icon) {
      baseIcon = icon;

      // With menu items, both icons wrap text and icon in MenuButtonIcon; otherwise the plain icon
      // is used, grayed for the disabled state when it is an ImageIcon. Items added later take
      // effect only on the next setIcon or setText.
      if(menu != null && menu.getComponentCount() > 0) {
         super.setText(null);
         super.setIcon(new MenuButtonIcon(this, baseText, baseIcon, true));
         super.setDisabledIcon(new MenuButtonIcon(this, baseText, baseIcon, false));
      }
      else {
         super.setIcon(baseIcon);

         if(baseIcon instanceof ImageIcon) {
            Image img = ((ImageIcon) baseIcon).getImage();
            img = GrayFilter.createDisabledImage(img);
            super.setDisabledIcon(new ImageIcon(img));
         }
         else {
            super.setDisabledIcon(baseIcon);
         }
      }

      repaint();
   }

   /**
    * Sets the button's text.
    */
   public void setText(String text) {
      // With menu items the text goes into MenuButtonIcon; otherwise it is set on the button itself.
      this.baseText = text;

      if(menu != null && menu.getComponentCount() > 0) {
         super.setText(null);
         super.setIcon(new MenuButtonIcon(this, baseText, baseIcon, true));
         super.setDisabledIcon(new MenuButtonIcon(this, baseText, baseIcon, false));
      }
      else {
         super.setText(baseText);
         super.setIcon(baseIcon);

         if(baseIcon instanceof ImageIcon) {
            Image img = ((ImageIcon) baseIcon).getImage();
            img = GrayFilter.createDisabledImage(img);
            super.setDisabledIcon(new ImageIcon(img));
         }
         else {
            super.setDisabledIcon(baseIcon);
         }
      }

      repaint();
   }

   /**
    * Gets the popup menu associated with this button.
    * @return the popup menu associated with this button.
    */
   public JPopupMenu getMenu() {
      return menu;
   }

   /**
    * Paints the button.
    * @param g the Graphics context in which to paint.
    */
   public void paint(Graphics g) {
      super.paint(g);

      // Only while hovered with a non-empty menu: a dark and light line pair 10 px left of the
      // right inset, e.g. width 100, right inset 2 gives x = 87.
      if(drawSeparator && menu != null && menu.getComponentCount() > 0) {
         Dimension d = getSize();
         Insets insets = getInsets();
         if(getIcon() != null) {
            getIcon().getIconHeight();
         }
         final int x = d.width - insets.right - 1 - 10;
         final int y = insets.top;
         final int h = d.height - insets.top - insets.bottom;

         Color c = g.getColor();
         g.setColor(getBackground().darker());
         g.drawLine(x, y, x, h);
         g.setColor(getBackground().brighter());
         g.drawLine(x + 1, y, x + 1, h);
         g.setColor(c);
      }
   }

   /**
    * Notifies listeners of changes.
    */
   protected void fireStateChanged() {
      // While the trigger area is pressed, a change that leaves the button unselected becomes a
      // selection, so clicking the arrow area never deselects. The nested setSelected call
      // re-enters with isSelected() true and notifies normally.
      if(inTrigger && !isSelected()) {
         setSelected(true);
      }
      else {
         super.fireStateChanged();
      }
   }

   /**
    * Notifies item listeners of state changes.
    */
   protected void fireItemStateChanged(ItemEvent e) {
      if(inTrigger && !isSelected()) {
         setSelected(true);
      }
      else {
         super.fireItemStateChanged(e);
      }
   }

   /**
    * Processes mouse events occurring on this component.
    * @param e the MouseEvent.
    */
   protected void processMouseEvent(final MouseEvent e) {
      // Disabled buttons consume every mouse event without passing it to super.
      if(!isEnabled()) {
         drawSeparator = false;
         return;
      }
      else if (e.getID() == MouseEvent.MOUSE_ENTERED) {
         drawSeparator = true;
      }
      else if (e.getID() == MouseEvent.MOUSE_EXITED) {
         drawSeparator = false;
      }

      Dimension size = getSize();

      if(e.getID() == MouseEvent.MOUSE_PRESSED) {
         if(menu != null) {
            // Trigger area is the right edge, inset plus 12 px wide, e.g. width 80 and inset 2
            // covers x 66 to 80. It is computed before super so the fire overrides see it.
            int w = getInsets().right + 12;
            inTrigger = new Rectangle(size.width - w, 0, w,
               size.height).contains(e.getPoint());
         }
      }

      super.processMouseEvent(e);

      // Reset only after super has handled the release, then toggle the popup below the button.
      if(e.getID() == MouseEvent.MOUSE_RELEASED && inTrigger) {
         inTrigger = false;

         if(!menu.isVisible() && menu.getComponentCount() > 0) {
            menu.show(this, 0, getSize().height);
         }
         else {
            menu.setVisible(false);
         }
      }
   }

   private Icon baseIcon = null;
   private String baseText = null;
   private JPopupMenu menu = null;
   private boolean inTrigger = false;
   private boolean drawSeparator = false;
}
