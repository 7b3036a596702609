package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.uql.VariableTable;
import fendato.uql.asset.TableAssembly;
import fendato.util.DataCache;
import fendato.util.Tool;

import java.security.Principal;

/**
 * AssetDataCache keeps the data of worksheet tables for a while, so a table
 * of the same definition run again with the same variables for the same
 * user is not read again. Variable __CACHED_DATA__ set to false reads the
 * data anew.
 */
public class AssetDataCache {
   /**
    * Get the data of a table.
    * @param table the table.
    * @param box the sandbox of the worksheet.
    * @param vars variables for this run, or null.
    */
   public static TableLens getData(TableAssembly table, AssetQuerySandbox box,
                                   VariableTable vars) throws Exception
   {
      return getData(table, box, 0, false, -1L, vars);
   }

   /**
    * Get the data of a table.
    * @param mode the mode the query runs in.
    * @param stable true if the query runs for a stable (embedded) use.
    */
   public static TableLens getData(TableAssembly table, AssetQuerySandbox box, int mode,
                                   boolean stable, VariableTable vars) throws Exception
   {
      return getData(table, box, mode, stable, -1L, vars);
   }

   /**
    * Get the data of a table.
    * @param ts data read before this time is read again, -1 for any time.
    */
   public static TableLens getData(TableAssembly table, AssetQuerySandbox box, int mode,
                                   boolean stable, long ts, VariableTable vars)
      throws Exception
   {
      VariableTable all = (VariableTable) box.getVariableTable().clone();

      if(vars != null) {
         all.addAll(vars);
      }

      boolean cached = !"false".equals(String.valueOf(all.get("__CACHED_DATA__")));
      Key key = new Key(table, mode, all, box.getUser());
      Entry entry = cached ? (Entry) cache.get(key) : null;

      if(entry != null && (ts < 0 || entry.time >= ts)) {
         return entry.data;
      }

      TableLens data = AssetQuery.createAssetQuery(table, mode, box, stable, ts)
         .getTableLens(all);
      data.moreRows(Integer.MAX_VALUE);

      if(cached) {
         cache.put(key, new Entry(data));
      }

      return data;
   }

   /**
    * The data of a table and the time it was read.
    */
   private static class Entry {
      Entry(TableLens data) {
         this.data = data;
         this.time = System.currentTimeMillis();
      }

      final TableLens data;
      final long time;
   }

   /**
    * A table's definition, mode, variables and user.
    */
   private static class Key {
      Key(TableAssembly table, int mode, VariableTable vars, Principal user) {
         this.table = (TableAssembly) table.clone();
         this.mode = mode;
         this.vars = vars.toString();
         this.user = user == null ? null : user.getName();
      }

      @Override
      public boolean equals(Object obj) {
         if(!(obj instanceof Key)) {
            return false;
         }

         Key key = (Key) obj;
         return mode == key.mode && vars.equals(key.vars) && Tool.equals(user, key.user) &&
            table.equalsContent(key.table);
      }

      @Override
      public int hashCode() {
         return table.getContentCode() + vars.hashCode() + mode;
      }

      private final TableAssembly table;
      private final int mode;
      private final String vars;
      private final String user;
   }

   private static final DataCache cache = new DataCache(100, 600000L);
}
