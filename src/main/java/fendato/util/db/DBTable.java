package fendato.util.db;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * DBTable is used to automate creation of a db table.
 */
public class DBTable {
   /**
    * Construct an db table object.
    */
   public DBTable() {
   }

   /**
    * Construct an db table object.
    */
   public DBTable(String name) {
      setName(name);
   }

   /**
    * Get the table name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the table name. The table name is always in uppercase.
    */
   public void setName(String name) {
      // Stored uppercased, so getName and every generated statement use the uppercase form. Quoted
      // SQL identifiers keep their case, so the table is created and addressed in uppercase. A
      // null name throws NullPointerException.
      this.name = name.toUpperCase();
   }

   /**
    * Add a column.
    */
   public void addColumn(DBColumn col) {
      columns.add(col);
   }

   /**
    * Get number of columns.
    */
   public int getColumnCount() {
      return columns.size();
   }

   /**
    * Remove a column by position.
    */
   public void removeColumn(int idx) {
      columns.removeElementAt(idx);
   }

   /**
    * Remove all columns.
    */
   public void removeAllColumns() {
      columns.removeAllElements();
   }

   /**
    * Get a column by position.
    */
   public DBColumn getColumn(int idx) {
      return (DBColumn) columns.get(idx);
   }

   /**
    * Get a column by name.
    */
   public DBColumn getColumn(String name) {
      for(int i = 0; i < getColumnCount(); i++) {
         DBColumn col = getColumn(i);

         // The match ignores case and the first matching column wins. Returns null when no column
         // matches.
         if(col.getName().equalsIgnoreCase(name)) {
            return col;
         }
      }

      return null;
   }

   /**
    * Alter the size of a column.
    */
   public void alterColumnSize(Connection conn, DBColumn col,
			      int size) throws SQLException {
      // The in-memory size changes before the statement runs, so it stays changed even if the
      // ALTER fails.
      col.getType().setSize(size);

      String sql = "alter table \"" + getName() + "\" alter \"" + col.getName() +
	 "\" set data type " + col.getType().getSQL();
      PreparedStatement stmt = conn.prepareStatement(sql);

      stmt.execute();
      stmt.close();
   }

   /**
    * Create the table.
    */
   public void create(Connection conn) throws SQLException {
      String sql = "create table \"" + name + "\" (";

      for(int i = 0; i < getColumnCount(); i++) {
	 DBColumn col = getColumn(i);

	 if(i > 0) {
	    sql += ",";
	 }

	 sql += col.getSQL();
      }

      sql += ")";

      Statement stmt = conn.createStatement();

      try {
      stmt.execute(sql);

      // add index
      for(int i = 0; i < getColumnCount(); i++) {
	 DBColumn col = getColumn(i);

	 if(col.isIndex()) {
	    String usql = col.isUnique() ? "create unique index" :
					   "create index";
	    // Indexes are created after the table exists and are named TABLE_COLUMN, for example
	    // ORDERS_ID.
	    stmt.execute(usql + " \"" + name + "_" + col.getName() + "\" on \"" +
			 name + "\" (\"" + col.getName() + "\")");
	 }
      }

      }
      finally {
	 stmt.close();
      }
   }

   /**
    * Insert a set of values.
    */
   public void insert(Connection conn, Object vals) throws Exception {
      // The statement is built once and reused until endTransaction. Its placeholder count is the
      // column count at the first insert, so columns added later are not covered.
      if(insert_stmt == null) { // precompile insert statement?
	 String sql = "insert into \"" + name + "\" values (";

	 // set values
	 for(int i = 0; i < columns.size(); i++) {
	    if(i > 0) {
	       sql += ",";
	    }

	    sql += "?";
	 }

	 sql += ")";
	 insert_stmt = conn.prepareStatement(sql);
      }

      // vals must be a Java array. Values beyond the column count make getColumn throw. With fewer
      // values, the remaining parameters keep whatever was set on an earlier call.
      int len = Array.getLength(vals);

      for(int i = 0; i < len; i++) {
	 DBType type = getColumn(i).getType();
	 int size = type.getSize();
	 Object val = Array.get(vals, i);

	 // check if column size is sufficient
	 if(size > 0 && val != null && val.toString().length() > size) {
	    alterColumnSize(conn, getColumn(i),
			    val.toString().length() + SIZE_INC);
	 }

	 // JDBC parameter indexes start at 1.
	 insert_stmt.setObject(i + 1, type.toSQL(val));
      }

      insert_stmt.execute();
   }

   /**
    * End inserting. mainly used to free statement.
    */
   public void endTransaction(Connection conn) throws SQLException {
      if(insert_stmt != null) {
	 insert_stmt.close();
	 insert_stmt = null;
      }

      // Commits even when nothing was inserted.
      conn.commit();
   }

   /**
    * Dump contents.
    */
   public String toString() {
      String s = "DBTable[" + name + ": ";

      for(int i = 0; i < columns.size(); i++) {
	 s += columns.get(i) + " ";
      }

      return s + "]";
   }

   private String name; // table name
   private Vector columns = new Vector(); // members are DBColumns
   private transient PreparedStatement insert_stmt;

   private static final int SIZE_INC = 128;
}
