package fendato.report.design.viewsheet;

import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * VSImage paints an image assembly of a viewsheet: the image loaded for the
 * assembly (its raw image) drawn in the content of the assembly over the
 * background of its format.
 */
public class VSImage extends VSImageable {
   /**
    * Create a painter for an image assembly.
    * @param vs the viewsheet the image assembly belongs to.
    */
   public VSImage(Viewsheet vs) {
      this.vs = vs;
   }

   /**
    * Set the image loaded for the assembly.
    */
   public void setRawImage(Image img) {
      this.raw = img;
   }

   /**
    * Get the image of the assembly: the raw image drawn in the content, or
    * at its own size when the assembly has no size.
    * @return the image, null when no raw image is set.
    */
   public Image getImage() {
      if(raw == null) {
         return null;
      }

      Tool.waitForImage(raw);
      BufferedImage img = getContentImage();

      if(img == null) {
         Dimension size = getDefaultSize();
         img = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                                 BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = img.createGraphics();
         paint(g, size.width, size.height);
         g.dispose();
      }

      return img;
   }

   /**
    * The size of the raw image, 0 x 0 when none is set.
    */
   public Dimension getDefaultSize() {
      if(raw == null) {
         return new Dimension(0, 0);
      }

      Tool.waitForImage(raw);

      return new Dimension(Math.max(0, raw.getWidth(null)),
                           Math.max(0, raw.getHeight(null)));
   }

   /**
    * Get the viewsheet the image assembly belongs to.
    */
   protected Viewsheet getViewsheet() {
      return vs != null ? vs : super.getViewsheet();
   }

   /**
    * Draw the raw image at the top left of the content.
    */
   protected void paint(Graphics2D g, int w, int h) {
      if(raw != null) {
         g.drawImage(raw, 0, 0, null);
      }
   }

   private Viewsheet vs;
   private Image raw;
}
