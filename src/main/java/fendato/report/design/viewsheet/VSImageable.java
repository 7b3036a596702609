package fendato.report.design.viewsheet;

import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.FloatableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * VSImageable paints a viewsheet assembly as an image. The pixel size is the
 * size of the whole assembly; the content is what lies inside the margin of
 * the assembly, and the content image is painted from the assembly info.
 */
public abstract class VSImageable {
   /**
    * Get the assembly info the image is painted from.
    */
   public VSAssemblyInfo getAssemblyInfo() {
      return info;
   }

   /**
    * Set the assembly info the image is painted from.
    */
   public void setAssemblyInfo(VSAssemblyInfo info) {
      this.info = info;
   }

   /**
    * Set the size of the whole assembly in pixels, margin included.
    */
   public void setPixelSize(Dimension size) {
      this.psize = size;
   }

   /**
    * Get the size of the whole assembly in pixels: the size set, else the
    * size of the cells the assembly covers in its viewsheet, else the
    * default size.
    */
   public Dimension getPixelSize() {
      if(psize != null) {
         return psize;
      }

      Viewsheet vs = getViewsheet();

      if(vs != null && info != null && info.getPosition() != null && info.getSize() != null) {
         return vs.getPixelSize(info.getPosition(), info.getSize());
      }

      return getDefaultSize();
   }

   /**
    * Get the size the assembly is painted at when nothing else says.
    */
   public abstract Dimension getDefaultSize();

   /**
    * Set the color scheme the image is painted for.
    */
   public void setTheme(String theme) {
      this.theme = theme;
   }

   /**
    * Get the width of the content: the pixel width without the margin.
    */
   public int getContentWidth() {
      Insets margin = getMargin();
      return getPixelSize().width - margin.left - margin.right;
   }

   /**
    * Get the height of the content: the pixel height without the margin.
    */
   public int getContentHeight() {
      Insets margin = getMargin();
      return getPixelSize().height - margin.top - margin.bottom;
   }

   /**
    * Paint the content of the assembly: an image of the content size, filled
    * with the background of the assembly format.
    * @return the image, null if the content has no area.
    */
   public BufferedImage getContentImage() {
      int w = getContentWidth();
      int h = getContentHeight();

      if(w <= 0 || h <= 0) {
         return null;
      }

      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      VSFormat fmt = getFormat();

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);

      if(fmt != null && fmt.getBackground() != null) {
         g.setColor(fmt.getBackground());
         g.fillRect(0, 0, w, h);
      }

      paint(g, w, h);
      g.dispose();

      return img;
   }

   /**
    * Paint the content.
    * @param g the graphics of the content image.
    * @param w the content width.
    * @param h the content height.
    */
   protected abstract void paint(Graphics2D g, int w, int h);

   /**
    * Get the viewsheet the assembly belongs to, null if unknown.
    */
   protected Viewsheet getViewsheet() {
      return info == null ? null : info.getViewsheet();
   }

   /**
    * Get the format of the assembly, null if none.
    */
   protected VSFormat getFormat() {
      return info == null ? null : info.getFormat();
   }

   /**
    * Get the margin of the assembly, empty if it has none.
    */
   protected Insets getMargin() {
      Insets margin = info instanceof FloatableVSAssemblyInfo ?
         ((FloatableVSAssemblyInfo) info).getMargin() : null;

      return margin == null ? new Insets(0, 0, 0, 0) : margin;
   }

   protected String theme;
   private VSAssemblyInfo info;
   private Dimension psize;
}
