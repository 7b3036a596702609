package fendato.util;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * PixelConsumer reads the pixels of an image, as ARGB values, once the
 * image has been produced.
 */
public class PixelConsumer {
   /**
    * Create a consumer of the pixels of an image.
    */
   public PixelConsumer(Image image) {
      this.image = image;
   }

   /**
    * Read the pixels of the image; waits until the image is complete.
    */
   public synchronized void produce() {
      if(pixels != null) {
         return;
      }

      PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);

      try {
         grabber.grabPixels();
      }
      catch(InterruptedException ex) {
         Thread.currentThread().interrupt();
      }

      width = Math.max(0, grabber.getWidth());
      height = Math.max(0, grabber.getHeight());
      Object pix = grabber.getPixels();
      pixels = pix instanceof int[] ? (int[]) pix : new int[width * height];
   }

   /**
    * Get the width of the image, 0 before produce().
    */
   public int getWidth() {
      return width;
   }

   /**
    * Get the height of the image, 0 before produce().
    */
   public int getHeight() {
      return height;
   }

   /**
    * Get the ARGB value of a pixel.
    */
   public int getPixel(int x, int y) {
      return pixels[y * width + x];
   }

   private Image image;
   private int width = 0;
   private int height = 0;
   private int[] pixels = null;
}
