package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * Short table column.
 */
public final class XShortColumn implements XTableColumn, XSerializable {
   /**
    * Get a table column creator.
    */
   public static XTableColumnCreator getCreator ()
   {
      return new XTableColumnCreator() {
         public XTableColumn createColumn (char block, char size)
         { return new XShortColumn(block, size); }
      };
   }

   /**
    * Create a short array column.
    */
   public XShortColumn(char block, char size) {
      this.size = size;
      this.pos = 0;
      // Starts with block slots and grows up to size; pos counts the values added.
      this.arr = new short[block];
   }

   /**
    * Get column creator.
    */
   public XTableColumnCreator getCreator0() {
      return getCreator();
   }

   /**
    * Get the class type.
    */
   public String getType() {
      return "short";
   }

   /**
    * Check if primitive column.
    */
   public boolean isPrimitive() {
      return true;
   }

   /**
    * Get the number of values in the column.
    */
   public int available() {
      return pos;
   }

   /**
    * Get the capacity of the column.
    */
   public int capacity() {
      return size;
   }

   /**
    * Ensure that there's capacity for another element.
    */
   private void ensureCapacity () {
      if(pos == arr.length) {
         // Grows by half again, capped at size. For example, with block 100 and size 130, 100
         // grows to 130, not 150.
         int size0 = (int) (arr.length * 1.5) + 1;
         size0 = Math.min(size0, this.size);

         short[] arr0 = arr;

         arr = new short[size0];
         System.arraycopy(arr0, 0, arr, 0, arr0.length);
      }
   }

   /**
    * Add an object to the column.
    * @return   always null.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();
      // A null is stored as Short.MIN_VALUE, so that value itself reads back as null. A non-Number
      // value throws ClassCastException.
      arr[pos++] = (obj == null) ? Short.MIN_VALUE : 
                                   ((Number)obj).shortValue();
      return null;
   }

   /**
    * Get the object at row.
    */
   public Object getObject(int row) {
      // Uses the same sentinel test as isNull; the primitive getters return the raw sentinel.
      return arr[row] == Short.MIN_VALUE ? null : Short.valueOf(arr[row]);
   }

   /**
    * Check if cell is null.
    */
   public boolean isNull(int row) {
      return arr[row] == Short.MIN_VALUE;
   }
   
   /**
    * Get the double value of the cell.
    */
   public double getDouble(int row) {
      // Widening to double rounds values beyond 2^53 in magnitude; widening to float rounds beyond
      // 2^24.
      return arr[row];
   }

   /**
    * Get the float value of the cell.
    */
   public float getFloat(int row) {
      return arr[row];
   }

   /**
    * Get the value of the cell as a long.
    */
   public long getLong(int row) {
      return arr[row];
   }

   /**
    * Get the int value of the cell.
    */
   public int getInt(int row) {
      // Narrowing keeps only the low bits, so large values wrap.
      return (int)arr[row];
   }

   /**
    * Get the short value of the cell.
    */
   public short getShort(int row) {
      return arr[row];
   }

   /**
    * Get the byte value of the cell.
    */
   public byte getByte(int row) {
      return (byte)arr[row];
   }

   /**
    * Get the boolean value of the cell.
    */
   public boolean getBoolean(int row) {
      // The null sentinel is nonzero, so it reads as true.
      return arr[row] != 0;
   }

   /**
    * Get the length of the data in the column.
    */
   public long length() {
      // Eight bytes per value plus two for the char count. For example, 10 values give 82.
      return 2 * pos + 2;
   }

   /**
    * Check validation.
    */
   public boolean isValid() {
      return arr != null;
   }

   /**
    * Check if the object is serializable.
    */
   public boolean isSerializable() {
      return true;
   }

   /**
    * Validate this buffer block.
    */
   public int validate(ByteBuffer buf) {
      // Reads what invalidate wrote: a char count, then that many longs. The array is sized to the
      // count.
      pos = XTableUtil.readChar(buf);
      arr = new short[pos];

      for(int i = 0; i < pos; i++) {
         arr[i] = (short) XTableUtil.readChar(buf);
      }

      return -1;
   }

   /**
    * Invalidate this buffer block.
    */
   public int invalidate(ByteBuffer buf) {
      if(buf != null) {
         // The count goes first because validate reads it before the values.
         XTableUtil.writeChar(buf, pos);

         for(int i = 0; i < pos; i++) {
            XTableUtil.writeChar(buf, arr[i]);
         }
      }
      
      // Drops the data even when buf is null; isValid is false until validate runs.
      arr = null;
      pos = 0;

      return -1;
   }

   /**
    * Dispose the column data.
    */
   public void dispose() {
      arr = null;
   }

   /**
    * Called when the column is completed(no more add operations).
    */
   public void complete() {
   }

   private short[] arr = null; // values
   private char size = 0;
   /**
    * Stored as chars, so a column holds at most 65535 values.
    */
   private char pos = 0;      // current insert position
}
