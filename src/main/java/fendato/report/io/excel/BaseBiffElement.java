package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A BIFF record whose body is given as bytes.
 */
public class BaseBiffElement extends AbstractBiffElement {
   /**
    * Create a record of a length, whose body is set later.
    */
   public BaseBiffElement(int type, int length) {
      super(type, length);
   }

   /**
    * Create a record holding a body.
    */
   public BaseBiffElement(int type, byte[] content) {
      super(type, content.length);
      this.content = content;
   }

   /**
    * Write the type, the length and the body.
    */
   @Override
   public void write(DataOutput output) throws IOException {
      output.writeShort(getType());
      output.writeShort(getLength());
      output.write(content, 0, getLength());
   }

   /**
    * Get the body of the record.
    */
   public byte[] getContent() {
      return content;
   }

   /**
    * Set the body of the record.
    */
   public void setContent(byte[] content) {
      this.content = content;
   }

   private byte[] content = new byte[0];
}
