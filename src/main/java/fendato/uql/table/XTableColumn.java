package fendato.uql.table;

/**
 * The storage of the values of one column of a table fragment.
 */
public interface XTableColumn extends XSerializable {
   /**
    * Get the creator of columns of this kind.
    */
   public XTableColumnCreator getCreator0();

   /**
    * Get the type name of the values.
    */
   public String getType();

   /**
    * Check if the values are of a primitive type.
    */
   public boolean isPrimitive();

   /**
    * Get the number of values added.
    */
   public int available();

   /**
    * Get the number of values the column can hold.
    */
   public int capacity();

   /**
    * Add a value. Returns the column that holds the values from now on, if
    * the value needs another kind of column, or null.
    */
   public XTableColumn addObject(Object obj);

   /**
    * Get a value.
    */
   public Object getObject(int row);

   /**
    * Check if a value is null.
    */
   public boolean isNull(int row);

   /**
    * Get a value as a double.
    */
   public double getDouble(int row);

   /**
    * Get a value as a float.
    */
   public float getFloat(int row);

   /**
    * Get a value as a long.
    */
   public long getLong(int row);

   /**
    * Get a value as an int.
    */
   public int getInt(int row);

   /**
    * Get a value as a short.
    */
   public short getShort(int row);

   /**
    * Get a value as a byte.
    */
   public byte getByte(int row);

   /**
    * Get a value as a boolean.
    */
   public boolean getBoolean(int row);

   /**
    * Release the values.
    */
   public void dispose();

   /**
    * Called when all values are added.
    */
   public void complete();
}
