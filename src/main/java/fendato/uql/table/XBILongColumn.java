package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * A XBILongColumn is a column object of primitive long type's XTable.
 */
public final class XBILongColumn implements XTableColumn, XSerializable {
   /**
    * Get the creator of this type of column.
    */
   public static XTableColumnCreator getCreator() {
      return new XTableColumnCreator() {
         public XTableColumn createColumn(char row, char capacity) {
            return new XBILongColumn(row, capacity);
         }
      };
   }

   /**
    * Constructor.
    */
   public XBILongColumn(char row, char capacity) {
      // row is the starting array length and capacity caps later growth; both are chars, so a
      // column holds at most 65535 rows.
      this.size = capacity;
      pos = 0;
      arr = new long[row];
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
      return "long";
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
         // Grows by half, capped at size: 100 slots with size 1000 become 150, and 800 slots
         // become 1000.
         int cap = Math.min(Math.max((int) (arr.length * 1.5), arr.length + 1), size);
         long[] t = new long[cap];
         System.arraycopy(arr, 0, t, 0, arr.length);
         arr = t;
      }
   }

   /**
    * Add a value into this column.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();
      // Null is stored as Long.MIN_VALUE, so that value itself reads back as null. A non-Number
      // value throws ClassCastException. Always returns null.
      arr[pos++] = obj == null ? Long.MIN_VALUE : ((Number) obj).longValue();
      return null;
   }

   /**
    * Get the value in the specified row.
    */
   public Object getObject(int row) {
      return arr[row] == Long.MIN_VALUE ? null : new Long(arr[row]);
   }

   /**
    * Test if the value in the specified row is null.
    */
   public boolean isNull(int row) {
      return arr[row] == Long.MIN_VALUE;
   }

   /**
    * Get a double at the specified row.
    * The back-end will convert to double from the type of elements in this column.
    */
   public double getDouble(int row) {
      // The getters do not check for null; on a null row this returns Long.MIN_VALUE as a double,
      // and getBoolean returns true.
      return arr[row];
   }

   /**
    * Get a float at the specified row.
    * The back-end will convert to float from the type of elements in this column.
    */
   public float getFloat(int row) {
      return (float) arr[row];
   }

   /**
    * Get a long at the specified row.
    * The back-end will convert to long from the type of elements in this column.
    */
   public long getLong(int row) {
      return arr[row];
   }

   /**
    * Get a int at the specified row.
    * The back-end will convert to int from the type of elements in this column.
    */
   public int getInt(int row) {
      return (int) arr[row];
   }

   /**
    * Get a short at the specified row.
    * The back-end will convert to short from the type of elements in this column.
    */
   public short getShort(int row) {
      return (short) arr[row];
   }

   /**
    * Get a byte at the specified row.
    * The back-end will convert to byte from the type of elements in this column.
    */
   public byte getByte(int row) {
      return (byte) arr[row];
   }

   /**
    * Get a boolean at the specified row.
    * The back-end will convert to boolean from the type of elements in this column.
    */
   public boolean getBoolean(int row) {
      return arr[row] != 0;
   }

   /////////////////////////////////// XSerializable Methods /////////////////////////

   /**
    * Get the calculated memory usage.
    */
   public long length() {
      // 8 bytes per value plus 2 for the char row count that invalidate writes; 10 rows give 82.
      return 8 * pos + 2;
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
      // Must read in the order invalidate writes: a char count, then that many longs. The array is
      // sized exactly to pos, so the next add grows it.
      pos = XTableUtil.readChar(bb);
      arr = new long[pos];

      for(int i = 0; i < pos; i++) {
	 arr[i] = XTableUtil.readLong(bb);
      }

      return -1;
   }

   /**
    * Write the data to the specified byte buffer, if any, and release it.
    * @param bb the specified byte buffer.
    * @return always -1.
    */
   public int invalidate(ByteBuffer bb) {
      if(bb != null) {
	 XTableUtil.writeChar(bb, pos);

	 for(int i = 0; i < pos; i++) {
	    XTableUtil.writeLong(bb, arr[i]);
	 }
      }

      // Data is dropped even when bb is null, so the column is invalid until validate runs again.
      arr = null;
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
   }

   private long[] arr;
   private char pos;
   private char size;
}
