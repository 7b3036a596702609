/*
 * Loads the header of a stored view file and decodes its fixed-width rows. init reads, in file
 * order, a version byte, the data source string, four counts, one offset per index, the string
 * table and data offsets, and each column descriptor, then seeks to every index and to the string
 * table. Subclasses supply getRow(int), close and isChanged, and can use getDataOffset,
 * getRowLength and getRow(ByteBuffer) to decode a row. The static write/parse pairs map each
 * column type to a fixed-width primitive, using the type's minimum value (or 3 for booleans) as
 * the null marker. selectGroupBy picks one of three table lenses for a grouped query.
 */
package fendato.report.composition.emv;

import fendato.report.TableLens;
import fendato.report.composition.emv.store.BooleanStrategy;
import fendato.report.composition.emv.store.DateStrategy;
import fendato.report.composition.emv.store.DateTimeStrategy;
import fendato.report.composition.emv.store.DoubleStrategy;
import fendato.report.composition.emv.store.FloatStrategy;
import fendato.report.composition.emv.store.IntegerStrategy;
import fendato.report.composition.emv.store.LongStrategy;
import fendato.report.composition.emv.store.StringStrategy;
import fendato.report.composition.emv.store.TimeStrategy;
import fendato.report.filter.Formula;
import fendato.uql.jdbc.XFilterNode;
import fendato.util.PatriciaTrie;
import fendato.util.RedBlackTree;
import fendato.util.dataspace.FileSystemDataSpace;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public abstract class PhysicalEMV {
   public abstract Object[] getRow(int row) throws IOException;

   public abstract void close() throws IOException;

   public abstract boolean isChanged();

   public String getDataSource() {
      return dataSource;
   }

   public int getColumnCount() {
      return columnCount;
   }

   public String getColumnName(int index) {
      return columnNames[index];
   }

   public String getColumnIdentifier(int index) {
      return identifiers[index];
   }

   /**
    * Identifiers are matched first, case-insensitively and skipping null ones, across all columns;
    * only if none matches are the names compared. The first hit wins, and -1 means neither
    * matched.
    */
   public int findColumn(String name, String identifier) {
      for(int i = 0; i < columnCount; i++) {
         if(identifiers[i] != null && identifiers[i].equalsIgnoreCase(identifier)) {
            return i;
         }
      }

      for(int i = 0; i < columnCount; i++) {
         if(columnNames[i].equalsIgnoreCase(name)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Type codes read from the column descriptors index the parallel COLUMN_TYPE_NAMES,
    * COLUMN_TYPE_CLASSES and COLUMN_TYPE_SIZES arrays, so a code outside 0..12 throws
    * ArrayIndexOutOfBoundsException.
    */
   public String getColumnType(int index) {
      return COLUMN_TYPE_NAMES[columnTypes[index]];
   }

   protected Class getColumnClass(int index) {
      return COLUMN_TYPE_CLASSES[columnTypes[index]];
   }

   public int getIndexCount() {
      return indexes.length;
   }

   public int getRowCount() {
      return rowCount;
   }

   public EMVIndex getIndex(int index) {
      return indexes[index];
   }

   /**
    * Passes a null order, which SelectGroupByTableLens reads as ascending on every group column.
    */
   public TableLens  selectGroupBy(String[] aliases, int[] groups,
      int[] columns, Formula[] formulas) throws IOException
   {
      return selectGroupBy(aliases, groups, columns, formulas, null);
   }

   public TableLens selectGroupBy(String[] aliases, int[] groups,
      int[] columns, Formula[] formulas, boolean[] order) throws IOException
   {
      return selectGroupBy(aliases, groups, columns, formulas, order, null,
         groups.length);
   }

   public TableLens selectGroupBy(String[] aliases, int[] groups, int[]columns,
      Formula[] formulas, boolean[] order, XFilterNode node, int visibleGroups)
      throws IOException
   {
      // With no group columns only the aggregate columns and formulas are handed to
      // AggregateTableLens.
      if(groups.length == 0) {
         return new AggregateTableLens(this, columns, formulas);
      }
      // use SimpleConditionTableLens for simple condition
      else if(SimpleConditionTableLens.isSimpleCondition(node) &&
	  (columns.length != 0 || groups.length >= 3))
      {
         // Lists the visible group columns first, then the aggregate columns; e.g. groups {2,5,7},
         // visibleGroups 2 and columns {3} give {2,5,3}, so hidden group columns are left out.
         int[] groupCols = new int[visibleGroups + columns.length];
	 
	 for(int i = 0; i < groupCols.length; i++) {
	    if(i < visibleGroups) {
	       groupCols[i] = groups[i];
	    }
	    else {
	       groupCols[i] = columns[i - visibleGroups];
	    }
	 }

         return new SimpleConditionTableLens(this, groupCols, node, columns, 
            formulas);
      }
      else {
         // Any other case walks the group column indexes recursively, nesting one index per group
         // level.
         return new SelectGroupByTableLens(
            this, aliases, groups, columns, formulas, order, node, 
	    visibleGroups);
      }
   }

   /**
    * Null is 3, true 1, false 0; parseBoolean reads any byte other than 3 or 1 as false.
    */
   public final static byte writeBoolean(Boolean b) {
      return (b == null) ? (byte) 3 : ((b.booleanValue()) ? (byte) 1 : (byte) 0);
   }

   public final static Boolean parseBoolean(byte b) {
      return (b == 3) ? null : ((b == 1) ? Boolean.TRUE : Boolean.FALSE);
   }

   /**
    * Each numeric writer stores null as its type's MIN_VALUE, so a real MIN_VALUE reads back as
    * null. Float.floatToIntBits(-0.0f) is Integer.MIN_VALUE, so -0.0f is stored as 0.0f.
    */
   public final static int writeFloat(Number f) {
      return (f == null) ? Integer.MIN_VALUE : Float.floatToIntBits(f.floatValue() + 0.0f);
   }

   public final static Float parseFloat(int f) {
      return (f == Integer.MIN_VALUE) ? null : new Float(Float.intBitsToFloat(f));
   }

   /**
    * Double.doubleToLongBits(-0.0) equals Long.MIN_VALUE, so -0.0 is stored as 0.0.
    */
   public final static long writeDouble(Number d) {
      return (d == null) ? Long.MIN_VALUE : Double.doubleToLongBits(d.doubleValue() + 0.0);
   }

   public final static Double parseDouble(long d) {
      return (d == Long.MIN_VALUE) ? null : new Double(Double.longBitsToDouble(d));
   }

   public final static short writeChar(Character c) {
      return (c == null) ? Short.MIN_VALUE : (short) c.charValue();
   }

   public final static Character parseChar(short c) {
      return (c == Short.MIN_VALUE) ? null : new Character((char) c);
   }

   /**
    * shortValue narrows silently, e.g. 70000 is stored as 4464, and -32768 reads back as null.
    */
   public final static short writeShort(Number s) {
      return (s == null) ? Short.MIN_VALUE : s.shortValue();
   }

   public final static Short parseShort(short s) {
      return (s == Short.MIN_VALUE) ? null : new Short(s);
   }

   public final static byte writeByte(Number b) {
      return (b == null) ? Byte.MIN_VALUE : b.byteValue();
   }

   public final static Byte parseByte(byte b) {
      return (b == Byte.MIN_VALUE) ? null : new Byte(b);
   }

   public final static int writeInteger(Number i) {
      return (i == null) ? Integer.MIN_VALUE : i.intValue();
   }

   public final static Integer parseInteger(int i) {
      return (i == Integer.MIN_VALUE) ? null : new Integer(i);
   }

   public final static long writeLong(Number l) {
      return (l == null) ? Long.MIN_VALUE : l.longValue();
   }

   public final static Long parseLong(long l) {
      return (l == Long.MIN_VALUE) ? null : new Long(l);
   }

   /**
    * Stores epoch milliseconds; parseDateTime wraps them in a Timestamp.
    */
   public final static long writeDateTime(Date d) {
      return (d == null) ? Long.MIN_VALUE : d.getTime();
   }

   public final static Date parseDateTime(long d) {
      return (d == Long.MIN_VALUE) ? null : new Timestamp(d);
   }

   /**
    * Stores whole hours since the epoch, dividing milliseconds by 3,600,000 and truncating toward
    * zero: 90,000,000 ms becomes 25 and reads back as 90,000,000 ms, while 90,100,000 ms also
    * becomes 25 and loses its minutes.
    */
   public final static int writeDate(Date d) {
      return (d == null) ? Integer.MIN_VALUE : (int) (d.getTime() / (1000 * 60 * 60)); 
   }

   public final static Date parseDate(int d) {
      // The long factor makes the product long, so hour counts whose milliseconds exceed the int
      // range do not overflow.
      return (d == Integer.MIN_VALUE) ? null : new java.sql.Date(d * (1000 * 60 * 60L));
   }

   /**
    * Keeps the position within the 86,400,000 ms day, in seconds: 90,061,000 ms leaves 3,661,000
    * and is stored as 3661, read back as Time(3,661,000). Times before the epoch give a negative
    * remainder and so a negative value.
    */
   public final static int writeTime(Date t) {
      return (t == null) ? Integer.MIN_VALUE : (int) ((t.getTime() % (1000 * 60 * 60 * 24)) / 1000);
   }

   public final static Date parseTime(int t) {
      return (t == Integer.MIN_VALUE) ? null : new Time(t * 1000L);
   }

   /**
    * Resolves filename plus ".emv" under the "emv" folder of the file-system data space, creating
    * only the immediate parent directory when absent; the file itself is not created.
    */
   public static File getFile(String filename) {
      String emvFolder = FileSystemDataSpace.getAbsolutePath("emv", filename + ".emv");
      File result = new File(emvFolder);
      File parent = result.getParentFile();

      if(!parent.exists()) {
         parent.mkdir();
      }

      return result;
   }

   /**
    * Reads the header in file order from the channel's current position, which must be the first
    * byte, and only then seeks to the absolute index and string table offsets.
    */
   protected void init(FileChannel channel) throws IOException {
      // read MVIEW_VERSION and check for compliance. We do not
      // currently support multiple mview versions.
      ByteBuffer bb = ByteBuffer.allocate(1);
      bb.order(ByteOrder.BIG_ENDIAN);
      channel.read(bb);
      bb.flip();

      // Masking reads the version byte as unsigned, 0 to 255.
      int versionCheck = bb.get() & 0x000000FF;

      if(versionCheck != MVIEW_VERSION) {
         throw new IOException("Invalid file version: " + versionCheck +
            " <> " + MVIEW_VERSION);
      }

      // read string data source
      dataSource = readString(channel);

      // read MetaData: columnCount, indexCount, stringTableSize, rowCount
      bb = ByteBuffer.allocate(16);
      bb.order(ByteOrder.BIG_ENDIAN);
      channel.read(bb);
      bb.flip();

      // The 16-byte block holds four big-endian ints in this order: column count, index count,
      // string table size, row count.
      columnCount = bb.getInt();
      columnNames = new String[columnCount];
      identifiers = new String[columnCount];
      columnTypes = new int[columnCount];

      int indexCount = bb.getInt();
      long[] indexOffset = new long[indexCount];
      indexes = new EMVIndex[indexCount];

      int stringTableCount = bb.getInt();
      stringTable = new String[stringTableCount];

      rowCount = bb.getInt();
      // One 8-byte absolute file offset per index follows the counts.
      bb = ByteBuffer.allocate(8 * indexCount);
      bb.order(ByteOrder.BIG_ENDIAN);
      channel.read(bb);
      bb.flip();

      // read indexOffsets
      for(int i = 0; i < indexCount; i++) {
         indexOffset[i] = bb.getLong();
      }

      // read stringTableOffset, dataOffset
      bb = ByteBuffer.allocate(16);
      bb.order(ByteOrder.BIG_ENDIAN);
      channel.read(bb);
      bb.flip();

      long stringTableOffset = bb.getLong();
      dataOffset = bb.getLong();

      // read column descriptors
      rowLength = 0;

      // Descriptors follow the offsets directly, so they must be read before any seek; rowLength
      // sums the per-type sizes, e.g. string, boolean and double columns give 4 + 1 + 8 = 13
      // bytes.
      for(int i = 0; i < columnCount; i++) {
         readColumnDescriptor(i, channel);
         rowLength += COLUMN_TYPE_SIZES[columnTypes[i]];
      }

      // read index data
      for(int i = 0; i < indexCount; i++) {
         // Index sections are located by absolute offset, independent of the current position.
         channel.position(indexOffset[i]);
         readIndex(i, channel);
      }

      // read stringtable
      channel.position(stringTableOffset);

      // String columns store an int position into this table, so it must be complete before getRow
      // decodes any row.
      for(int i = 0; i < stringTableCount; i++) {
         stringTable[i] = readString(channel);
      }
   }

   /**
    * The first byte selects the index structure: string columns get a PatriciaTrie, and the date,
    * time instant, time, integer, long, float, double and boolean codes a RedBlackTree, each
    * paired with the matching store strategy.
    */
   private void readIndex(int indexIdx, FileChannel channel)
	 throws IOException
   {
      ByteBuffer bb = ByteBuffer.allocate(1);
      channel.read(bb);
      bb.flip();

      int typeCode = bb.get() & 0x000000FF;

      if(typeCode == PhysicalEMV.STRING) {
         PatriciaTrie pt = new PatriciaTrie();
         StringStrategy strat = new StringStrategy();
         indexes[indexIdx] = new EMVIndex(pt, strat);
      }
      else if(typeCode == PhysicalEMV.DATE) {
         RedBlackTree rb = new RedBlackTree();
	 DateStrategy strat = new DateStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.TIME_INSTANT) {
         RedBlackTree rb = new RedBlackTree();
	 DateTimeStrategy strat = new DateTimeStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.TIME) {
         RedBlackTree rb = new RedBlackTree();
	 TimeStrategy strat = new TimeStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.INTEGER) {
	 RedBlackTree rb = new RedBlackTree();
	 IntegerStrategy strat = new IntegerStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.LONG) {
	 RedBlackTree rb = new RedBlackTree();
	 LongStrategy strat = new LongStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.FLOAT) {
	 RedBlackTree rb = new RedBlackTree();
	 FloatStrategy strat = new FloatStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.DOUBLE) {
	 RedBlackTree rb = new RedBlackTree();
	 DoubleStrategy strat = new DoubleStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }
      else if(typeCode == PhysicalEMV.BOOLEAN) {
	 RedBlackTree rb = new RedBlackTree();
	 BooleanStrategy strat = new BooleanStrategy();
	 indexes[indexIdx] = new EMVIndex(rb, strat);
      }

      // load continues reading right after the type byte.
      indexes[indexIdx].load(channel);
   }

   /**
    * A descriptor is the name string, the identifier string (a -1 length makes it null) and one
    * unsigned type byte.
    */
   private void readColumnDescriptor(int index, FileChannel channel)
	 throws IOException
   {
      columnNames[index] = readString(channel);
      identifiers[index] = readString(channel);

      ByteBuffer bb = ByteBuffer.allocate(1);
      channel.read(bb);
      bb.flip();
      
      columnTypes[index] = bb.get() & 0x000000FF;
   }

   /**
    * Strings are a big-endian int count of chars followed by two bytes per char, decoded as
    * big-endian UTF-16 through asCharBuffer; e.g. a count of 3 reads 6 bytes.
    */
   private String readString(FileChannel ch) throws IOException {
      // read length of string
      ByteBuffer lenBuffer = ByteBuffer.allocate(4);
      lenBuffer.order(ByteOrder.BIG_ENDIAN);
      ch.read(lenBuffer);
      lenBuffer.flip();

      int len = lenBuffer.getInt();

      // a length of -1 marks a null string
      if(len == -1) {
         return null;
      }

      ByteBuffer stringBuffer = ByteBuffer.allocate(len * 2);
      ch.read(stringBuffer);
      stringBuffer.flip();

      return stringBuffer.asCharBuffer().toString();
   }

   /**
    * Fixed width in bytes of every row, as summed in init.
    */
   protected final int getRowLength() {
      return rowLength;
   }

   /**
    * File offset where row data begins, as read from the header.
    */
   protected final long getDataOffset() {
      return dataOffset;
   }

   @Override
   public String toString() {
      return "EMV[ds-" + dataSource + ";colCount-" + columnCount + ";cols-" +
         Arrays.asList(columnNames) + "]";
   }

   /**
    * Decodes one row from the buffer's current position, consuming COLUMN_TYPE_SIZES bytes per
    * column in column order and advancing the position; the caller must place the buffer at the
    * row start with at least getRowLength bytes remaining.
    */
   protected final Object[] getRow(ByteBuffer dataBuffer) {
      Object[] rowValues = new Object[columnCount];

      for(int i = 0; i < columnCount; i++) {
         switch(columnTypes[i]) {
         case STRING:
            // The int is a position in stringTable, not the text itself.
            rowValues[i] = stringTable[dataBuffer.getInt()];
            break;
         case BOOLEAN:
            rowValues[i] = parseBoolean(dataBuffer.get());
            break;
         case FLOAT:
            rowValues[i] = parseFloat(dataBuffer.getInt());
            break;
         case DOUBLE:
            rowValues[i] = parseDouble(dataBuffer.getLong());
            break;
         case CHAR:
         case CHARACTER:
            rowValues[i] = parseChar(dataBuffer.getShort());
            break;
         case BYTE:
            rowValues[i] = parseByte(dataBuffer.get());
            break;
         case SHORT:
            rowValues[i] = parseShort(dataBuffer.getShort());
            break;
         case INTEGER:
            rowValues[i] = parseInteger(dataBuffer.getInt());
            break;
         case LONG:
            rowValues[i] = parseLong(dataBuffer.getLong());
            break;
         case TIME_INSTANT:
            rowValues[i] = parseDateTime(dataBuffer.getLong());
            break;
         case DATE:
            rowValues[i] = parseDate(dataBuffer.getInt());
            break;
         case TIME:
            rowValues[i] = parseTime(dataBuffer.getInt());
            break;
         }
      }

      return rowValues;
   }

   private String dataSource;
   private int columnCount;
   private int rowCount;
   private EMVIndex[] indexes;
   private String[] stringTable;
   private String[] identifiers;
   private String[] columnNames;
   private int[] columnTypes;
   private int rowLength;
   private long dataOffset;

   // file format version, stored as the first byte of the file
   static final int MVIEW_VERSION = 0x00000001;

   /**
    * Byte widths indexed by type code, matching what getRow reads: an int for a string table
    * position, one byte for boolean and byte, two for char, character and short, four for float,
    * integer, date and time, eight for double, long and time instant.
    */
   static final int[] COLUMN_TYPE_SIZES = 
      new int[] {4, 1, 4, 8, 2, 2, 1, 2, 4, 8, 8, 4, 4};

   static final String[] COLUMN_TYPE_NAMES = new String[] {
      "string",
      "boolean",
      "float",
      "double",
      "char",
      "character",
      "byte",
      "short",
      "integer",
      "long",
      "timeInstant",
      "date",
      "time"};
     
   /**
    * Date maps to java.util.Date, a supertype of the java.sql.Date that parseDate returns.
    */
   static final Class[] COLUMN_TYPE_CLASSES = new Class[] {
      String.class,
      Boolean.class,
      Float.class,
      Double.class,
      Character.class,
      Character.class,
      Byte.class,
      Short.class,
      Integer.class,
      Long.class,
      Timestamp.class,
      Date.class,
      Time.class};

   /**
    * Type codes as stored in column descriptors and index headers; each is the position of its
    * entry in the three arrays above.
    */
   static final int STRING = 0;
   static final int BOOLEAN = 1;
   static final int FLOAT = 2;
   static final int DOUBLE = 3;
   static final int CHAR = 4;
   static final int CHARACTER = 5;
   static final int BYTE = 6;
   static final int SHORT = 7;
   static final int INTEGER = 8;
   static final int LONG = 9;
   static final int TIME_INSTANT = 10;
   static final int DATE = 11;
   static final int TIME = 12;
}
