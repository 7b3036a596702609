package fendato.report.internal.png;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as a PNG file.
 */
public class PNGEncoder {
   /**
    * Create an encoder of an image.
    * @param img the image.
    * @param alpha true to keep the transparency of the image.
    */
   public PNGEncoder(Image img, boolean alpha) {
      this.img = img;
      this.alpha = alpha;
   }

   /**
    * Write the image as PNG to a stream. The stream is not closed.
    */
   public void encode(OutputStream out) throws IOException {
      int w = Math.max(1, img.getWidth(null));
      int h = Math.max(1, img.getHeight(null));
      BufferedImage buf = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB :
                                            BufferedImage.TYPE_INT_RGB);
      Graphics2D g = buf.createGraphics();

      g.drawImage(img, 0, 0, null);
      g.dispose();
      ImageIO.write(buf, "png", out);
   }

   private Image img;
   private boolean alpha;
}
