package fendato.analytic.web.flash.flashgen;

import java.awt.Font;
import java.io.IOException;

/**
 * This tag defines a font name.          
 */
public class DefineFont2Tag implements Tag {
   public DefineFont2Tag(Font font, int fontID) {
      this.font = font;
      this.fontID = fontID;
   }

   /**
    * Java's logical Serif and SansSerif fonts map to the player's device fonts, matched
    * case-insensitively. Any other name passes through unchanged.
    */
   private String getFlashFont(Font font) {
      if(font.getName().equalsIgnoreCase("Serif")) {
         return "_serif";
      }
      else if(font.getName().equalsIgnoreCase("SansSerif")) {
         return "_sans";
      } else {
         return font.getName();
      }
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if I/O error occurs.
    */
   public void write(FlashWriter writer) throws IOException {
      byte[] fontName = FlashWriter.encodeText(getFlashFont(font),"UTF-8");
      // The 9 fixed bytes are font ID (2), flags (1), language code (1), name length (1) and two
      // trailing words (4). The name length is one byte, so encoded names over 255 bytes wrap.
      int dataLength = 9 + fontName.length;

      // The length is known up front, so this tag is written straight to writer without buffering.
      writer.writeHeader(0x0030, dataLength);
      //Font ID
      writer.writeWord(fontID);
      writer.writeBit(false);
      writer.writeBit(false);
      writer.writeBit(false);
      writer.writeBit(false);
      writer.writeBit(false);
      writer.writeBit(true);
      writer.writeBit(font.isItalic());
      writer.writeBit(font.isBold());
      //Language Code
      writer.writeByte((byte)0x00);
      //Font Name Len
      writer.writeByte((byte)fontName.length);
      writer.writeBytes(fontName);
      // Num Glyphs
      writer.writeWord(0);
      writer.writeWord(0);
   }

   private Font font;
   private int fontID;
}
