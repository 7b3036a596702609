/*
 * Holds a colour as one int, built from a java.awt.Color or given directly, and writes it as a
 * 4-byte int. equals compares that int with a Color or an Integer rather than with another
 * ColorElem.
 */
package fendato.report.io.excel;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;

public class ColorElem extends SeriesBiffElement {
   public ColorElem(Color color, int index) {
      super(0, 4);
      setColor(color);
      setIndex(index);
   }

   public ColorElem(int color, int index) {
      super(0, 4);
      setColor(color);
      setIndex(index);
   }

   public void write(DataOutput output) throws IOException {
      output.writeInt(colour);
   }

   public boolean equals(Object obj) {
      if(obj instanceof Color) {
         return colour == analyze((Color) obj);
      }
      else if(obj instanceof Integer) {
         return colour == ((Integer) obj).intValue();
      }

      return false;
   }

   public int getBinaryLength() {
      return getLength();
   }

   public void setColor(Color color) {
      colour = analyze(color);
   }

   public void setColor(int color) {
      colour = color;
   }

   public int getColorValue() {
      return colour;
   }

   /**
    * Packs red into the low byte, green into the next byte and blue into the third. Color(255,
    * 128, 0) gives 0x80FF.
    */
   protected int analyze(Color color) {
      int red = color.getRed() & 0xFF;
      int green = (color.getGreen() << 8) & 0xFF00;
      int blue = (color.getBlue() << 16) & 0xFF0000;

      return red | green | blue;
   }

   private int colour;

   private static Color DEFAULT_COLOR = Color.white;
}
