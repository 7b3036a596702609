/*
 * Serializes one action record: subclasses build a payload through getOutputStream, and writeTo
 * sends out the action code, followed by a 16-bit length and the payload from getDataBytes only
 * when the code's high bit is set.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.AbstractFlashWritable;
import fendato.analytic.web.flash.generator.ActionRecord;
import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractActionRecord extends AbstractFlashWritable
   implements ActionRecord
{
   public AbstractActionRecord(byte actionCode) {
      this.actionCode = actionCode;
   }

   public void writeTo(DataOutput out) throws IOException {
      getOutputStream().flush();
      byte[] data = getDataBytes(); //Only supports up to 64KB
      FlashOutputStream stream = new FlashOutputStream(out);
      stream.writeUI8(actionCode);

      // Codes 0x80 and above carry a length, so 0x88 writes code, length and payload, while 0x07
      // writes only its code byte and leaves any payload out.
      if((actionCode & 0x80) > 0) {
         stream.writeUI16(data.length);
         stream.write(data);
      }

      stream.flush();
   }

   public byte getActionCode() {
      return actionCode;
   }

   private byte actionCode = 0;
}
