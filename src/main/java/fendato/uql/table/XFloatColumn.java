package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * Float table column.
 */
public final class XFloatColumn implements XTableColumn, XSerializable {
   /**
    * Get a table column creator.
    */
   public static XTableColumnCreator getCreator ()
   {
      return new XTableColumnCreator() {
         public XTableColumn createColumn (char block, char size)
         { return new XFloatColumn(block, size); }
      };
   }

   /**
    * Create a float array column.
    */
   public XFloatColumn(char block, char size) {
      this.size = size;
      this.pos = 0;
      // Starts with block slots and grows up to size; pos counts the values added.
      this.arr = new float[block];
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
      return "float";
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
   private void ensureCapacity() {
      if(pos == arr.length) {
         // Grows by half again, capped at size. For example, with block 40 and size 50, 40 grows
         // to 50, not 60.
         int size0 = Math.max((int)(arr.length * 1.5), arr.length + 1);
         size0 = Math.min(size0, this.size);

         float[] arr0 = arr;

         arr = new float[size0];
         System.arraycopy(arr0, 0, arr, 0, arr0.length);
      }
   }

   /**
    * Add an object to the column.
    * @return always null.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();
      // A null is stored as Float.MIN_VALUE, so a real value equal to it reads back as null. A
      // non-Number value throws ClassCastException.
      arr[pos++] = (obj == null) ? Float.MIN_VALUE : 
                                   ((Number)obj).floatValue();
      return null;
   }

   /**
    * Get the object at row.
    */
   public Object getObject(int row) {
      // Uses the same sentinel test as isNull; the primitive getters return the sentinel
      // unchanged.
      return arr[row] == Float.MIN_VALUE ? null : new Float(arr[row]);
   }

   /**
    * Check if cell is null.
    */
   public boolean isNull(int row) {
      return arr[row] == Float.MIN_VALUE;
   }

   /**
    * Get the double value of the cell.
    */
   public double getDouble(int row) {
      return arr[row];
   }

   /**
    * Get the float value of the cell.
    */
   public float getFloat(int row) {
      return arr[row];
   }

   /**
    * Get the long value of the cell.
    */
   public long getLong(int row) {
      // These are Java narrowing casts: NaN gives 0, long and int saturate, and short and byte
      // wrap through int.
      return (long)arr[row];
   }

   /**
    * Get the int value of the cell.
    */
   public int getInt(int row) {
      return (int)arr[row];
   }

   /**
    * Get the short value of the cell.
    */
   public short getShort(int row) {
      return (short)arr[row];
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
      // NaN and the null sentinel both count as true.
      return arr[row] != 0;
   }

   /**
    * Get the length of the data in the column.
    */
   public long length() {
      // Four bytes per value plus two for the char count. For example, 10 values give 42.
      return 4 * pos + 2;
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
      // Mirrors invalidate: a char count followed by that many floats. The array is sized exactly
      // to the count.
      pos = XTableUtil.readChar(buf);
      arr = new float[pos];

      for(int i = 0; i < pos; i++) {
         arr[i] = XTableUtil.readFloat(buf);
      }

      return -1;
   }

   /**
    * Invalidate this buffer block.
    */
   public int invalidate(ByteBuffer buf) {
      if(buf != null) {
         // The count must be written before the values, in the order validate reads them.
         XTableUtil.writeChar(buf, pos);

         for(int i = 0; i < pos; i++) {
            XTableUtil.writeFloat(buf, arr[i]);
         }
      }
      
      // The values are released even without a buffer, and isValid is false until validate.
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

   private float[] arr = null; // values
   private char size = 0;
   /**
    * Stored as chars, so a column holds at most 65535 values.
    */
   private char pos = 0;       // current insert position
}
