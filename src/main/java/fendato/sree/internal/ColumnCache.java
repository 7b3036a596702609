package fendato.sree.internal;

import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.util.Tool;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ColumnCache keeps the distinct values of the columns of queries, which the
 * query pages offer to pick a condition value from. The values of a column
 * are read once, by running the query.
 */
public class ColumnCache {
   /**
    * Get the column cache of the server.
    */
   public static synchronized ColumnCache getColumnCache() {
      if(cache == null) {
         cache = new ColumnCache();
      }

      return cache;
   }

   /**
    * Get the distinct values of a column of a query, sorted.
    * @param query the query name.
    * @param column the column name.
    * @param user the user the query runs for.
    * @return the values, or null if the query or column is not found.
    */
   public synchronized Object[] getColumnData(String query, String column, Principal user)
      throws Exception
   {
      String key = query + "\n" + column + "\n" +
         (user == null ? "" : user.getName());
      Object[] data = (Object[]) values.get(key);

      if(data == null) {
         data = readColumn(query, column, user);

         if(data != null) {
            values.put(key, data);
         }
      }

      return data;
   }

   /**
    * Run a query and collect the distinct values of a column.
    */
   private Object[] readColumn(String query, String column, Principal user)
      throws Exception
   {
      XDataService service = XFactory.getDataService();
      XQuery xquery = XFactory.getRepository().getQuery(query);

      if(xquery == null) {
         return null;
      }

      Object session = service.bind(user);

      try {
         XNode node = service.execute(session, xquery, new VariableTable(), user);

         if(!(node instanceof XTableNode)) {
            return null;
         }

         XTableNode table = (XTableNode) node;
         int col = table.indexOfColumn(column);

         if(col < 0) {
            return null;
         }

         Set set = new LinkedHashSet();

         while(table.next()) {
            Object val = table.getObject(col);

            if(val != null) {
               set.add(val);
            }
         }

         Object[] data = new ArrayList(set).toArray();
         Tool.qsort(data, true);
         return data;
      }
      finally {
         service.close(session);
      }
   }

   private static ColumnCache cache;
   private Hashtable values = new Hashtable();
}
