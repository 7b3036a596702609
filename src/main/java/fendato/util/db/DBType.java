package fendato.util.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Types;

/**
 * DBType is the parent of all DB column data types.
 */

public abstract class DBType {
   /**
    * Get the type name.
    */
   public abstract String getTypeName();

   /**
    * Get SQL statement for this type.
    */
   public abstract String getSQL();

   /**
    * Convert Java object to SQL object.
    */
   public Object toSQL(Object obj) throws Exception {
      // By default the value passes through unchanged. Subclasses override this when they need a
      // stored form.
      return obj;
   }

   /**
    * Convert SQL object to Java object.
    */
   public Object toJava(Object obj) throws Exception {
      return obj;
   }

   /**
    * Get the SQL type constant.
    */
   public abstract int getSQLType();

   /**
    * Get the size of this type.
    */
   public int getSize() {
      // Zero means DBTable.insert never checks or widens values of this type. Only the string type
      // reports a positive size.
      return 0;
   }

   /**
    * Set the size of this type if it is a variable type.
    */
   public void setSize(int size) {
   }

   /**
    * Get the description of this type.
    */
   public String toString() {
      return getTypeName() + "(" + getSQL() + ")";
   }

   /**
    * Get a data base type based on sql type and an optional extra
    * information. For string and binary types extra is the length.
    */
   public static DBType getType(int extra, int type) {
      // The int argument comes first here, unlike the usual type-first order. BIT and TINYINT map
      // to smallint. REAL, NUMERIC and DECIMAL map to double, and CLOB to the serialized blob
      // type. Unknown codes become a string of length extra.
      switch(type) {
      case Types.BIT:
	 return new DBShort();
      case Types.TINYINT:
	 return new DBShort();
      case Types.SMALLINT:
	 return new DBShort();
      case Types.INTEGER:
	 return new DBInteger();
      case Types.BIGINT:
	 return new DBLong();
      case Types.FLOAT:
	 return new DBFloat();
      case Types.REAL:
	 return new DBDouble();
      case Types.DOUBLE:
	 return new DBDouble();
      case Types.NUMERIC:
	 return new DBDouble();
      case Types.DECIMAL:
	 return new DBDouble();
      case Types.CHAR:
	 return new DBString(extra);
      case Types.VARCHAR:
	 return new DBString(extra);
      case Types.LONGVARCHAR:
	 return new DBString(extra);
      case Types.BINARY:
	 return createBlob(extra);
      case Types.VARBINARY:
	 return createBlob(extra);
      case Types.LONGVARBINARY:
	 return createBlob(extra);
      case Types.DATE:
	 return new DBDate();
      case Types.TIME:
	 return new DBTime();
      case Types.TIMESTAMP:
	 return new DBTimestamp();
      case Types.CLOB:
	 return createBlob(extra);
      case Types.BLOB:
	 return createBlob(extra);
      default:
	 return new DBString(extra);
      }
   }

   /**
    * Create a DBType for short data. A short field can store up to -32K to
    *  +32K value.
    */
   public static DBType createShort() {
      return new DBShort();
   }

   /**
    * Create a DBType for integer data.
    */
   public static DBType createInteger() {
      return new DBInteger();
   }

   /**
    * Create a DBType for long data.
    */
   public static DBType createLong() {
      return new DBLong();
   }

   /**
    * Create a DBType for float data.
    */
   public static DBType createFloat() {
      return new DBFloat();
   }

   /**
    * Create a DBType for double data.
    */
   public static DBType createDouble() {
      return new DBDouble();
   }

   /**
    * Create a DBType for decimal data.
    */
   public static DBType createDecimal(int precision, int scale) {
      return new DBDecimal(precision, scale);
   }

   /**
    * Create a DBType for string data.
    */
   public static DBType createString(int length) {
      return new DBString(length);
   }

   /**
    * Create a DBType for binary data.
    */
   public static DBType createBlob(int length) {
      return new DBBlob(length);
   }

   /**
    * Create a DBType for date data.
    */
   public static DBType createDate() {
      return new DBDate();
   }

   /**
    * Create a DBType for date time data.
    */
   public static DBType createTimestamp() {
      return new DBTimestamp();
   }

   /**
    * Create a DBType for time data.
    */
   public static DBType createTime() {
      return new DBTime();
   }

   /**
    * Get database type by name.
    */
   public static DBType getType(String name) {
      // Names match case-sensitively and name must not be null. Any unrecognized name falls back
      // to a 256-character string.
      if(name.equals("string")) {
	 return createString(256);
      }
      else if(name.equals("boolean")) {
	 // Booleans are stored in a smallint column.
	 return new DBShort();
      }
      else if(name.equals("float")) {
	 return createFloat();
      }
      else if(name.equals("double")) {
	 return createDouble();
      }
      else if(name.equals("char")) {
	 return createString(1);
      }
      else if(name.equals("character")) {
	 return createString(1);
      }
      else if(name.equals("byte")) {
	 return createShort();
      }
      else if(name.equals("short")) {
	 return createShort();
      }
      else if(name.equals("integer")) {
	 return createInteger();
      }
      else if(name.equals("long")) {
	 return createLong();
      }
      else if(name.equals("timeInstant")) {
	 return createTimestamp();
      }
      else if(name.equals("date")) {
	 return createDate();
      }
      else if(name.equals("time")) {
	 return createTime();
      }

      return createString(256);
   }

   private static class DBShort extends DBType {
      public String getTypeName() {
	 return "short";
      }

      public String getSQL() {
	 return "smallint";
      }

      public int getSQLType() {
	 return Types.SMALLINT;
      }
   }

   private static class DBInteger extends DBType {
      public String getTypeName() {
	 return "integer";
      }

      public String getSQL() {
	 return "integer";
      }

      public int getSQLType() {
	 return Types.INTEGER;
      }
   }

   private static class DBLong extends DBType {
      public String getTypeName() {
	 return "long";
      }

      public String getSQL() {
	 return "bigint";
      }

      public int getSQLType() {
	 return Types.BIGINT;
      }
   }

   private static class DBFloat extends DBType {
      public String getTypeName() {
	 return "float";
      }

      public String getSQL() {
	 return "float";
      }

      public int getSQLType() {
	 return Types.FLOAT;
      }
   }

   private static class DBDouble extends DBType {
      public String getTypeName() {
	 return "double";
      }

      public String getSQL() {
	 return "double";
      }

      public int getSQLType() {
	 return Types.DOUBLE;
      }
   }

   private static class DBDecimal extends DBType {
      public DBDecimal(int precision, int scale) {
	 this.precision = precision;
	 this.scale = scale;
      }

      public String getTypeName() {
	 return "decimal";
      }

      public String getSQL() {
	 return "decimal(" + precision + "," + scale + ")";
      }

      public int getSQLType() {
	 return Types.DECIMAL;
      }

      private int precision;
      private int scale;
   }

   private static class DBString extends DBType {
      public DBString(int length) {
	 this.length = length;
      }

      public String getTypeName() {
	 return "string";
      }

      public String getSQL() {
	 // The length is written as given, so a length of 0 renders as varchar(0).
	 return "varchar(" + length + ")";
      }

      public int getSize() {
	 return length;
      }

      /**
       * This is the only type whose size can change. setSize on the other types does nothing.
       */
      public void setSize(int len) {
	 length = len;
      }

      public int getSQLType() {
	 return Types.VARCHAR;
      }

      private int length = 0;
   }

   private static class DBBlob extends DBType {
      public DBBlob(int length) {
	 this.length = length;
      }

      public String getTypeName() {
	 return "blob";
      }

      public String getSQL() {
	 // The length only appears in the DDL. getSize still returns 0, so inserts never resize a blob
	 // column.
	 return "blob(" + length + ")";
      }

      /**
       * The value is written with Java serialization, so it must be Serializable and can only be
       * read back through toJava. Null serializes to a valid null reference.
       */
      public Object toSQL(Object obj) throws Exception {
	 final ByteArrayOutputStream bout = new ByteArrayOutputStream();
	 final ObjectOutputStream oout = new ObjectOutputStream(bout);

	 oout.writeObject(obj);
	 oout.close();
	 return bout.toByteArray();
      }

      public Object toJava(Object obj) throws Exception {
	 // The argument must be a java.sql.Blob or a ClassCastException is thrown. The result is
	 // whatever object was serialized by toSQL.
	 final InputStream input = ((Blob) obj).getBinaryStream();

	 try {
	    return new ObjectInputStream(input).readObject();
	 }
	 finally {
	    input.close();
	 }
      }

      public int getSQLType() {
	 return Types.BLOB;
      }

      private int length;
   }

   private static class DBDate extends DBType {
      public String getTypeName() {
	 return "date";
      }

      public String getSQL() {
	 return "date";
      }

      public int getSQLType() {
	 return Types.DATE;
      }
   }

   private static class DBTimestamp extends DBType {
      public String getTypeName() {
	 return "timestamp";
      }

      public String getSQL() {
	 return "timestamp";
      }

      public int getSQLType() {
	 return Types.TIMESTAMP;
      }
   }

   private static class DBTime extends DBType {
      public String getTypeName() {
	 return "time";
      }

      public String getSQL() {
	 return "time";
      }

      public int getSQLType() {
	 return Types.TIME;
      }
   }
}
