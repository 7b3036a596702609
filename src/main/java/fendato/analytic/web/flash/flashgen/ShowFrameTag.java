/*
 * Writes writeHeader(1, 0) followed by a zero word, and nothing else.
 */
package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

public class ShowFrameTag implements Tag {
   public ShowFrameTag() {
   }

   public void write(FlashWriter writer) throws IOException {
      writer.writeHeader(1, 0);
      writer.writeWord(0);
   }
}
