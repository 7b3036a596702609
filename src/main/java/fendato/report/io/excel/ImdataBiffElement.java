package fendato.report.io.excel;


import java.awt.Image;
import java.awt.image.BufferedImage;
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
      int w = Math.max(1, image.getWidth(null));
      int h = Math.max(1, image.getHeight(null));
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      img.getGraphics().drawImage(image, 0, 0, null);
      int rowlen = (w * 3 + 3) & ~3;
      bitmap = new byte[12 + rowlen * h];
      byte[] head = {12, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h,
                     (byte) (h >> 8), 1, 0, 24, 0};
      System.arraycopy(head, 0, bitmap, 0, 12);

      // rows from the bottom, blue green red
      for(int y = 0; y < h; y++) {
         int pos = 12 + (h - 1 - y) * rowlen;

         for(int x = 0; x < w; x++) {
            int rgb = img.getRGB(x, y);
            bitmap[pos++] = (byte) rgb;
            bitmap[pos++] = (byte) (rgb >> 8);
            bitmap[pos++] = (byte) (rgb >> 16);
         }
      }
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
