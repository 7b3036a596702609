package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.painter.ImagePainter;

import java.awt.Image;

/**
 * An image element paints an image read from its location (a file, a resource or a URL), or an
 * image embedded in the report.
 */
public class ImageElementDef extends PainterElementDef {
   /**
    * Create an empty image element.
    */
   public ImageElementDef() {
      super();
      location = new ImageLocation(null);
   }

   /**
    * Create an image element of a report.
    */
   public ImageElementDef(ReportSheet report) {
      super(report, null);
      location = new ImageLocation(report == null ? null : report.getDirectory());
   }

   /**
    * Get the location of the image.
    */
   public ImageLocation getImageLocation() {
      return location;
   }

   /**
    * Set the location of the image.
    */
   public void setImageLocation(ImageLocation location) {
      this.location = location;
      image = null;
   }

   /**
    * Get the path of the image.
    */
   public String getPath() {
      return location.getPath();
   }

   /**
    * Set the path of the image.
    */
   public void setPath(String path) {
      location.setPath(path);
      image = null;
   }

   /**
    * Get the kind of path, one of the ImageLocation constants.
    */
   public int getPathType() {
      return location.getPathType();
   }

   /**
    * Set the kind of path.
    */
   public void setPathType(int type) {
      location.setPathType(type);
   }

   /**
    * Check if the image is embedded in the report.
    */
   public boolean isEmbedded() {
      return location.isEmbedded();
   }

   /**
    * Set whether the image is embedded in the report.
    */
   public void setEmbedded(boolean embedded) {
      location.setEmbedded(embedded);
   }

   /**
    * Get the image: the embedded one, or the one read from the location.
    */
   public Image getImage() {
      if(image == null && !isEmbedded()) {
         try {
            image = location.getImage();
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.WARNING);
         }
      }

      return image;
   }

   /**
    * Set the image (embedded).
    */
   public void setImage(Image image) {
      this.image = image;
      setPainter(image == null ? null : new ImagePainter(image));
   }

   /**
    * The painter shows the image as last read.
    */
   @Override
   public void evaluate() {
      super.evaluate();

      if(image == null && !isEmbedded()) {
         setPainter(null);
      }

      if(getPainter() == null && getImage() != null) {
         setPainter(new ImagePainter(getImage()));
      }
   }

   @Override
   public boolean print(StylePage page, ReportSheet report) {
      evaluate();
      return super.print(page, report);
   }

   @Override
   public Object clone() {
      ImageElementDef elem = (ImageElementDef) super.clone();

      elem.location = (ImageLocation) location.clone();
      return elem;
   }

   @Override
   public String getType() {
      return "Image";
   }

   private ImageLocation location;
   private transient Image image;
}
