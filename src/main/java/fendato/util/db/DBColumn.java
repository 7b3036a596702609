package fendato.util.db;

/**
 * A column of a database table: its name, type and whether it is indexed.
 */
public class DBColumn {
   /**
    * Create a column that is not indexed.
    */
   public DBColumn(String name, DBType type) {
      this(name, type, false);
   }

   /**
    * Create a column.
    * @param index true to create an index of the column.
    */
   public DBColumn(String name, DBType type, boolean index) {
      this.name = name;
      this.type = type;
      this.index = index;
   }

   /**
    * Get the column name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the column type.
    */
   public DBType getType() {
      return type;
   }

   /**
    * Check if the column is indexed.
    */
   public boolean isIndex() {
      return index;
   }

   /**
    * Check if the index of the column is unique. The index of a column
    * allows repeated values.
    */
   public boolean isUnique() {
      return false;
   }

   /**
    * Get the column definition of a create table statement.
    */
   public String getSQL() {
      return "\"" + name + "\" " + type.getSQL();
   }

   /**
    * Get the column name.
    */
   public String toString() {
      return name;
   }

   private String name;
   private DBType type;
   private boolean index;
}
