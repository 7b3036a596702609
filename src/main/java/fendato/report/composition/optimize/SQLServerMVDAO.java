/*
 * Creates, drops and lists SQL Server indexed views that back materialized views, working only
 * from each view's physical SQL text. Creation validates the SQL, adds a count_big(*) column, sets
 * session options, creates the view with schemabinding, and then builds a unique clustered index
 * over the output names of the group-by columns. Those index columns come from plain string scans
 * of the group-by clause and the select list, each split on top-level commas by a small quote- and
 * parenthesis-aware state machine. reload0 gathers the names of existing views that carry the
 * materialized-view prefix into mvs.
 */
package fendato.report.composition.optimize;

import fendato.sree.SreeLog;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.util.Catalog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLServerMVDAO extends MVDAO {
   /**
    * Constructor.
    * @param src datasource
    */
   protected SQLServerMVDAO(JDBCDataSource src) {
      super(src);

   }

   /**
    * The three statements run in order on one connection with a single commit at the end. The
    * session options must be in effect before the schemabound view is created and indexed. The
    * index is only attempted when SQL Server reports the view as indexable.
    */
   protected void createMV0(MaterializedView mv) throws Exception {
      String sql = mv.getPhysicalStatement();

      checkValidity(sql);

      String statement = addCountBig(sql);
      // Each option is changed only when it differs from the value that SQL Server requires for
      // creating an indexed view.
      String setInfo = " if sessionproperty('ARITHABORT') = 0 set ARITHABORT on" +
            " if sessionproperty('CONCAT_NULL_YIELDS_NULL') = 0 set CONCAT_NULL_YIELDS_NULL on" +
            " if sessionproperty('QUOTED_IDENTIFIER') = 0 set QUOTED_IDENTIFIER on" +
            " if sessionproperty('ANSI_NULLS') = 0 set ANSI_NULLS on" +
            " if sessionproperty('ANSI_PADDING') = 0 set ANSI_PADDING on" +
            " if sessionproperty('ANSI_WARNINGS') = 0 set ANSI_WARNINGS on" +
            " if sessionproperty('NUMERIC_ROUNDABORT') = 1 set NUMERIC_ROUNDABORT off";
      String createViewStatement = "create view " + mv.getName() + " with schemabinding as " + statement;
      // The index is named after the view plus "_index". For example, view V with "select a.x as X
      // ... group by a.x" gives "create unique clustered index V_index on V(X)".
      String createIndex = "if ObjectProperty(object_id('" + mv.getName() + "'),'IsIndexable') = 1" +
              " begin " +
             " create unique clustered index " + mv.getName() + "_index on " + mv.getName() +
              "("+ createIndexStatement(statement) + ") " + "end";

      Connection conn = getConnection();
      Statement stmt = null;

      try {
         stmt = conn.createStatement();
         stmt.execute(setInfo);
         stmt.execute(createViewStatement);
         stmt.execute(createIndex);
         conn.commit();
      }
      finally {
         // Runs in finally so the statement is closed and the connection released even when one of
         // the statements throws.
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }

   protected void disposeMV0(MaterializedView mv) throws Exception {
      String dropStatement = "Drop view " + mv.getName();
      Connection conn = getConnection();
      Statement stmt = null;

      try {
         stmt = conn.createStatement();
         stmt.execute(dropStatement);
         conn.commit();
      }
      finally {
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }

   /**
    * Errors are logged, not thrown, so a failing query leaves mvs holding only the names added
    * before the failure.
    */
   protected void reload0() {
      Connection conn = null;
      Statement stmt = null;

      try {
         conn = getConnection();

         String query = " select table_name from information_schema.views ";

         stmt = conn.createStatement();

         ResultSet res = stmt.executeQuery(query);

         while(res.next()) {
            String tableName = res.getString("table_name");

            if(tableName.startsWith(MaterializedView.FENDATO_MV_PREFIX)) {
               mvs.add(tableName);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         closeStatemment(stmt);
         releaseConnection(conn);
      }
   }

   /**
    * Maps each group-by expression to its output name through the select-list map. The set drops
    * repeats, so "group by a.x, a.x" yields a single column.
    */
   private String createIndexStatement(String sql) {
      String[] groupbyColumns = retrieveGroupbyColumns(sql);
      HashMap selectionColumns = retrieveSelectionColumns(sql);
      StringBuffer buffer = new StringBuffer();
      // in case of accidental group by of duplication field
      Set selectedSet = new HashSet();

      for(int i = 0; i < groupbyColumns.length; i++) {
         String columnString = (String) selectionColumns.get(groupbyColumns[i]);

         if(!selectedSet.contains(columnString)) {
            if(buffer.length() > 0) {
               buffer.append(',');
            }

            selectedSet.add(columnString);
            buffer.append(columnString);
         }
      }

      return buffer.toString();
   }

   private String[] retrieveGroupbyColumns(String sql) {
      // The offset 6 skips " group" or "\ngroup", and the offset 3 skips " by". For "... from t
      // group by a.x, b.y having ...", the text left after the having cut and trim is "a.x, b.y".
      sql = sql.substring(Math.max(sql.indexOf(" group "), sql.indexOf("\ngroup")) + 6);
      sql = sql.substring(sql.indexOf(" by ") + 3);

      int index = Math.max(sql.indexOf(" having "), sql.indexOf("\nhaving"));

      if(index != -1) {
         sql = sql.substring(0, index).trim();
      }

      String[] columns = splitColumns(sql);

      for(int i = 0; i < columns.length; i++) {
         columns[i] = columns[i].trim();
      }

      return columns;
   }

   private HashMap retrieveSelectionColumns(String sql) {
      String lsql = sql.toLowerCase().replace('\n', ' ').replace('\r', ' ');
      // The select list is the text between "select " and the first " from " or "\nfrom ".
      sql = sql.substring(sql.indexOf("select ") + 6,
                  Math.max(sql.indexOf(" from "), sql.indexOf("\nfrom ")));

      String[] columns = splitColumns(sql);
      HashMap map = new HashMap();

      // The map key is the expression exactly as written, and the value is its output name.
      // "sum(q) as total" maps to "total" (split at the last " as "), and "t.price" maps to
      // "price" (the part after the last dot). Group-by lookups must match these keys character
      // for character.
      for(int i = 0; i < columns.length; i++) {
         if(columns[i].indexOf(" as ") != -1) {
            int asPos = columns[i].lastIndexOf(" as ");

            map.put(columns[i].substring(0, asPos).trim(), columns[i].substring(asPos + 4).trim());
         }
         else {
            String column = columns[i].substring(columns[i].lastIndexOf(".") + 1);

            map.put(columns[i].trim(), column.trim());
         }
      }

      return map;
   }

   /**
    * Commas inside parentheses or inside single or double quotes don't split. The last item is
    * added when the final character is reached. For example, "a, f(b,c), 'x,y'" gives ["a",
    * "f(b,c)", "'x,y'"]. Null or empty input returns null.
    */
   private String[] splitColumns(String columnString) {
      if(columnString == null || columnString.length() == 0) {
         return null;
      }

      int size = columnString.length();
      int state = NORMAL;
      int position = -1;
      char ch;
      int brackets = 0;
      List list = new ArrayList();

      for(int i = 0; i < size; i++) {
         ch = columnString.charAt(i);

         switch(state) {
         case NORMAL:
            if(ch == ',') {
               if(brackets == 0) {
                  list.add(columnString.substring(position + 1, i).trim());
                  position = i;
               }
            }
            else if(ch == '\"') {
               state = DOUBLE_QUOTE;
            }
            else if(ch == '\'') {
               state = SINGLE_QUOTE;
            }
            else if(ch == '(') {
               brackets++;
            }
            else if(ch == ')') {
               brackets--;
            }

            break;
         case SINGLE_QUOTE:
            if(ch == '\'') {
               state = NORMAL;
            }

            break;
         case DOUBLE_QUOTE:
            if(ch == '\"') {
               state = NORMAL;
            }
         }

         if(i == size - 1) {
            list.add(columnString.substring(position + 1, size).trim());
            position = i;
         }
      }

      String[] columns = new String[list.size()];
      list.toArray(columns);

      return columns;
   }

   /**
    * SQL Server requires count_big(*) in an indexed view that uses group by. The column is
    * inserted just before the first " from ". That position is found in the lowered copy and
    * applied to the original text.
    */
   private String addCountBig(String sql) throws Exception {
      String lsql = sql.toLowerCase().replace('\n', ' ').replace('\r', ' ');

      if(lsql.indexOf("count_big(*)") >= 0) {
         return sql;
      }

      int pos = lsql.indexOf(" from ");
      String newsql = ",count_big(*) as inetsoftcnt" + sql.substring(pos);
      sql = sql.substring(0, pos) + newsql;

      return sql;
   }

   /**
    * Returns false for a null view or for any SQL that checkValidity rejects.
    */
   public boolean isValid(MaterializedView mv) {
      if(mv == null) {
         return false;
      }

      try {
         String sql = mv.getPhysicalStatement();

         checkValidity(sql);
      }
      catch(Exception ex) {
         return false;
      }

      return true;
   }

   /**
    * Rejects three cases: SQL starting with "select distinct", a second " from " (treated as a
    * subquery), and SQL with no " group by ". The last two use catalog messages.
    */
   private void checkValidity(String sql) throws Exception {
      sql = sql.toLowerCase().replace('\n', ' ').replace('\r', ' ');
      String DIST = "select distinct ";

      if(sql.startsWith(DIST)) {
         throw new Exception("Distinct is not supported!");
      }

      int index0 = sql.indexOf(" from ");
      int index1 = sql.indexOf(" from ", index0 + 1);
      Catalog catalog = Catalog.getCatalog();

      if(index1 >= 0) {
         throw new Exception(catalog.getString("common.report.mv.subquery"));
      }

      if(sql.indexOf(" group by ") < 0) {
         throw new Exception(catalog.getString("common.report.mv.groupby"));
      }
   }

   /**
    * States of the splitColumns scanner: outside quotes, inside single quotes, inside double
    * quotes.
    */
   private static final int NORMAL = 0;
   private static final int SINGLE_QUOTE = 1;
   private static final int DOUBLE_QUOTE = 2;
}
