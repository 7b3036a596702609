package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * Tinting an image with a highlight colour keeps its transparency.
 */
class HueImageFilterTest {
   @Test
   void transparentPixelsStayTransparent() {
      HueImageFilter filter = new HueImageFilter(Color.red);
      assertEquals(0, filter.filterRGB(0, 0, 0) >>> 24);
      assertEquals(0x80, filter.filterRGB(0, 0, 0x80336699) >>> 24);
   }
}
