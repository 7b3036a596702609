package fendato.util.gui;

import org.junit.jupiter.api.Test;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;

class SimpleTitledBorderTest {
   /**
    * A title on a component too narrow for even "..." is painted without
    * an error.
    */
   @Test
   void paintsOnNarrowComponent() {
      Graphics g = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB).getGraphics();

      new SimpleTitledBorder("Properties").paintBorder(new JPanel(), g, 0, 0, 5, 20);
   }
}
