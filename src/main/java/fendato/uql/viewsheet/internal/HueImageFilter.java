package fendato.uql.viewsheet.internal;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * An RGBImageFilter that has a specified hue and preserves other
 * attributes.
 *
 */
class HueImageFilter extends RGBImageFilter {
   /**
    * Create a hue image filter.
    *
    * @param hc color including hue information.
    */
   public HueImageFilter(Color hc) {
      color = hc;
      colorRed = hc.getRed();
      colorGreen = hc.getGreen();
      colorBlue = hc.getBlue();
      canFilterIndexColorModel = true;
      // Only the hue of hc is kept. Saturation and brightness come from each pixel.
      hue = Color.RGBtoHSB(colorRed, colorGreen, colorBlue, null)[0];
   }

   /**
    * Filter RGB for each pixel.
    */
   public int filterRGB(int x, int y, int rgb) {
      // white pixels are left unchanged
      if((rgb & 0xFFFFFF) == 0xFFFFFF) {
         return rgb;
      }

      int r = (rgb >>> 16) & 0xFF;
      int g = (rgb >>> 8) & 0xFF;
      int b = rgb & 0xFF;

      // Gray pixels have no hue. Nonzero channels of the color replace the gray level, and zero
      // channels keep it. For example, color (255,0,0) on gray (128,128,128) gives (255,128,128).
      if(r == g && g == b) { // a gray pixel
         // Pure black becomes the filter color, keeping the pixel's alpha.
         if((rgb & 0xFFFFFF) == 0) { // black
            return (rgb & 0xFF000000) | (color.getRGB() & 0xFFFFFF);
         }

         r = colorRed == 0 ? r : colorRed;
         g = colorGreen == 0 ? g : colorGreen;
         b = colorBlue == 0 ? b : colorBlue;
         return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
      }

      int rgb0 = (rgb >>> 16) & 0xFF;
      int rgb1 = (rgb >>> 8) & 0xFF;
      int rgb2 = rgb & 0xFF;
      float[] rgb3 = Color.RGBtoHSB(rgb0, rgb1, rgb2, null);
      return (rgb & 0xFF000000) | (Color.HSBtoRGB(hue, rgb3[1], rgb3[2]) & 0xFFFFFF);
   }

   private float hue;
   private Color color;
   private int colorRed, colorGreen, colorBlue;
}
