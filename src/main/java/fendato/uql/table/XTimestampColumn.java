package fendato.uql.table;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This class implements a Timestamp column array where the 
 * column size increases while columns continue to be added up
 * to a predefined maximum size.
 */
public final class XTimestampColumn implements XTableColumn, XSerializable {
    /**
     * Returns a new creator on each call; each creator builds a timestamp column with the given
     * initial and maximum sizes.
     */
    public static XTableColumnCreator getCreator() {
	return new XTableColumnCreator() {
            @Override
	    public XTableColumn createColumn(char initCapacity, char maxCapacity) {
		return new XTimestampColumn(initCapacity, maxCapacity);
	    }
	};
    }

    /**
     * Create a timestamp column array.
     *
     * @param maxCapacity the largest capacity allowed.
     */
    public XTimestampColumn(char initCapacity, char maxCapacity) {
	maxsize = maxCapacity;
	pos = 0;
	arr = new long[initCapacity];
    }

    @Override
    public XTableColumnCreator getCreator0() {
	return getCreator();
    }

    @Override
    public String getType() {
	return "timeInstant";
    }

    @Override
    public boolean isPrimitive() {
	return true;
    }

    /**
     * Get the amount of data.
     *
     * @return the amount of actual data currently in the array.
     */
    @Override
    public int available() {
	return pos;
    }

    /**
     * Get the maximum number of data allowed.
     *
     * @return the maximum number of data allowed in the array.
     */
    @Override
    public int capacity() {
	return maxsize;
    }

    private void ensureCapacity() {
	if (pos == arr.length) { // expand
	    // Grows by half (at least one slot), capped at maxsize. For example, 40 slots become 60.
	    // Once the array length equals maxsize it stays the same, so callers must not add past
	    // capacity().
	    int newsize = Math.min(Math.max((int) (arr.length * encap), arr.length + 1), maxsize);
	    long[] tmp = arr;
	    arr = new long[newsize];
	    System.arraycopy(tmp, 0, arr, 0, tmp.length);
	}
    }

    /**
     * Add a date data.
     *
     * @param value the date value.
     *
     * @return if new column is created after this column, return it,
     * otherwise, return null.
     */
    @Override
    public XTableColumn addObject(Object value) {
	ensureCapacity();
	// Null is stored as NONE (-1). A timestamp of exactly -1 milliseconds is indistinguishable
	// from null.
	arr[pos++] = (value == null) ? NONE : ((Date) value).getTime();
	return null;
    }

    /**
     * Get the date at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the date at the specified row.
     */
    @Override
    public Object getObject(int row) {
	// A new Timestamp is created on every call from the stored milliseconds. Nanosecond precision
	// beyond milliseconds is not kept.
	return arr[row] == NONE ? null : new Timestamp(arr[row]);
    }

    @Override
    public boolean isNull(int row) {
	return arr[row] == NONE;
    }

    /**
     * Get the double value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the double value at the specified row.
     */
    @Override
    public double getDouble(int row) {
	// Returns raw milliseconds, including -1 for null rows. Callers should test isNull first.
	return arr[row];
    }

    /**
     * Get the float value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the float value at the specified row.
     */
    @Override
    public float getFloat(int row) {
	return arr[row];
    }

    /**
     * Get the long value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the long value at the specified row.
     */
    @Override
    public long getLong(int row) {
	return arr[row];
    }

    /**
     * Get the int value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the int value at the specified row.
     */
    @Override
    public int getInt(int row) {
	// The casts to int, short and byte keep only the low bits of the milliseconds.
	return (int) arr[row];
    }

    /**
     * Get the short value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the short value at the specified row.
     */
    @Override
    public short getShort(int row) {
	return (short) arr[row];
    }

    /**
     * Get the byte value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the byte value at the specified row.
     */
    @Override
    public byte getByte(int row) {
	return (byte) arr[row];
    }

    /**
     * Get the boolean value at by row.
     *
     * @param row the row number to get data from.
     *
     * @return the boolean value at the specified row.
     */
    @Override
    public boolean getBoolean(int row) {
	return arr[row] != 0;
    }

    /**
     * Get the number of bytes required for serialization.
     *
     * @return the number of bytes required for serialization.
     */
    public long length() {
	// A char row count (2 bytes) plus 8 bytes per row. For example, 5 rows take 42 bytes.
	return 8 * pos + 2;
    }

    /**
     * Check if the column is valid.
     *
     * @return true if it is valid, false otherwise.
     */
    @Override
    public boolean isValid() {
	return arr != null;
    }

    /**
     * Check if there is any data need to be serialized.
     *
     * @return true if serializable, false otherwise.
     */
    @Override
    public boolean isSerializable() {
	return true;
    }

    /**
     * Read the data to validate the object column. After this method
     * is called, it means the data is actively used and must be kept
     * in memory.
     *
     * @param ob the byte buffer data is backed up to.
     * 
     * @return index of data read from byte buffer.
     */
    @Override
    public int validate(ByteBuffer ob) {
	// Must mirror invalidate: first the char count, then the longs in row order.
	pos = XTableUtil.readChar(ob);
	arr = new long[pos];

	for(int i = 0; i < pos; i++) {
	    arr[i] = XTableUtil.readLong(ob);
	}
	
	return -1;
    }

    /** 
     * Write the data to invalidate the object column. After this method
     * is called, it means the data is not actively used and may be backed
     * up to the temp file.
     * 
     * @param ob the byte buffer to backup data to.
     *
     * @return index of data written to byte buffer.
     */
    @Override
    public int invalidate(ByteBuffer ob) {
	// Passing null discards the data; the column is emptied either way.
	if(ob != null) {
	    XTableUtil.writeChar(ob, pos);

	    for(int i = 0; i < pos; i++) {
		XTableUtil.writeLong(ob, arr[i]);
	    }
	}

	arr = null;
	pos = 0;
	return -1;
    }

    /**
     * This method gets called when the value changes from invalid to
     * valid.
     */
    @Override
    public void complete() {
    }

    /**
     * Release this column's resources.
     */
    @Override
    public void dispose() {
	arr = null;
    }

    private long[] arr;
    private char maxsize;
    private char pos;

    private static final float encap = 1.5f; // encapsulate size
    /**
     * Sentinel for null rows, compared in getObject and isNull.
     */
    private final static long NONE = -1;
}
