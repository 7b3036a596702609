package fendato.uql.table;

import fendato.report.ReportLog;

import java.nio.ByteBuffer;

/**
 * XStringColumn is the String column implementation of xtable.
 */
public final class XStringColumn implements XTableColumn, XSerializable {
   /**
    * Get the default creator of XStringColumn.
    */
   public static XTableColumnCreator getCreator() {
      // Each call makes a new creator. The columns it creates hold it, so turning its cache off
      // affects only the columns that creator makes later.
      return new XTableColumnCreator() {
         public XTableColumn createColumn(char cap, char size) {
            return new XStringColumn(this, cap, size);
         }
      };
   }

   /**
    * Constructor.
    * @param cap initial number of rows allocated.
    * @param size max number of rows.
    */
   public XStringColumn(char cap, char size) {
      this(null, cap, size);
   }

   /**
    * Constructor.
    */
   public XStringColumn(XTableColumnCreator creator, char cap, char size) {
      this.creator = creator;
      // size and pos are chars, so a column holds at most 65535 rows.
      this.size = size;
      this.pos = 0;
      this.arr = new String[cap];
      // A cache is made unless the creator says caching is off; with no creator a cache is always
      // made.
      this.cache = creator != null && !creator.isCache() ? null :
		new XObjectCache();
   }

   public XTableColumnCreator getCreator0() {
      return getCreator();
   }

   /**
    * Get the type of this column.
    */
   public String getType() {
      return "string";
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
    * Make sure arr has enough capacity.
    */
   private void ensureCapacity() {
      if(pos == arr.length) {
	 // Grows by half, at least by one slot, capped at the column's maximum row count; e.g.
	 // length 100 with a maximum of 1000 gives 150.
	 int nsize = Math.min(Math.max((int) (arr.length * 1.5), arr.length + 1), size);
	 String[] old = arr;
	 arr = new String[nsize];
	 System.arraycopy(old, 0, arr, 0, old.length);
      }
   }

   /**
    * Add an object to the end of the column.
    * @param obj the value to be added to the column.
    * @return null if success or the column that should be
    * added the object.
    */
   public XTableColumn addObject(Object obj) {
      ensureCapacity();

      if(cache != null && obj != null) {
	 // The stored value is whatever the cache returns for obj, not obj itself.
	 Object nobj = cache.get(obj);

	 obj = nobj;

	 // The hit ratio is checked only when the low eight bits of the cache size are all ones, i.e.
	 // at 255, 511 and so on, so most adds skip the check.
	 if((cache.size & 0xff) == 0xff) {
	    double percent = cache.getRatio();

	    // Below 60% the cache is dropped for this column, and the creator stops making caches for
	    // the columns it creates later.
	    if(percent < 0.6) {
               ReportLog.debug("Dispose cache in " + this, "swap_data");
	       cache.clear();
	       cache = null;

	       // don't try to create cache
	       if(creator != null) {
		  creator.setCache(false);
	       }
	    }
	 }
      }

      arr[pos++] = (String) obj;
      len += XTableUtil.length(arr[pos - 1]);
      // This column never reports an overflow column.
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
    * @param row 0-based row index.
    */
   public boolean isNull(int row) {
      return arr[row] == null;
   }

   /**
    * Get the value as a double at row.
    */
   public double getDouble(int row) {
      // A string column has no numeric or boolean view; these getters return zero or false for
      // every row.
      return 0;
   }

   /**
    * Get the value as a float at row.
    */
   public float getFloat(int row) {
      return 0f;
   }

   /**
    * Get the value as a long at row.
    */
   public long getLong(int row) {
      return 0;
   }

   /**
    * Get the value as an int at row.
    */
   public int getInt(int row) {
      return 0;
   }

   /**
    * Get the value as a short at row.
    */
   public short getShort(int row) {
      return 0;
   }

   /**
    * Get the value as a byte at row.
    */
   public byte getByte(int row) {
      return 0;
   }

   /**
    * Get the value as a boolean at row.
    */
   public boolean getBoolean(int row) {
      return false;
   }

   /**
    * Get the length of this column in memory.
    */
   public long length() {
      return len + 2;
   }

   /**
    * Check if the column is in memory or temporary file.
    */
   public boolean isValid() {
      return arr != null;
   }

   /**
    * Get if this object is serializable, can do it own serialization.
    */
   public boolean isSerializable() {
      return true;
   }

   /**
    * Validate the column from input buffer.
    * @result the overflow column.
    */
   public int validate(ByteBuffer buf) {
      // Reads the row count that invalidate wrote as a char, then that many strings, passing each
      // through the cache when there is one.
      pos = XTableUtil.readChar(buf);
      arr = new String[pos];

      for(int i = 0; i < pos; i++) {
	 String item = XTableUtil.readString(buf);
	 arr[i] = cache != null && item != null ? (String) cache.get(item) : item;
      }

      return -1;
   }

   /**
    * Invalidate the column to output buffer.
    * @result the overflow column.
    */
   public int invalidate(ByteBuffer buf) {
      // The format is the row count as a char followed by each string in row order. With a null
      // buffer the rows are dropped without being written.
      if(buf != null) {
	 XTableUtil.writeChar(buf, pos);

	 for(int i = 0; i < pos; i++) {
	    XTableUtil.writeString(buf, arr[i]);
	 }
      }

      // After this, isValid is false until validate reloads the rows.
      arr = null;

      if(cache != null) {
	 cache.clear();
      }

      pos = 0;
      return -1;
   }

   /**
    * Complete adding values to this column, check if we need to reduce
    * memory for this column.
    */
   public void complete() {
      // re-check the cache ratio here and remove the cache if ratio is low.
      // it is fast to check.
      if(cache != null) {
	 double percent = cache.getRatio();

	 if(percent < 0.6) {
            ReportLog.debug("Dispose cache in " + this, "swap_data");
	    cache.clear();
	    cache = null;

	    // don't try to create cache
	    if(creator != null) {
	       creator.setCache(false);
	    }
	 }
      }
   }

   /**
    * Dispose, free up memory.
    */
   public void dispose() {
      arr = null;

      if(cache != null) {
	 cache.clear();
	 cache = null;
      }
   }

   private String[] arr;
   private char size;
   private char pos;
   private long len;
   private XObjectCache cache;
   private XTableColumnCreator creator;
}
