package fendato.report.composition.optimize;

import fendato.report.composition.execution.MetaDataProvider;
import fendato.report.composition.execution.TableMetaData;
import fendato.uql.XTable;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.TableAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.DataSpace;
import fendato.util.ResourceCache;
import fendato.util.dataspace.FileSystemDataSpace;
import fendato.util.db.DBColumn;
import fendato.util.db.DBDatabase;
import fendato.util.db.DBTable;
import fendato.util.db.DBType;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

/**
 * CacheDatabase stores the table pre-cached based on common 
 * views for viewsheets. 
 */
public class CacheDatabase extends DBDatabase implements MetaDataProvider {
   /**
    * Constructor.
    */
   public CacheDatabase(Viewsheet vs, boolean create) throws Exception {
      // Each viewsheet scope, user and path maps to its own cache database name, and so to its own
      // directory.
      this(getDBName(vs.getRuntimeEntry()), create);
   }

   /**
    * Constructor.
    */
   public CacheDatabase(String name, boolean create) throws Exception {
      super(name);

      dbname = name;
      DataSpace.getDataSpace();
      // The database lives under DBDIR in the file system data space. The canonical path is what
      // the database is opened with.
      String path = FileSystemDataSpace.getAbsolutePath(DBDIR + dbname, null);
      File db = new File(path);
      setPath(db.getCanonicalPath());
      
      // Opening without create requires the database to exist already; a missing one is an error,
      // not an empty cache.
      if(!create && !db.exists()) {
         throw new RuntimeException("Cache database missing: " + name);
      }

      // Recreating an existing database drops every table first, so rows from an earlier build are
      // never mixed in.
      if(create && db.exists()) {
         for(String name0 : (java.util.List<String>) getTables()) {
            dropTable(name0);
         }
      }

      if(create) {
         // The bookkeeping tables are only created together with the database; opening one relies
         // on them already being there.
         cached_table.create(getConnection());
         cached_column.create(getConnection());
      }

      metacache = new TableMetaDataCache(this);
   }

   private static String getDBName(AssetEntry entry) {
      String user = entry.getUser();
      user = user != null ? user : "";
      // Example: scope 1, no user and path "a/b" give "vs_1__a_b".
      return "vs_" + entry.getScope() + "_" + user + "_" + entry.getPath()
         .replaceAll("/", "_");
   }

   /**
    * Escape single quotes for use inside a SQL string literal.
    */
   private static String quote(String value) {
      // Doubling single quotes keeps the value inside the SQL literal, e.g. it's becomes it''s.
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Save the database.
    */
   public void save() throws Exception {
      shutdown();
   }

   /**
    * Get the meta data for a table.
    * @param tname table name.
    */
   public TableMetaData getTableMetaData(String tname) throws Exception {
      return (TableMetaData) metacache.get(tname);
   }

   /**
    * Get the cache table for the specified assembly.
    * @param assembly the specified assembly name.
    * @return the cache table.
    */
   public DBTable getCacheTable(String assembly) throws Exception {
      String sql = "select table_name from cached_table where assembly = '" +
         quote(assembly) + "'";
      String tname = (String) executeQuery1(sql);
      // No mapping for the assembly gives null.
      return tname != null ? getTable(tname) : null;
   }

   /**
    * Get the database table with the specified name.
    * @param tname the specified table name.
    * @return the database table.
    */
   @Override
   public DBTable getTable(String tname) throws Exception {
      CacheTable table = new CacheTable(tname);
      String sql = "select * from cached_column where table_name = '" +
         quote(tname) + "'";
      ResultSet set = executeQuery(sql);

      // Columns 2 to 4 are column_name, column_type and column_size, in the order cached_column
      // declares them.
      while(set.next()) {
         String cname = set.getString(2);
         int type = set.getInt(3);
         int size = set.getInt(4);
         table.addColumn(new DBColumn(cname, DBType.getType(type, size)));
      }

      set.close();
      // A table with no recorded columns is reported as absent, like an uncached assembly.
      return table.getColumnCount() == 0 ? null : table;
   }
   
   /**
    * Create the cache table for the specified assembly and insert the data.
    * @param tassembly the specified table assembly.
    * @param selection the specified selection.
    * @param vpm the specified vpm.
    * @param data the data to cache.
    */
   public void createCacheTable(TableAssembly tassembly, String selection,
      String vpm, XTable data) throws Exception 
   {
      Connection conn = getConnection();
      // An existing cache table is reused. A new cache ID is only created when this selection and
      // vpm pair has no row yet.
      DBTable table = getCacheTable(tassembly.getName());
      Object cacheID = null;
      boolean created = table == null;

      if(table == null) {
         String tname = generateCacheTableName(tassembly, true);
         AggregateInfo ainfo = tassembly.getAggregateInfo();

         // Without aggregates every visible column is stored; with them only visible grouped or
         // aggregated columns.
         if(ainfo.isEmpty()) {
            table = new CacheTable(tname, tassembly.getColumnSelection());
         }
         else {
            table = new CacheTable(tname, ainfo, tassembly.getColumnSelection());
         }

         table.create(conn);
      }
      else {
         cacheID = getCacheID(tassembly.getName(), selection, vpm);
      }

      if(cacheID == null) {
         cacheID = newCacheID(tassembly.getName(), selection, vpm, 
            table.getName());
      }
         
      // insert data
      Object[] row = new Object[data.getColCount() + 1];
      // Slot 0 matches the cache_id column that CacheTable always puts first, so data columns
      // shift right by one.
      row[0] = cacheID;

      // Data rows start at row 1; row 0 is not inserted.
      for(int r = 1; data.moreRows(r); r++) {
         for(int c = 0; c < row.length - 1; c++) {
            // Data column c lands in table column c + 1, so the data must list exactly the stored
            // columns in the same order.
            row[c + 1] = data.getObject(r, c);
         }

         table.insert(conn, row);
      }

      table.endTransaction(conn);

      // The column definitions of a new table are recorded so getTable can rebuild it later.
      if(created) {
         writeMetaData(table);
      }
   }

   /**
    * Generate a valid cache table name according to the specified assembly.
    * @param assembly the specified table assembly.
    * @param unique unique name if true.
    */
   private String generateCacheTableName(TableAssembly assembly, boolean unique)
      throws Exception
   {
      List tables = getTables();
      String tname0 = "cache_" + assembly.getName();
      StringBuffer buf = new StringBuffer();

      // Each character that cannot be part of a Unicode identifier becomes '_', e.g. assembly
      // "Sales Q1" gives "cache_Sales_Q1".
      for(int i = 0; i < tname0.length(); i++) {
         char tch = tname0.charAt(i);

         if(!Character.isUnicodeIdentifierPart(tname0.charAt(i))) {
            buf.append('_');
         }
         else {
            buf.append(tch);
         }
      }

      String tname = buf.toString();

      if(unique) {
         int i = 1;

         // A counter is appended to the base name until it is free: cache_T, cache_T1, cache_T2.
         while(tables.contains(tname)) {
            tname = buf.toString() + i;
            i++;
         }
      }

      return tname;
   }

   /**
    * Get cache ID according to the specified table assembly, selection and vpm.
    * @param tassembly the specified table assembly.
    * @param selection the specified selection.
    * @param vpm the specified vpm.
    * @return cache ID or <tt>null</tt> if not found.
    */
   public String getCacheID(String tassembly, String selection, String vpm)
      throws Exception
   {
      String sql = "select cache_id from cached_table where assembly = '" +
         quote(tassembly) + "' and selection = '" + quote(selection) +
         "' and vpm = '" + quote(vpm) + "'";

      return executeQuery1(sql) == null ? null :
         ((Integer) executeQuery1(sql)).toString();
   }

   /**
    * Create a new cache ID.
    */
   private Object newCacheID(String vname, String tassembly, String selection,
      String tname) throws Exception
   {
      // IDs are one past the current maximum. On an empty table max gives null, so the first ID is
      // 1.
      String sql = "select max(cache_id) + 1 from cached_table";
      Connection conn = getConnection();
      Object cacheID = executeQuery1(sql);
      cacheID = cacheID == null ? new Integer(1) : cacheID;
      // Values follow cached_table's column order: assembly, selection, vpm, cache_id, table_name.
      Object[] row = { vname, tassembly, selection, cacheID, tname };
      cached_table.insert(conn, row);
      cached_table.endTransaction(conn);
      return cacheID;
   }

   /**
    * Write the column meta data of the specified table to the database.
    * @param table the specified table.
    */
   private void writeMetaData(DBTable table) throws Exception {
      Connection conn = getConnection();
      Object[] row = new Object[4];

      for(int i = 0; i < table.getColumnCount(); i++) {
         DBColumn col = table.getColumn(i);
         // One cached_column row is written per column, including the leading cache_id column.
         row[0] = table.getName();
         row[1] = col.getName();
         row[2] = new Integer(col.getType().getSQLType());
         row[3] = new Integer(col.getType().getSize());
         cached_column.insert(conn, row);
      }

      cached_column.endTransaction(conn);
   }

   /**
    * Maps an assembly, selection and vpm to a cache ID and to the table holding that ID's rows.
    */
   private DBTable cached_table = new DBTable("cached_table") {
      {
         addColumn(new DBColumn("assembly", DBType.createString(256), true));
         addColumn(new DBColumn("selection", DBType.createString(256),
            true));
         addColumn(new DBColumn("vpm", DBType.createString(1024), true));
         addColumn(new DBColumn("cache_id", DBType.createInteger(), false));
         addColumn(new DBColumn("table_name", DBType.createString(256),
            false));
      }
   };
   /**
    * Column definitions of every cache table, read back by getTable.
    */
   private DBTable cached_column = new DBTable("cached_column") {
      {
         addColumn(new DBColumn("table_name", DBType.createString(256), true));
         addColumn(new DBColumn("column_name", DBType.createString(256),
            false));
         addColumn(new DBColumn("column_type", DBType.createInteger(), false));
         addColumn(new DBColumn("column_size", DBType.createInteger(), false));
      }
   };

   private static class TableMetaDataCache extends ResourceCache {
      public TableMetaDataCache(DBDatabase db) {
         this.db = db;
      }

      @Override
      public Object create(Object key) throws Exception {
         // Any lookup that needs a new entry ends in this exception.
         throw new RuntimeException("Cached table meta data not implemented!");
      }

      private DBDatabase db;
   }

   private static final String DBDIR = "pregenerated/view/";

   private String dbname; // database name
   private DBDatabase db; // database
   private ResourceCache metacache;
}
