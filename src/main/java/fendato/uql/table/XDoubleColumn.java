package fendato.uql.table;

import java.nio.ByteBuffer;

/**
 * Double table column.
 */
public final class XDoubleColumn implements XTableColumn, XSerializable {
   /**
    * Get a table column creator.
    */
   public static XTableColumnCreator getCreator ()
   {
      return new XTableColumnCreator() {
         public XTableColumn createColumn (char block, char size)
         { return new XDoubleColumn(block, size); }
      };
   }

   /**
    * Create a double array column.
    */
   public XDoubleColumn (char block, char size) {
      this.size = size;
      this.pos = 0;
      // The array starts with block slots and grows on demand up to size; pos counts the values
      // added so far.
      this.arr = new double[block];
   }

   /**
    * Get column creator.
    */
   public XTableColumnCreator getCreator0 () {
      return getCreator();
   }

   /**
    * Get the class type.
    */
   public String getType() {
      return "double";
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
         // Grows by half again, capped at size. For example, with block 100 and size 120, a full
         // array of 100 grows to 120 rather than 150.
         int size0 = Math.max((int)(arr.length * 1.5), arr.length + 1);
         size0 = Math.min(size0, this.size);

         double[] arr0 = arr;
         arr = new double[size0];
         System.arraycopy(arr0, 0, arr, 0, arr0.length);
      }
   }

   /**
    * Add an object to the column.
    * @return   always null.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();
      // A null is stored as Double.MIN_VALUE, so a real value equal to it reads back as null. A
      // non-null value that is not a Number throws ClassCastException.
      arr[pos++] = (obj == null) ? Double.MIN_VALUE : 
                                   ((Number)obj).doubleValue();
      return null;
   }

   /**
    * Get the object at row.
    */
   public Object getObject(int row) {
      // Uses the same sentinel test as isNull. The primitive getters return the stored sentinel as
      // it is.
      return arr[row] == Double.MIN_VALUE ? null : new Double(arr[row]);
   }

   /**
    * Check if cell is null.
    */
   public boolean isNull(int row) {
      return arr[row] == Double.MIN_VALUE;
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
      return (float)arr[row];
   }

   /**
    * Get the long value of the cell.
    */
   public long getLong(int row) {
      // These are Java narrowing casts. NaN becomes 0, and long and int saturate. Short and byte
      // narrow through int, so they wrap.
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
      // Any nonzero value, including NaN and the null sentinel, is true.
      return arr[row] != 0;
   }

   /**
    * Get the length of the data in the column.
    */
   public long length() {
      // Eight bytes per value plus two for the char count written first. For example, 10 values
      // give 82.
      return 8 * pos + 2;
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
      // Reads the layout that invalidate writes: a char count, then that many values. The array is
      // sized exactly to the count.
      pos = XTableUtil.readChar(buf);
      arr = new double[pos];

      for(int i = 0; i < pos; i++) {
         arr[i] = XTableUtil.readDouble(buf);
      }

      return -1;
   }

   /**
    * Invalidate this buffer block.
    */
   public int invalidate(ByteBuffer buf) {
      if(buf != null) {
         // The count must come before the values, because validate reads them in that order.
         XTableUtil.writeChar(buf, pos);

         for(int i = 0; i < pos; i++) {
            XTableUtil.writeDouble(buf, arr[i]);
         }
      }
      
      // The data is dropped even when buf is null. isValid stays false until validate runs.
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

   private double[] arr = null;  // values
   private char size = 0;
   /**
    * pos and size are chars, so a column holds at most 65535 values.
    */
   private char pos = 0;         // current insert position
}
