package fendato.report.composition.optimize;

import fendato.report.TableLens;
import fendato.report.lens.xnode.XNodeTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.jdbc.JDBCTableNode;
import fendato.uql.path.XSelection;
import fendato.util.db.DBColumn;
import fendato.util.db.DBDatabase;
import fendato.util.db.DBTable;
import fendato.util.db.DBType;

/**
 * CacheTable represents the meta data for a cache table.
 */
public class CacheTable extends DBTable {
   /**
    * Constructor.
    */
   public CacheTable(String tname) {
      super(tname);
   }

   /**
    * Constructor.
    */
   public CacheTable(String tname, ColumnSelection selection) {
      super(tname);
      init(selection);
   }

   /**
    * Constructor.
    */
   public CacheTable(String tname, AggregateInfo aggregate,
      ColumnSelection selection)
   {
      super(tname);
      init(aggregate, selection);
   }

   /**
    * Constructor.
    */
   public CacheTable(DBTable table) {
      // The source table's columns follow cache_id in their original order.
      super(table.getName());
      // cache_id is the first column.
      addColumn(new DBColumn("cache_id", DBType.createString(256), true));
      
      for(int i = 0; i < table.getColumnCount(); i++) {
         this.addColumn(table.getColumn(i));
      }
   }

   /**
    * Initialize cache table with the specified column selection.
    * @param selection the specified column selection.
    */
   private void init(ColumnSelection selection) {
      // cache_id is the first column.
      addColumn(new DBColumn("cache_id", DBType.createString(256), true));

      for(int i = 0; i < selection.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) selection.getAttribute(i);

         // Hidden columns are not stored, so table positions can differ from selection positions.
         if(!col.isVisible()) {
            continue;
         }

         addColumn(createColumn(col));
      }
   }
   
   /**
    * Initialize cache table with the specified aggregate info.
    * @param aggregate the specified aggregate info.
    * @param cols the specified column selection.
    */
   private void init(AggregateInfo aggregate, ColumnSelection cols) {
      // cache_id is the first column.
      addColumn(new DBColumn("cache_id", DBType.createString(256), true));

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) cols.getAttribute(i);

         if(!col.isVisible()) {
            continue;
         }
         
         // A column is kept only when the aggregate info groups or aggregates it. Each branch
         // names it the way the matching getColumn looks it up.
         GroupRef gref = aggregate.getGroup(col.getDataRef());

         if(gref != null) {
            addColumn(createColumn(gref));
         }
         else {
            AggregateRef aref = aggregate.getAggregate(col.getDataRef());

            if(aref != null) {
               addColumn(createColumn(aref));
            }
         }
      }
   }

   /**
    * Get the table lens of the cached table.
    * @param db the specified cache database.
    * @param cacheID the specified cache ID.
    * @return the cached table lens.
    */
   public TableLens getTableLens(DBDatabase db, String cacheID)
      throws Exception
   {
      String sql = "select ";
      XSelection selection = new XSelection();

      // Starting at 1 leaves cache_id out of the result. Names are double-quoted so spaces and
      // case survive.
      for(int i = 1; i < getColumnCount(); i++) {
         DBColumn col = getColumn(i);

         if(i > 1) {
            sql += ",";
         }

         sql += "\"" + col.getName() + "\"";
         selection.addColumn(col.getName());
      }

      // One table holds rows for several selection and vpm pairs, so the cache ID picks out one
      // set.
      sql += " from \"" + this.getName() + "\" where cache_id = '" + cacheID +
         "'";
      
      return new XNodeTableLens(new JDBCTableNode(db.executeQuery(sql), 
         null, null, selection, null));
   }

   /**
    * Get the database column according to the column ref.
    * @param col the specified column ref.
    * @return the database column.
    */
   public DBColumn getColumn(ColumnRef col) {
      return getColumn(getColumnName(col));
   }

   /**
    * Get the database column according to the group ref.
    * @param col the specified group ref.
    * @return the database column.
    */
   public DBColumn getColumn(GroupRef col) {
      return getColumn(getColumnName(col));
   }

   /**
    * Get the database column according to the aggregate ref.
    * @param col the specified aggregate ref.
    * @return the database column.
    */
   public DBColumn getColumn(AggregateRef col) {
      // Aggregate columns are named by UID, matching getColumnName(AggregateRef).
      return getColumn(col.getUID());
   }

   /**
    * Create a database column according to the column ref.
    * @param col the specified column ref.
    * @return the database column.
    */
   private DBColumn createColumn(ColumnRef col) {
      return new DBColumn(getColumnName(col), DBType.getType(col.getDataType()));
   }

   /**
    * Create a database column according to the group ref.
    * @param col the specified group ref.
    * @return the database column.
    */
   private DBColumn createColumn(GroupRef col) {
      return new DBColumn(getColumnName(col), DBType.getType(col.getDataType()));
   }

   /**
    * Create a database column according to the aggregate ref.
    * @param col the specified aggregate ref.
    * @return the database column.
    */
   private DBColumn createColumn(AggregateRef col) {
      return new DBColumn(getColumnName(col), DBType.getType(col.getDataType()));
   }

   /**
    * Get the database column name for the specified ref.
    * @param ref the column ref.
    */
   private String getColumnName(ColumnRef ref) {
      return ref.getName();
   }
      
   /**
    * Get the database column name for the specified ref.
    * @param ref the group ref.
    */
   private String getColumnName(GroupRef ref) {
      // Date grouping wins over a named group. Example: date group 3 on "Date" gives
      // "Date_date_3"; named group "G" on "Price" gives "Price_named_G".
      if(ref.getDateGroup() != 0) {
         return ref.getName() + "_date_" + ref.getDateGroup();
      }
      else {
         String name = ref.getNamedGroupAssembly();

         if(name != null) {
            return ref.getName() + "_named_" + name;
         }
         else {
            return ref.getName();
         }
      }
   }
      
   /**
    * Get the database column name for the specified ref.
    * @param ref the aggregate ref.
    */
   private String getColumnName(AggregateRef ref) {
      return ref.getUID();
   }
}
