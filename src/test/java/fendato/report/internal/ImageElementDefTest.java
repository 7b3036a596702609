/*
 * Checks that an image element shows a new file's image when its path changes after it has already
 * been evaluated once. image() writes a solid-color 2 by 2 PNG into the temporary directory. The
 * test evaluates the element on the red file, then on the blue file, and draws the painter's image
 * to read its color.
 */
package fendato.report.internal;

import fendato.report.StyleSheet;
import fendato.report.painter.ImagePainter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class ImageElementDefTest {
   /**
    * An image element printed once, then pointed at another file, paints
    * the new file's image.
    */
   @Test
   void newPathPaintsNewImage(@TempDir File dir) throws Exception {
      File red = image(dir, "red.png", Color.red);
      File blue = image(dir, "blue.png", Color.blue);
      ImageElementDef elem = new ImageElementDef(new StyleSheet());
      elem.setPathType(ImageLocation.FULL_PATH);
      elem.setPath(red.getPath());
      // The first evaluate loads red; after setPath, the second evaluate must not keep the red
      // image it loaded before.
      elem.evaluate();
      elem.setPath(blue.getPath());
      elem.evaluate();

      // Drawing the painter's image onto a fresh RGB buffer gives pixels that can be compared; the
      // image is a single color, so pixel (0,0) stands for all of it.
      BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      img.getGraphics().drawImage(((ImagePainter) elem.getPainter()).getImage(), 0, 0, null);
      assertEquals(Color.blue.getRGB(), img.getRGB(0, 0));
   }

   static File image(File dir, String name, Color color) throws Exception {
      BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = img.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, 2, 2);
      File file = new File(dir, name);
      ImageIO.write(img, "png", file);
      return file;
   }
}
