/*
 * Stand-in for the PNG encoding parameters of the old Sun JAI codec
 * (com.sun.media.jai.codec), which no Maven registry serves as a jar. Only
 * the member the report server calls.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;

/**
 * The parameters of a PNG encoding.
 */
public class PNGEncodeParam {
   private PNGEncodeParam() {
   }

   /**
    * Get the parameters that suit an image. The encoder keeps the image's
    * own color model (a palette image stays a palette image).
    */
   public static PNGEncodeParam getDefaultEncodeParam(RenderedImage im) {
      return new PNGEncodeParam();
   }
}
