/*
 * Builds a constant pool record (code 0x88) whose payload is a 16-bit count, then each string
 * UTF-8 encoded in array order; an empty array leaves just the zero count.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.IOException;

public class ConstantPoolAction extends AbstractActionRecord {
   public ConstantPoolAction(String[] constants) throws IOException {
      super((byte) 0x88);

      int count = constants.length;
      FlashOutputStream stream = getOutputStream();
      stream.writeUI16(count);

      for(int i = 0; i < count; i++) {
         stream.writeString(constants[i], "UTF-8");
      }
   }
}
