package fendato.report.io.excel;

/**
 * Base of the BIFF records: a record type and the length of the record's
 * body. The record is written as its type and length (two shorts) and its
 * body.
 */
public abstract class AbstractBiffElement implements BiffElement {
   /**
    * Create a record.
    * @param type the record type.
    * @param length the length of the body in bytes.
    */
   protected AbstractBiffElement(int type, int length) {
      this.type = type;
      this.length = length;
   }

   /**
    * Get the record type.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the record type.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the length of the record body.
    */
   protected int getLength() {
      return length;
   }

   /**
    * Set the length of the record body.
    */
   protected void setLength(int length) {
      this.length = length;
   }

   /**
    * Get the length of the record in the stream: the 4 bytes of its type
    * and length and its body.
    */
   @Override
   public int getBinaryLength() {
      return getLength() + 4;
   }

   /**
    * Get the bytes of a string in the 16 bit characters of BIFF8, low byte
    * first.
    */
   protected static byte[] toUnicodeBytes(String str) {
      byte[] bytes = new byte[str.length() * 2];

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);
         bytes[i * 2] = (byte) (c & 0xFF);
         bytes[i * 2 + 1] = (byte) ((c >> 8) & 0xFF);
      }

      return bytes;
   }

   private int type;
   private int length;
}
