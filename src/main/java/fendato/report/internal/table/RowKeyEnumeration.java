package fendato.report.internal.table;

import fendato.report.ReportLog;
import fendato.uql.XTable;
import fendato.util.BTreeFile;
import fendato.util.DataRW;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * RowKeyEnumeration, this class enumerates a set of column in the table
 * to create unique binary keys, each key represents a row.
 *
 */
public final class RowKeyEnumeration {
   /**
    * Create an enumeration using all colums to create keys.
    */
   public RowKeyEnumeration(XTable table) {
      // Uses every column, 0 through getColCount() - 1, in order.
      int[] cols = new int[table.getColCount()];

      for(int i = 0; i < cols.length;i ++) {
         cols[i] = i;
      }

      this.table = table;
      this.cols = cols;
      this.initDataWriters();
      this.reset();
   }

   /**
    * Create an enumeration using the specified columns to create keys.
    */
   public RowKeyEnumeration(XTable table, int[] cols) {
      this.table = table;
      this.cols = cols;
      this.initDataWriters();
      this.reset();
   }

   /**
    * Reset to initial state.
    */
   public void reset() {
      // Keys start after the header rows, so headers never produce a key.
      row = table.getHeaderRowCount();
   }

   /**
    * Initialize the data writers.
    */
   private void initDataWriters() {
      dw = new DataWriter[cols.length];

      for(int i = 0; i < cols.length; i++) {
         // A column with no non-null data keeps the string writer, which then writes only the NULL
         // marker for each row.
         dw[i] = STRING_DW;

         // The writer for each column is picked from the class of its first non-null value below
         // the header rows; later values of another class can make the cast in that writer throw,
         // and next() then returns null.
         for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
            Object obj = table.getObject(r, cols[i]);

            if(obj != null) {
               dw[i] = getDataWriter(obj.getClass());
               break;
            }
         }
      }
   }

   /**
    * Check if there are more keys in this enumeration.
    * @return true if has more keys, false otherwise.
    */
   public boolean hasNext() {
      return table.moreRows(row);
   }

   /**
    * Create next key.
    * @return the row key if successful, null otherwise.
    */
   public BTreeFile.Key next() {
      // next() does not check hasNext(); callers must do so first.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      // Cells are written in the order of cols, so two enumerations give comparable keys only when
      // they use the same column order.
      try {
         for(int i = 0; i < cols.length; i++) {
            Object obj = table.getObject(row, cols[i]);
            dw[i].write(bout, obj);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.DEBUG);
         return null;
      }
      finally {
         // The row advances even when writing fails, so a failed row is skipped and getLast()
         // still names it.
         row++;
      }

      return new BTreeFile.Key(bout.toByteArray());
   }

   /**
    * Get the last row that next() has been called.
    */
   public int getLast() {
      return row - 1;
   }

   /**
    * Get the value data writer.
    */
   private static final DataWriter getDataWriter(Class cls) {
      if(cls == String.class) {
         return STRING_DW;
      }
      else if(cls == Character.class) {
         return CHAR_DW;
      }
      else if(cls == Boolean.class) {
         return BOOL_DW;
      }
      else if(Number.class.isAssignableFrom(cls)) {
         if(cls == BigDecimal.class) {
            return NUM_DW;
         }
         else if(cls == BigInteger.class) {
            return NUM_DW;
         }
         else if(cls == Double.class) {
            return NUM_DW;
         }
         else if(cls == Float.class) {
            return NUM_DW;
         }
         else if(cls == Long.class) {
            return NUM_DW;
         }
         else if(cls == Short.class) {
            return NUM_DW;
         }
         else if(cls == Byte.class) {
            return NUM_DW;
         }

         // Any other Number subclass, such as Integer, also uses the number writer.
         return NUM_DW;
      }
      else if(Date.class.isAssignableFrom(cls)) {
         return DATE_DW;
      }
      else if(Time.class.isAssignableFrom(cls)) {
         return DATE_DW;
      }
      else if(Timestamp.class.isAssignableFrom(cls)) {
         return DATE_DW;
      }
      else if(java.util.Date.class.isAssignableFrom(cls)) {
         return DATE_DW;
      }

      return DEFAULT_DW;
   }

   /**
    * DataWriter, a writer abstraction that writes a Object value to a
    * ByteArrayOutputStream.
    */
   private static interface DataWriter {
      /**
       * Write an object value to out.
       */
      public void write(OutputStream out, Object obj) throws Exception;
   }

   /**
    * StringWriter, a writer used to write string data.
    */
   private static final class StringWriter implements DataWriter {
      /**
       * Write string to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            String str = obj.toString();

            // When case is ignored, values are lowercased and then trimmed, so " Abc" and "abc"
            // give equal key bytes.
            if(!Tool.isCaseSensitive()) {
               str = str.toLowerCase();
            }

            DataRW.writeString(out, str.trim());
         }
      }
   }

   /**
    * CharacterWriter, a writer used to write character data.
    */
   private static final class CharacterWriter implements DataWriter {
      /**
       * Write char to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            String str = obj.toString();

            if(!Tool.isCaseSensitive()) {
               str = str.toLowerCase();
            }

            DataRW.writeString(out, str.trim());
         }
      }
   }

   /**
    * NumberWriter, a writer used to write number data.
    */
   private static final class NumberWriter implements DataWriter {
      /**
       * Write number to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            Number num = (Number) obj;
            // All numbers are written as the string form of their double value, so Integer 1 and
            // Long 1 both become "1.0"; digits beyond double precision are lost.
            DataRW.writeString(out, new Double(num.doubleValue()).toString());
         }
      }
   }

   /**
    * DateWriter, a writer used to write date data.
    */
   private static final class DateWriter implements DataWriter {
      /**
       * Write date to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            java.util.Date dt = (java.util.Date) obj;
            // Dates, times and timestamps are all written as epoch milliseconds, so
            // sub-millisecond parts of a Timestamp are dropped.
            DataRW.writeLong(out, dt.getTime());
         }
      }
   }

   /**
    * BooleanWriter, a writer used to write boolean data.
    */
   private static final class BooleanWriter implements DataWriter {
      /**
       * Write boolean to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            Boolean b = (Boolean) obj;
            DataRW.writeByte(out, b.booleanValue() ? (byte) 1 : (byte) 0);
         }
      }
   }

   /**
    * DefaultWriter, a default writer used to write data if unable to
    * determine the writer.
    */
   private static final class DefaultWriter implements DataWriter {
      /**
       * Write object to out.
       */
      public void write(OutputStream out, Object obj) throws Exception {
         if(obj == null) {
            DataRW.writeChar(out, NULL);
         }
         else {
            // Every non-null value of an unrecognized type writes the same marker, so such columns
            // cannot tell rows apart.
            DataRW.writeChar(out, OBJECT);
         }
      }
   }

   /**
    * Marker chars written in place of a value for null and for unrecognized objects.
    */
   private static final char NULL = (char) 0xFFFF;
   private static final char OBJECT = (char) 0xFFFE;
   private static final DataWriter STRING_DW = new StringWriter();
   private static final DataWriter DATE_DW = new DateWriter();
   private static final DataWriter NUM_DW = new NumberWriter();
   private static final DataWriter BOOL_DW = new BooleanWriter();
   private static final DataWriter DEFAULT_DW = new DefaultWriter();
   private static final DataWriter CHAR_DW = new CharacterWriter();

   private XTable table;
   private int[] cols;
   private DataWriter[] dw;
   private int row;
}
