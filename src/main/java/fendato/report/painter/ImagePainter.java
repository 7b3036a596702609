package fendato.report.painter;

import fendato.report.Painter;
import fendato.report.internal.MetaImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import javax.swing.ImageIcon;

/**
 * Paints an image scaled to the painted area.
 */
public class ImagePainter implements Painter, Cloneable {
   /**
    * Create a painter of an image.
    */
   public ImagePainter(Image image) {
      this.image = image;
   }

   /**
    * Get the image.
    */
   public Image getImage() {
      return image;
   }

   /**
    * Set the color painted behind the image, null for none.
    */
   public void setBackground(Color bg) {
      this.bg = bg;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      if(bg != null) {
         Color ocolor = g.getColor();
         g.setColor(bg);
         g.fillRect(x, y, w, h);
         g.setColor(ocolor);
      }

      // an image of a location is painted with the image it loads
      Image img = image instanceof MetaImage ? ((MetaImage) image).getImage() : image;

      if(img != null) {
         g.drawImage(img, x, y, w, h, null);
      }
   }

   /**
    * The size of the image, loaded if needed.
    */
   @Override
   public Dimension getPreferredSize() {
      if(image == null) {
         return new Dimension(0, 0);
      }

      int w = image.getWidth(null);
      int h = image.getHeight(null);

      if(w < 0 || h < 0) {
         ImageIcon icon = new ImageIcon(image);
         w = icon.getIconWidth();
         h = icon.getIconHeight();
      }

      return new Dimension(Math.max(w, 0), Math.max(h, 0));
   }

   @Override
   public boolean isScalable() {
      return true;
   }

   /**
    * Make a copy sharing the image.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private transient Image image;
   private Color bg;
}
