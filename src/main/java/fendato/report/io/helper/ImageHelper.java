/*
 * Rebuilds an image from a DOM element. The required Width and Height attributes give its size,
 * and the element's text passes through Util.decodeImageData, ASCII85 decoding and inflation
 * before Encoder.decodeImage assembles the pixels.
 */
package fendato.report.io.helper;

import fendato.report.internal.Util;
import fendato.util.Encoder;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Report image reader helper.
 * 
 */
public class ImageHelper extends ReportHelper {
   /**
    * Read object from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      String att;
      int wid;

      // reads image size
      if((att = Tool.getAttribute(elem, "Width")) == null) {
         // A missing size stops the read with an IOException, while a value that is present but
         // not numeric fails in parseInt instead.
         throw new IOException("Width missing in image data!");
      }

      wid = Integer.parseInt(att);

      int hei;

      if((att = Tool.getAttribute(elem, "Height")) == null) {
         throw new IOException("Height missing in image data!");
      }

      hei = Integer.parseInt(att);

      // decodes bytes
      String sdata = Tool.getValue(elem, true);
      sdata = Tool.replaceAll(sdata, "\n", "");
      sdata = Util.decodeImageData(sdata);

      ByteArrayOutputStream bs = new ByteArrayOutputStream();

      // Whitespace is dropped and each remaining char is cast to one byte, which keeps only plain
      // ASCII text intact for the ASCII85 decoder.
      for(int i = 0; i < sdata.length(); i++) {
         char c = sdata.charAt(i);

         if(!Character.isWhitespace(c)) {
            bs.write((byte) c);
         }
      }

      byte[] idata = bs.toByteArray();
      // The order matters: ASCII85 text becomes compressed bytes, and inflate turns those into the
      // raw data that decodeImage reads with the given width and height.
      idata = Encoder.decodeAscii85(idata);
      idata = Encoder.inflate(idata);
      return Encoder.decodeImage(wid, hei, idata);
   }
}
