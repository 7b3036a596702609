package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * A XBooleanColumn is a column object of primitive boolean type's XTable.
 */
public final class XBooleanColumn implements XTableColumn, XSerializable {
   /**
    * Get the creator of this type of column.
    */
   public static XTableColumnCreator getCreator() {
      return new XTableColumnCreator() {
         public XTableColumn createColumn(char row, char capacity) {
            return new XBooleanColumn(row, capacity);
         }
      };
   }

   /**
    * Constructor.
    */
   public XBooleanColumn(char row, char capacity) {
      // bits holds a null flag for each row and runs parallel to arr; both must always keep the
      // same length.
      this.size = capacity;
      pos = 0;
      arr = new boolean[row];
      bits = new boolean[row];
   }

   /**
    * Get the creator used to create this column.
    */
   public XTableColumnCreator getCreator0() {
      return getCreator();
   }

   /**
    * Get the type of elements in this column.
    */
   public String getType() {
      return "boolean";
   }

   /**
    * Check if this column is primitive.
    * @return true if yes, false otherwise.
    */
   public boolean isPrimitive() {
      return true;
   }

   /**
    * Get the row count.
    */
   public int available() {
      return pos;
   }

   /**
    * Get the capacity of this column.
    */
   public int capacity() {
      return size;
   }

   /**
    * Ensure it has capacity to hold another row.
    */
   private void ensureCapacity() {
      // reach max capacity?
      if(pos == arr.length) {
         // Both arrays grow to the same new length, half again and capped at size, so a row index
         // means the same slot in arr and bits.
         int cap = Math.min(Math.max((int) (arr.length * 1.5), arr.length + 1), size);
         boolean[] t = bits;

         bits = new boolean[cap];
         System.arraycopy(t, 0, bits, 0, t.length);

         t = arr;
         arr = new boolean[cap];
         System.arraycopy(t, 0, arr, 0, t.length);
      }
   }

   /**
    * Add a value into this column.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();
      // The flag is set before pos advances. Null is stored as false in arr, so the numeric
      // getters return 0 and getBoolean false for null rows.
      bits[pos] = obj == null;
      // A non-Boolean value throws ClassCastException. Always returns null.
      arr[pos++] = obj == null ? false : ((Boolean) obj).booleanValue();
      return null;
   }

   /**
    * Get the value in the specified row.
    */
   public Object getObject(int row) {
      return bits[row] ? null : new Boolean(arr[row]);
   }

   /**
    * Test if the value in the specified row is null.
    */
   public boolean isNull(int row) {
      return bits[row];
   }

   /**
    * Get a double at the specified row.
    * The back-end will convert to double from the type of elements in this column.
    */
   public double getDouble(int row) {
      return arr[row] ? 1 : 0;
   }

   /**
    * Get a float at the specified row.
    * The back-end will convert to float from the type of elements in this column.
    */
   public float getFloat(int row) {
      return arr[row] ? 1 : 0;
   }

   /**
    * Get a long at the specified row.
    * The back-end will convert to long from the type of elements in this column.
    */
   public long getLong(int row) {
      return arr[row] ? 1 : 0;
   }

   /**
    * Get a int at the specified row.
    * The back-end will convert to int from the type of elements in this column.
    */
   public int getInt(int row) {
      return arr[row] ? 1 : 0;
   }

   /**
    * Get a short at the specified row.
    * The back-end will convert to short from the type of elements in this column.
    */
   public short getShort(int row) {
      return arr[row] ? (short) 1 : (short) 0;
   }

   /**
    * Get a byte at the specified row.
    * The back-end will convert to byte from the type of elements in this column.
    */
   public byte getByte(int row) {
      return arr[row] ? (byte) 1 : (byte) 0;
   }

   /**
    * Get a boolean at the specified row.
    * The back-end will convert to boolean from the type of elements in this column.
    */
   public boolean getBoolean(int row) {
      return arr[row];
   }

   /////////////////////////////////// XSerializable Methods /////////////////////////

   /**
    * Get the calculated memory usage.
    */
   public long length() {
      // Doubled because invalidate writes two arrays, arr and bits, each with pos entries.
      return 2L * XTableUtil.length(arr, pos);
   }

   /**
    * Check if the data is still valid.
    */
   public boolean isValid() {
      return arr != null;
   }

   /**
    * Check if this column supports serialization.
    */
   public boolean isSerializable() {
      return true;
   }

   /**
    * Read the data from the specified byte buffer.
    * @param bb the specified byte buffer.
    * @return always -1.
    */
   public int validate(ByteBuffer bb) {
      // Reads arr then bits, the order invalidate writes them; the row count comes from the length
      // of arr as read back.
      arr = XTableUtil.readBoolean(bb);
      bits = XTableUtil.readBoolean(bb);
      pos = (char) arr.length;
      return -1;
   }

   /**
    * Write the data to the specified byte buffer, if any, and release it.
    * @param bb the specified byte buffer.
    * @return always -1.
    */
   public int invalidate(ByteBuffer bb) {
      if(bb != null) {
	 XTableUtil.writeBoolean(arr, pos, bb);
	 XTableUtil.writeBoolean(bits, pos, bb);
      }

      // Data is released even when bb is null; the column stays invalid until validate runs again.
      arr = null;
      bits = null;
      pos = 0;
      return -1;
   }

   /**
    * Complete using this column.
    */
   public void complete() {
   }

   /**
    * Dispose this column.
    */
   public void dispose() {
      arr = null;
      bits = null;
   }

   private boolean[] arr;
   private boolean[] bits;
   private char size;
   private char pos;
}
