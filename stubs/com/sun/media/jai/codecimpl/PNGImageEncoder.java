/*
 * Stand-in for the PNG encoder of the old Sun JAI codec
 * (com.sun.media.jai.codecimpl), which no Maven registry serves as a jar. It
 * writes the PNG with the JDK's own image I/O. Only the members the report
 * server calls.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as PNG to a stream.
 */
public class PNGImageEncoder {
   /**
    * Create an encoder.
    * @param output the stream written to.
    * @param param the encoding parameters, or null for those of the image.
    */
   public PNGImageEncoder(OutputStream output, PNGEncodeParam param) {
      this.output = output;
   }

   /**
    * Write an image as PNG.
    */
   public void encode(RenderedImage im) throws IOException {
      if(!ImageIO.write(im, "png", output)) {
         throw new IOException("No PNG writer for the image");
      }
   }

   private OutputStream output;
}
