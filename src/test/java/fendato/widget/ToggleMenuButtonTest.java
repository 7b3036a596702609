package fendato.widget;

import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class ToggleMenuButtonTest {
   /**
    * Text set before menu items is shown on the button, and hovering the
    * button after items are added paints it.
    */
   @Test
   void textBeforeItemsIsShownAndPainted() {
      ToggleMenuButton button = new ToggleMenuButton();

      button.setText("Zoom");
      assertEquals("Zoom", button.getText());

      button.getMenu().add("In");
      button.setSize(80, 24);
      button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
      button.paint(new BufferedImage(80, 24, BufferedImage.TYPE_INT_RGB).getGraphics());
   }
}
