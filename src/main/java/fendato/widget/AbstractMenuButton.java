package fendato.widget;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * This widget raises a popup menu when the menu button is clicked.
 *
 */
public abstract class AbstractMenuButton extends JButton {
   /**
    * Menu Button constructor.
    */
   public AbstractMenuButton() {
      super();

      // The listener is added before the icon and size are set. getPopupMenu is only called later,
      // on a press.
      init();

      // icon
      setIcon(new ImageIcon(getClass().getResource(
         "/fendato/widget/images/menubutton.gif")));

      // size
      setPreferredSize(new Dimension(20, 12));
   }

   /**
    * Initialize the menu button.
    */
   private void init() {
      // toggle the popup menu on mouse press
      addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            // This runs on every press, even while disabled. A press while the menu is visible
            // hides it instead.
            JPopupMenu menu = getPopupMenu();

            if(!isEnabled()) {
               return;
            }

            if(menu.isVisible()) {
               menu.setVisible(false);
            }
            else {
               // At x 0 and y equal to the button height, the menu opens directly below the
               // button's left edge.
               menu.show(AbstractMenuButton.this,
                  0, getSize().height);
            }
         }
      });
   }

   /**
    * Get the popup menu of the menu button.
    * @return the popup menu of the menu button.
    */
   public abstract JPopupMenu getPopupMenu();
}
