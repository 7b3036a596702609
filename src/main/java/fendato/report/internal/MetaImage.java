package fendato.report.internal;

import fendato.report.ReportLog;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.Serializable;

/**
 * An image that remembers where it comes from. The image is loaded from its
 * location when first needed; writers that can refer to the location (an
 * image URL in HTML) use it instead of the pixels.
 */
public class MetaImage extends Image implements Serializable {
   /**
    * Create an image of a location.
    */
   public MetaImage(ImageLocation loc) {
      this.loc = loc;
   }

   /**
    * Get the class loader images on the class path are read from.
    */
   public static ClassLoader getImageLoader() {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return loader != null ? loader : MetaImage.class.getClassLoader();
   }

   /**
    * Get the location of the image.
    */
   public ImageLocation getImageLocation() {
      return loc;
   }

   /**
    * Get the image, loaded from the location when not yet set.
    * @return the image, or null if it can't be loaded.
    */
   public synchronized Image getImage() {
      if(img == null && loc != null) {
         try {
            img = loc.getImage();
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return img;
   }

   /**
    * Set the image (an embedded image of the location).
    */
   public synchronized void setImage(Image img) {
      this.img = img;
   }

   /**
    * Get the file suffix of the image path in lower case (png, gif, jpg),
    * null if the path has none.
    */
   public String getSuffix() {
      String path = loc == null ? null : loc.getPath();

      if(path == null) {
         return null;
      }

      int dot = path.lastIndexOf('.');

      if(dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
         return null;
      }

      return path.substring(dot + 1).toLowerCase();
   }

   @Override
   public int getWidth(ImageObserver observer) {
      Image img = getImage();
      return img == null ? -1 : img.getWidth(observer);
   }

   @Override
   public int getHeight(ImageObserver observer) {
      Image img = getImage();
      return img == null ? -1 : img.getHeight(observer);
   }

   @Override
   public ImageProducer getSource() {
      Image img = getImage();
      return img == null ? null : img.getSource();
   }

   @Override
   public Graphics getGraphics() {
      Image img = getImage();
      return img == null ? null : img.getGraphics();
   }

   @Override
   public Object getProperty(String name, ImageObserver observer) {
      Image img = getImage();
      return img == null ? UndefinedProperty : img.getProperty(name, observer);
   }

   private ImageLocation loc;
   private transient Image img;
}
