/*
 * Collects table rows into fixed-width binary records in a temporary file, builds an in-memory
 * index for each leading indexed column, and then writes one view data file. A Descriptor holds
 * the parallel column lists, type codes and row width, and initialize uses it to set up the temp
 * file, a one-megabyte block buffer and the indexes. Each addAll call appends rows block by block,
 * feeds indexed values to the indexes and interns string values into stringTable. write must come
 * after all addAll calls: it writes the header with zeroed offset slots, the column descriptors,
 * indexes, strings and copied row blocks, then goes back and fills in the offsets. write also
 * discards the string table and closes the temp file, so the builder cannot be used afterwards,
 * and registered listeners receive progress events along the way.
 */
package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.report.composition.emv.store.BooleanStrategy;
import fendato.report.composition.emv.store.DateStrategy;
import fendato.report.composition.emv.store.DateTimeStrategy;
import fendato.report.composition.emv.store.DoubleStrategy;
import fendato.report.composition.emv.store.FloatStrategy;
import fendato.report.composition.emv.store.IntegerStrategy;
import fendato.report.composition.emv.store.LongStrategy;
import fendato.report.composition.emv.store.StringStrategy;
import fendato.report.composition.emv.store.TimeStrategy;
import fendato.report.internal.Util;
import fendato.uql.XTable;
import fendato.uql.util.XUtil;
import fendato.util.PatriciaTrie;
import fendato.util.RedBlackTree;
import fendato.util.Tool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds an embedded materialized view data file from table rows.
 */
public class EMVBuilder {
    /* ========================================================================
     * Properties
     * ======================================================================== */
    /** Fired as blocks of rows are copied to the output file. */
    public static final String PROP_SAVED_ROW_COUNT = "savedRowCount";
    
    /** Fired as each index is saved. */
    public static final String PROP_SAVED_IDX_COUNT = "savedIndexCount";

    /* ========================================================================
     * Descriptor
     * ======================================================================== */
    /**
     * Describes the columns, types and indexes of a view.
     */
    public static class Descriptor {
        public Descriptor(final String dataSource) {
            super();
            this.dataSource = dataSource;
        }

    
        /** Adds a column; indexed columns must be added first. */
        public void addColumn(final String name, final String id, final String format, final boolean index) {
            // The name, identifier and type lists grow together, so position i in each list
            // describes column i.
            columnNames.add(name);
            identifiers.add(id);

            // The type code is the format's position in PhysicalEMV.COLUMN_TYPE_NAMES, and it is
            // the same code that initialize, write and addValue switch on; an unknown format
            // throws before the count and width change, but after the name and identifier were
            // already appended.
            int columnType = -1;
            for(int i = 0; i < PhysicalEMV.COLUMN_TYPE_NAMES.length; i++) {
                if (PhysicalEMV.COLUMN_TYPE_NAMES[i].equals(format)) {
                    columnType = i;
                    break;
                }
            }

            if(columnType < 0) {
                throw new IllegalArgumentException("Unrecognized column type: " + format);
            }

            columnTypes.add(new Integer(columnType));
            columnCount++;
            // The row width is the sum of the fixed sizes of the column types, so every row is a
            // record of the same length and row k starts at k * rowLength.
            rowLength += PhysicalEMV.COLUMN_TYPE_SIZES[columnType];

            // Only a count is kept, and the builder treats columns 0 to indexCount-1 as the
            // indexed ones, so a flagged column that follows an unflagged one would index the
            // wrong column.
            if(index) {
                indexCount++;
            }
        }

        public String toString() {
            return "EMVDescriptor[" +
                   "colCount-" + columnCount + ";" +
                   "cols-" + columnNames + ";" +
                   "ids-" + identifiers + "]";
        }

        /**
         * Column display names, parallel to identifiers and columnTypes.
         */
        private ArrayList columnNames = new ArrayList();
        private ArrayList identifiers = new ArrayList();
        /**
         * Boxed type codes from COLUMN_TYPE_NAMES, one per column.
         */
        private ArrayList columnTypes = new ArrayList();
        private int columnCount = 0;
        private int indexCount = 0;
        /**
         * Bytes per row record, the sum of the type sizes.
         */
        private int rowLength = 0;
        private String dataSource;
    }

    /* ========================================================================
     * Construction
     * ======================================================================== */
    /** Creates a builder for the columns of a table; the first indexedCols columns are indexed. */
    public EMVBuilder(final String dataSource, final int indexedCols, final XTable table)
                         throws IOException 
    {
        // Each column's type is mapped by Tool.getDataType to a format name that addColumn must
        // find in COLUMN_TYPE_NAMES, or the constructor throws IllegalArgumentException.
        final Descriptor d = new Descriptor(dataSource);
        for(int i = 0; i < table.getColCount(); i++) {
            final String colType = Tool.getDataType(table.getColType(i));

            // The header text is the column name, and the i < indexedCols flag marks exactly the
            // first indexedCols columns as indexed.
            d.addColumn(XUtil.getHeader(table, i).toString(), 
                        table.getColumnIdentifier(i), colType, i < indexedCols);
        }

        initialize(d);
    }

    /** Creates a builder for the described columns. */
    public EMVBuilder(final Descriptor d) throws IOException {
        initialize(d);
    }

    
    /** Sets up the temporary row file and one index per indexed column. */
    private void initialize(final Descriptor d) throws IOException {
        this.desc = d;
        
        // Rows go to this temporary file as they are added and are copied into the real output
        // only in write.
        tmpFile = File.createTempFile("mview", ".dat");
        rowFile = new RandomAccessFile(tmpFile, "rw");
        rowChannel = rowFile.getChannel();
        // blockSize is the number of rows per buffer, for example 1048576 / 20 = 52428 rows for a
        // 20-byte row, giving a 1048560-byte buffer; with no columns rowLength is zero and this
        // division throws ArithmeticException.
        blockSize = (1024 * 1024) / d.rowLength; // write in blocks of one MB
        rowBuffer = ByteBuffer.allocate(blockSize * d.rowLength);
        rowBuffer.order(ByteOrder.BIG_ENDIAN);

        indexes = new EMVIndex[d.indexCount];

        propSupport = new PropertyChangeSupport(this);

        // String columns get a PatriciaTrie and the other supported types get a RedBlackTree, each
        // paired with a strategy for that value type.
        for(int i = 0; i < d.indexCount; i++) {
            int colType = ((Integer) d.columnTypes.get(i)).intValue();

            if(colType == 0) { // string
                PatriciaTrie index = new PatriciaTrie();
                StringStrategy strategy = new StringStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 10) { // date time
                RedBlackTree index = new RedBlackTree();
                DateTimeStrategy strategy = new DateTimeStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 11) { // date
                RedBlackTree index = new RedBlackTree();
                DateStrategy strategy = new DateStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 12) { // time
                RedBlackTree index = new RedBlackTree();
                TimeStrategy strategy = new TimeStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 8) { // integer
                RedBlackTree index = new RedBlackTree();
                IntegerStrategy strategy = new IntegerStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 9) { // long
                RedBlackTree index = new RedBlackTree();
                LongStrategy strategy = new LongStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 2) { // float
                RedBlackTree index = new RedBlackTree();
                FloatStrategy strategy = new FloatStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 3) { // double
                RedBlackTree index = new RedBlackTree();
                DoubleStrategy strategy = new DoubleStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else if(colType == 1) { // boolean
                RedBlackTree index = new RedBlackTree();
                BooleanStrategy strategy = new BooleanStrategy();
                indexes[i] = new EMVIndex(index, strategy);
            }
            else {
                throw new IllegalArgumentException("Index for column type not implemented: " +
                                                   colType);
            }
        }
    }

    /* ========================================================================
     * Persistence
     * ======================================================================== */
    /** Writes the header, indexes, string table and rows to the file. */
    public void write(final File dest) throws IOException {
        // The file layout is: version byte, data source, four counts, offset slots, column
        // descriptors, indexes, string table, row records.
        final RandomAccessFile raf = new RandomAccessFile(dest, "rw");
        final FileChannel fc = raf.getChannel();
        try {

        ByteBuffer bb;

        // file format version
        bb = ByteBuffer.allocate(1);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 1);
        bb.flip();
        fc.write(bb);
        bb = null;

        // A null data source is written as length -1 by writeString.
        writeString(desc.dataSource, fc);
        
        // write counts
        bb = ByteBuffer.allocate(16);
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putInt(desc.columnCount);
        bb.putInt(desc.indexCount);
        bb.putInt(stringTable.size());
        bb.putInt(rowCount);

        bb.flip();
        fc.write(bb);
        bb = null;

        // placeholder for index offsets (and string, and row data)
        final long startPosition = fc.position();
        bb = ByteBuffer.allocate(8 * desc.indexCount);
        bb.order(ByteOrder.BIG_ENDIAN);

        for(int i = 0; i < desc.indexCount; i++) {
            bb.putLong(0);
        }

        bb.flip();
        fc.write(bb);
        bb = null;

        // placeholders for string & record data offsets
        bb = ByteBuffer.allocate(16);
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putLong(0);
        bb.putLong(0);

        bb.flip();
        fc.write(bb);
        bb = null;    

        // write column descriptors
        for(int i = 0; i < desc.columnCount; i++) {
            writeColumnDescriptor(i, fc);
        }

        // write index entries
        // collect offsets for correction later
        final long[] idxOffsets = new long[desc.indexCount];
        
        // For float, double, short, integer and long indexes, more than 1000 entries aborts with a
        // RuntimeException after the header has already been written to dest.
        for(int i = 0; i < desc.indexCount; i++) {
            int typeNum = ((Integer) desc.columnTypes.get(i)).intValue();
            // float, double, short, integer and long
            if (typeNum == 2 ||
                typeNum == 3 ||
                typeNum == 7 ||
                typeNum == 8 ||
                typeNum == 9)
            {
                if (indexes[i].size() > 1000) {
                    throw new RuntimeException(
                        "Dimension has more than 1000 values, reduce the dimension size: " +
                        desc.columnNames.get(i));
                }
            }

            // The recorded offset points at the type byte that comes just before each index's
            // saved data.
            idxOffsets[i] = fc.position();
            final ByteBuffer idxBuf = ByteBuffer.allocate(1);
            idxBuf.put(((Integer)desc.columnTypes.get(i)).byteValue());
            idxBuf.flip();
            fc.write(idxBuf); // write the column type for the index
            indexes[i].save(fc);
            // One event per index, for example from 0 to 1 for the first one.
            propSupport.firePropertyChange(PROP_SAVED_IDX_COUNT, i, i + 1);
        }    

        // write string table
        final long strOffset = fc.position();
        // stringTable assigns positions in first-seen order, so inverting it into an array puts
        // each string at the position that row records refer to.
        final String[] reversed = new String[stringTable.size()];

        final Iterator iter = stringTable.keySet().iterator();
        while(iter.hasNext()) {
            final String next = (String) iter.next();
            final int pos = ((Integer) stringTable.get(next)).intValue();
            // Entries are removed while copying, and the table is dropped afterwards, which
            // releases the map before the row copy.
            iter.remove();

            reversed[pos] = next;
        }
        stringTable = null;

        for(int i = 0; i < reversed.length; i++) {
            // A null value that was added is interned like any other string and written here with
            // length -1.
            writeString(reversed[i], fc);
        }    

        // write each row
        final long rowOffset = fc.position();
        
        // close out the current block of rows
        if(rowBuffer.position() > 0) {
            rowBuffer.flip();
            rowChannel.write(rowBuffer);

            // Resetting position and limit to the full block size lets the buffer be reused for
            // reading blocks back.
            rowBuffer.position(0);
            rowBuffer.limit(blockSize * desc.rowLength);
        }

        // then copy all of the blocks into the real file
        rowChannel.position(0);

        // Each pass reads up to one block from the temp file and appends it to dest, firing a
        // progress event for that block's row range.
        for(int i = 0; i < rowCount; i += blockSize) {
            rowBuffer.position(0);
            rowChannel.read(rowBuffer);
            rowBuffer.flip();
            fc.write(rowBuffer);

            propSupport.firePropertyChange(PROP_SAVED_ROW_COUNT, i, i + blockSize);
        }

        // When the row count is not a multiple of blockSize, a final event ends at exactly
        // rowCount, for example rows 104856 to 130000 when blockSize is 52428.
        if(rowCount % blockSize > 0) {
            rowBuffer.position(0);
            rowChannel.read(rowBuffer);
            rowBuffer.flip();
            fc.write(rowBuffer);

            propSupport.firePropertyChange(PROP_SAVED_ROW_COUNT, rowCount - (rowCount % blockSize), rowCount);
        }

        rowChannel.close();
        rowFile.close();

        // correct index, string and record offsets
        fc.position(startPosition);

        bb = ByteBuffer.allocate((desc.indexCount * 8) + 16);
        bb.order(ByteOrder.BIG_ENDIAN);

        for(int i = 0; i < desc.indexCount; i++) {
            bb.putLong(idxOffsets[i]);
        }
        
        bb.putLong(strOffset);
        bb.putLong(rowOffset);

        bb.flip();
        fc.write(bb);
        bb = null;
        fc.close();
        raf.close();
        
        tmpFile.delete();
        }
        finally {
            // On failure this block still closes both files and deletes the temp file; close on an
            // already closed RandomAccessFile or channel does nothing, so repeating it after the
            // success path has no effect.
            fc.close();
            raf.close();
            rowChannel.close();
            rowFile.close();
            tmpFile.delete();
        }
    }
    
    /** Writes the name, identifier and type of a column. */
    private void writeColumnDescriptor(final int column, final FileChannel fc) throws IOException {
        // write column name
        final String colName = (String) desc.columnNames.get(column);
        // A column record is name, identifier and then a one-byte type code, and it must be read
        // back in that order.
        writeString(colName, fc);

        // write column identifier
        final String colId = (String) desc.identifiers.get(column);
        writeString(colId, fc);

        // write column type
        final ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put(((Integer) desc.columnTypes.get(column)).byteValue());
        bb.flip();
        fc.write(bb);
    }

    /** Writes a length-prefixed string; null is written as length -1. */
    private void writeString(final String s, final FileChannel fc) throws IOException {
        // The length prefix counts chars, not bytes, and each char takes two bytes, so "abc"
        // becomes 4 + 6 = 10 bytes.
        final ByteBuffer bb = ByteBuffer.allocate(4 + ((s == null) ? 0 : s.length() * 2));
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putInt((s == null) ? -1 : s.length());
        if(s != null) {
            // asCharBuffer writes big-endian UTF-16 starting after the length int but does not
            // move bb's own position.
            bb.asCharBuffer().put(s);
        }
        // Without this jump, flip would limit the buffer to the 4-byte length and the characters
        // would never be written.
        bb.position(bb.capacity()); // advance to end (pretend put() did it)

        bb.flip();
        fc.write(bb);
    }
    
    /* ========================================================================
     * Row addition
     * ======================================================================== */
    public void addAll(final XTable t) throws IOException {
        // With mv_debug debugging on, the incoming table is printed to standard error before any
        // rows are stored.
        if(ReportLog.isDebugging("mv_debug")) {
            System.err.println("write down table________________________\n");
            Util.printTable(new fendato.report.internal.table.XTableLens(t), 10);
        }

        // Data starts after the header rows, while rowCount carries over from earlier calls, so
        // repeated addAll calls append rows with ever-increasing numbers.
        int row = t.getHeaderRowCount();

        while(t.moreRows(row)) {
            // The full buffer is flushed just before the row that would overflow it, for example
            // at rowCount 52428 when blockSize is 52428; the rowCount > 0 test skips the empty
            // buffer before the first row.
            if((rowCount % blockSize == 0) && (rowCount > 0)) {
                rowBuffer.flip();
                rowChannel.write(rowBuffer);
                rowBuffer.position(0);
            }

            for(int i = 0; i < desc.columnCount; i++) {
                final Object value = t.getObject(row, i);
                if(i < desc.indexCount) {
                    // Each indexed column's value is recorded with the row's global number, which
                    // is also its record number in the row data.
                    indexes[i].addRow(value, rowCount);
                }
                
                addValue(value, ((Integer) desc.columnTypes.get(i)).intValue());
            }

            rowCount++;
            row++;
        }

        // Indexes are completed at the end of every addAll call, not only once after the final
        // call.
        for(int i = 0; i < desc.indexCount; i++) {
            indexes[i].complete();
        }
    }

    /** Appends a value of the given column type to the row buffer. */
    private void addValue(final Object value, final int type) throws IOException {
        // Each case must put exactly the byte size that rowLength counted for its type, or every
        // later record would be out of alignment; a value of the wrong class throws
        // ClassCastException.
        switch(type) {
            case 1: { // boolean
                final Boolean b = (Boolean) value;
                rowBuffer.put(PhysicalEMV.writeBoolean(b));
                break;
            }

            case 2: { // float
                final Number n = (Number) value;
                rowBuffer.putInt(PhysicalEMV.writeFloat(n));
                break;
            }

            case 3: { // double
                final Number n = (Number) value;
                rowBuffer.putLong(PhysicalEMV.writeDouble(n));
                break;
            }

            case 4: // char
            case 5: { // character
                final Character c = (Character) value;
                rowBuffer.putShort(PhysicalEMV.writeChar(c));
                break;
            }

            case 6: { // byte
                final Number n = (Number) value;
                rowBuffer.put(PhysicalEMV.writeByte(n));
                break;
            }

            case 7: { // short
                final Number n = (Number) value;
                rowBuffer.putShort(PhysicalEMV.writeShort(n));
                break;
            }

            case 8: { // integer
                final Number n = (Number) value;
                rowBuffer.putInt(PhysicalEMV.writeInteger(n));
                break;
            }

            case 9: { // long
                final Number n = (Number) value;
                rowBuffer.putLong(PhysicalEMV.writeLong(n));
                break;
            }

            case 10: { // date time
                rowBuffer.putLong(PhysicalEMV.writeDateTime((Date) value));
                break;
            }

            case 11: { // date
                rowBuffer.putInt(PhysicalEMV.writeDate((Date) value));
                break;
            }

            case 12: { // time
                rowBuffer.putInt(PhysicalEMV.writeTime((Date) value));
                break;
            }

            case 0: { // string, stored as a position in the string table
                final String s = (String) value;
                // Strings are interned: "a", "b", "a" store positions 0, 1, 0, and the text is
                // written once in write's string table.
                Integer pos = (Integer) stringTable.get(s);
                if(pos == null) {
                    pos = new Integer(stringTable.size());
                    stringTable.put(s, pos);
                }
        
                rowBuffer.putInt(pos.intValue());
                break;
            }

            // Reaching this requires a type code outside 0 to 12, which addColumn's lookup would
            // normally have rejected.
            default: {
                throw new IllegalArgumentException("Invalid data type: " + type);
            }
        }        
    }

    /* ========================================================================
     * Properties
     * ======================================================================== */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Listeners receive PROP_SAVED_ROW_COUNT and PROP_SAVED_IDX_COUNT events during write.
        propSupport.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        propSupport.removePropertyChangeListener(listener);
    }
    public void addPropertyChangeListener(final String name, final PropertyChangeListener listener) {
        propSupport.addPropertyChangeListener(name, listener);
    }
    public void removePropertyChangeListener(final String name, final PropertyChangeListener listener) {
        propSupport.removePropertyChangeListener(name, listener);
    }

    /* ========================================================================
     * Variables
     * ======================================================================== */
    private Descriptor desc;
    /**
     * Maps each distinct string value to its boxed table position; write sets it to null.
     */
    private HashMap stringTable = new HashMap();

    private File tmpFile;
    private RandomAccessFile rowFile;
    private FileChannel rowChannel;
    private ByteBuffer rowBuffer;
    private EMVIndex[] indexes;
    /**
     * Rows per one-megabyte buffer, set by initialize.
     */
    private int blockSize = 0;
    
    /**
     * Total rows added across all addAll calls, and the next row's record number.
     */
    private int rowCount = 0;
    private PropertyChangeSupport propSupport;
}
