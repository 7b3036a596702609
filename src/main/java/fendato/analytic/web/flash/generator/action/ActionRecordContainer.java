/*
 * Builds action records that enclose child actions. Children are written into a private buffer,
 * and subclasses put their header fields into the payload in writeHeader. writeTo then sends out
 * the record, followed directly by the children's bytes.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.ActionRecord;
import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ActionRecordContainer extends AbstractActionRecord {
   protected ActionRecordContainer(byte actionCode) {
      super(actionCode);
      actionStream = new FlashOutputStream(new DataOutputStream(actionBuffer));
   }

   public void writeChildRecord(ActionRecord action) throws IOException {
      actionStream.writeFlashWritable(action);
   }

   public void writeTo(DataOutput out) throws IOException {
      // Flushing first makes getChildrenLength count every child written so far, and writeHeader
      // must run before super.writeTo so the header lands inside the length-prefixed payload.
      actionStream.flush();
      writeHeader();
      super.writeTo(out);
      out.write(actionBuffer.toByteArray());
   }

   protected abstract void writeHeader() throws IOException;

   protected int getChildrenLength() {
      return actionBuffer.size();
   }

   private ByteArrayOutputStream actionBuffer = new ByteArrayOutputStream();
   private FlashOutputStream actionStream = null;
}
