/*
 * Writes one text-field definition. The body is built in a private buffer from the stored text,
 * font, color, bounds and alignment, so its byte length is known before the header reaches the
 * caller's writer. A PlaceObject2Tag for charID follows the body.
 */
package fendato.analytic.web.flash.flashgen;

import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * EditText represents static or dynamic text in a movie.
 */
public class DefineEditTextTag implements Tag {
   public DefineEditTextTag(String text, Font font, int fontID, int charID, Rectangle rec, 
            Color color, byte alignment, String varName)  {    
      this.text = text;
      this.font = font;
      this.fontID = fontID;
      this.charID = charID;
      this.rec = rec;
      // A null color becomes black here, so write can read its components without a check.
      this.color = color == null ? Color.black : color;
      this.alignment = alignment;
      this.varName = varName;
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if I/O error occurs.
    */
   public void write(FlashWriter writer) throws IOException {
      // Both strings must be non-null, because encodeText calls text.length() on them; each is
      // written later followed by a zero byte.
      byte[] variableName = FlashWriter.encodeText(varName,"UTF-8");
      byte[] textBytes = FlashWriter.encodeText(text,"UTF-8");
      
      //Sets the text to be dynamic and that is occupying a particular Rectangle
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FlashWriter flashWriter = new FlashWriter(out);
      flashWriter.writeWord(charID);
      // The bounds written are larger than rec: for rec (10, 20, 200, 50), writeRectangle gets x
      // from 10 to 310 and y from 20 to 170.
      flashWriter.writeRectangle(new Rectangle(rec.x, rec.y, rec.width + 100, rec.height + 100));
      flashWriter.writeByte((byte)0xe5);
      // These eight bits fill exactly one new byte, 00110000, so the fontID word that follows
      // starts on a byte boundary.
      flashWriter.writeBit(false);
      flashWriter.writeBit(false);
      flashWriter.writeBit(true);
      flashWriter.writeBit(true);
      flashWriter.writeBit(false);
      flashWriter.writeBit(false);
      flashWriter.writeBit(false);
      flashWriter.writeBit(false);      
      flashWriter.writeWord(fontID);     
      FontMetrics metrics = Common.getFontMetrics(font);
      // The cast applies before the multiply, so a height of 12.7 is truncated to 12 and written
      // as 180.
      flashWriter.writeWord((int)Common.getHeight(font, metrics) * 15);//font height
      flashWriter.writeByte((byte)color.getRed());
      flashWriter.writeByte((byte)color.getGreen());
      flashWriter.writeByte((byte)color.getBlue());
      flashWriter.writeByte((byte)100);
      flashWriter.writeByte(alignment);
      flashWriter.writeWord(0);
      flashWriter.writeWord(0);
      flashWriter.writeWord(0);
      flashWriter.writeWord(0);
      flashWriter.writeBytes(variableName);
      flashWriter.writeByte((byte)0x00);
      flashWriter.writeBytes(textBytes);
      flashWriter.writeByte((byte)0x00);   
      
      flashWriter.close();     
      writer.writeHeader(0x0025, out.toByteArray().length);
      writer.writeBytes(out.toByteArray());
      //Shows the text
      new PlaceObject2Tag(charID, charID).write(writer);
   }

   private String text;
   private Font font;
   private int fontID;
   private int charID;
   private Rectangle rec;
   private String varName;
   private Color color;
   private byte alignment;
}
