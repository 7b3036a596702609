package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * XObjectColumn keeps the values of a column as objects. Its length in a
 * buffer is only known while writing, so it is swapped as a dynamic sized
 * column: the values are written with Java serialization and may go on in
 * the next buffer.
 */
public final class XObjectColumn implements XTableColumn, XSerializable {
   /**
    * Get the default creator of XObjectColumn.
    */
   public static XTableColumnCreator getCreator() {
      return new XTableColumnCreator() {
         public XTableColumn createColumn(char cap, char size) {
            return new XObjectColumn(cap, size);
         }
      };
   }

   /**
    * Constructor.
    * @param cap initial number of rows allocated.
    * @param size max number of rows.
    */
   public XObjectColumn(char cap, char size) {
      this.size = size;
      this.arr = new Object[Math.max(1, (int) cap)];
   }

   /**
    * Get the creator of columns of this kind.
    */
   public XTableColumnCreator getCreator0() {
      return getCreator();
   }

   /**
    * Get the type of this column.
    */
   public String getType() {
      return "object";
   }

   /**
    * Get if this is primitive column.
    */
   public boolean isPrimitive() {
      return false;
   }

   /**
    * Get number of rows in this column.
    */
   public int available() {
      return pos;
   }

   /**
    * Get the largest number of rows supported by this column.
    */
   public int capacity() {
      return size;
   }

   /**
    * Add an object to the end of the column.
    * @return always null.
    */
   public XTableColumn addObject(Object obj) {
      if(pos == arr.length) {
         Object[] old = arr;
         arr = new Object[Math.min((int) (arr.length * 1.5) + 1, size)];
         System.arraycopy(old, 0, arr, 0, old.length);
      }

      if(obj != null && !(obj instanceof Serializable)) {
         serializable = false;
      }

      arr[pos++] = obj;
      return null;
   }

   /**
    * Get the value as an object at row.
    */
   public Object getObject(int row) {
      return arr[row];
   }

   /**
    * Check if a value at specified row is null.
    */
   public boolean isNull(int row) {
      return arr[row] == null;
   }

   /**
    * Get the value as a double at row, 0 if it is not a number.
    */
   public double getDouble(int row) {
      return arr[row] instanceof Number ? ((Number) arr[row]).doubleValue() : 0;
   }

   /**
    * Get the value as a float at row.
    */
   public float getFloat(int row) {
      return (float) getDouble(row);
   }

   /**
    * Get the value as a long at row.
    */
   public long getLong(int row) {
      return arr[row] instanceof Number ? ((Number) arr[row]).longValue() : 0;
   }

   /**
    * Get the value as an int at row.
    */
   public int getInt(int row) {
      return (int) getLong(row);
   }

   /**
    * Get the value as a short at row.
    */
   public short getShort(int row) {
      return (short) getLong(row);
   }

   /**
    * Get the value as a byte at row.
    */
   public byte getByte(int row) {
      return (byte) getLong(row);
   }

   /**
    * Get the value as a boolean at row.
    */
   public boolean getBoolean(int row) {
      return Boolean.TRUE.equals(arr[row]);
   }

   /**
    * The length is only known while writing: -1.
    */
   public long length() {
      return -1;
   }

   /**
    * Check if the column is in memory.
    */
   public boolean isValid() {
      return arr != null;
   }

   /**
    * Check if all values can be written with Java serialization.
    */
   public boolean isSerializable() {
      return serializable;
   }

   /**
    * Read the values back from a buffer: the number of values, then each
    * value as its length and its serialized bytes (-1 for null). A length of
    * -2 ends a buffer before the last value; a count of -3 says the values
    * were kept in memory.
    * @return -1 when all values are read, else the number read so far.
    */
   public int validate(ByteBuffer buf) {
      if(!loading) {
         total = buf.getInt();

         if(total == -3) {
            return -1;
         }

         arr = new Object[Math.max(1, total)];
         pos = 0;
         loading = true;
      }

      try {
         while(pos < total) {
            int len = buf.getInt();

            if(len == -2) {
               return pos;
            }

            Object obj = null;

            if(len >= 0) {
               byte[] data = new byte[len];
               buf.get(data);
               ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
               obj = in.readObject();
            }

            arr[pos++] = obj;
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      loading = false;
      return -1;
   }

   /**
    * Write the values to a buffer, if not null, and drop them from memory.
    * Values that can not be serialized, or that don't fit in a buffer of
    * this size, are kept in memory.
    * @return -1 when all values are written, else the number written so far;
    * the rest goes in the next buffer.
    */
   public int invalidate(ByteBuffer buf) {
      if(kept) {
         if(buf != null) {
            buf.putInt(-3);
         }

         return -1;
      }

      if(buf != null) {
         if(written < 0) {
            data = serialize(buf.capacity() - 16);

            if(data == null) {
               kept = true;
               buf.putInt(-3);
               return -1;
            }

            buf.putInt(pos);
            written = 0;
         }

         for(; written < pos; written++) {
            int len = data[written] == null ? 0 : data[written].length;

            // keep room for the end-of-buffer mark and the count of the next column
            if(buf.remaining() < 12 + len) {
               buf.putInt(-2);
               return written;
            }

            buf.putInt(data[written] == null ? -1 : len);

            if(data[written] != null) {
               buf.put(data[written]);
            }
         }
      }

      arr = null;
      data = null;
      pos = 0;
      written = -1;
      return -1;
   }

   /**
    * Serialize the values, or return null if one fails or is longer than
    * the largest length.
    */
   private byte[][] serialize(int max) {
      byte[][] data = new byte[pos][];

      try {
         for(int i = 0; i < pos; i++) {
            if(arr[i] != null) {
               ByteArrayOutputStream bout = new ByteArrayOutputStream();
               ObjectOutputStream out = new ObjectOutputStream(bout);
               out.writeObject(arr[i]);
               out.close();
               data[i] = bout.toByteArray();

               if(data[i].length > max) {
                  return null;
               }
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }

      return data;
   }

   /**
    * Complete adding values to this column.
    */
   public void complete() {
   }

   /**
    * Dispose, free up memory.
    */
   public void dispose() {
      arr = null;
   }

   private Object[] arr;
   private char size;
   private int pos;
   private int total; // number of values being read back
   private int written = -1; // values written, -1 before the count
   private byte[][] data; // the serialized values being written
   private boolean loading; // reading the values back
   private boolean kept; // values too large for a swap file stay in memory
   private boolean serializable = true;
}
