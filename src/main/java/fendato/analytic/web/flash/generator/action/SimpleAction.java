/*
 * Writes an action as its bare one-byte code with no length or payload, which suits codes below
 * 0x80; SWFFile places code 0x07 this way inside its DoActionTag.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.ActionRecord;
import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.DataOutput;
import java.io.IOException;

public class SimpleAction implements ActionRecord {
   public SimpleAction(byte actionCode) {
      this.actionCode = actionCode;
   }

   public byte getActionCode() {
      return actionCode;
   }

   public void writeTo(DataOutput out) throws IOException {
      FlashOutputStream stream = new FlashOutputStream(out);
      stream.writeUI8(actionCode);
      stream.flush();
   }

   private byte actionCode = 0;
}
