package fendato.report.io.excel;


import fendato.report.internal.Util;
import fendato.util.PixelConsumer;

import java.awt.Color;
import java.awt.Image;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A picture of the sheet: the OBJ record and the IMDATA record with the
 * image as a 24 bit bitmap, continued in CONTINUE records when longer than
 * a record.
 */
public class ImdataBiffElement extends OBJBiffElement {
   /**
    * Create the picture of an image.
    */
   public static ImdataBiffElement createImdataBiffElement(Image image) {
      ImdataBiffElement elem = new ImdataBiffElement();
      elem.setImage(image);
      return elem;
   }

   /**
    * Create an empty picture.
    */
   protected ImdataBiffElement() {
   }

   /**
    * Set the image, kept as the bytes of its bitmap.
    */
   protected void setImage(Image image) {
      PixelConsumer pc = new PixelConsumer(image);
      // rows from the bottom, blue green red; transparency over black
      byte[] bits = Util.getImageBytesRGB(pc, Color.black);
      int w = pc.getWidth();
      int h = pc.getHeight();
      bitmap = new byte[12 + bits.length];
      byte[] head = {12, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h,
                     (byte) (h >> 8), 1, 0, 24, 0};
      System.arraycopy(head, 0, bitmap, 0, 12);
      System.arraycopy(bits, 0, bitmap, 12, bits.length);
   }

   @Override
   protected int getDataLength() {
      int len = 8 + bitmap.length;
      int max = BiffConstants.getMaxRecordLength();
      return len + 4 * ((len + max - 1) / max);
   }

   @Override
   protected void writeData(DataOutput out) throws IOException {
      byte[] data = new byte[8 + bitmap.length];
      int len = bitmap.length;
      byte[] head = {9, 0, 1, 0, (byte) len, (byte) (len >> 8),
                     (byte) (len >> 16), (byte) (len >> 24)};
      System.arraycopy(head, 0, data, 0, 8);
      System.arraycopy(bitmap, 0, data, 8, len);
      int max = BiffConstants.getMaxRecordLength();

      for(int pos = 0; pos < data.length; pos += max) {
         int n = Math.min(max, data.length - pos);
         out.writeShort(pos == 0 ? 0x7F : 0x3C);
         out.writeShort(n);
         out.write(data, pos, n);
      }
   }

   private byte[] bitmap = new byte[0];
}
