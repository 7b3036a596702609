/*
 * Runs queries on JDBC data sources. execute casts the query, uses a login from the variables if
 * one is given, turns each $(name) into a ? parameter, and lets SQLHelper add the row limit. It
 * then runs the statement on a pooled connection and wraps the result in a JDBCTableNode, which
 * the query's selection may filter. One pool is created lazily and shared by every instance.
 * connect must run before getMetaData, which reads the data source connect stores, and both
 * execute and getMetaData give their connection back in a finally block.
 */
package fendato.uql.jdbc;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.uql.path.XSelection;
import fendato.uql.service.XHandler;
import fendato.util.Tool;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Vector;

/**
 * JDBCHandler runs the queries of JDBC data sources. The connections come
 * from a pool shared by all handlers. The variables $(name) of the SQL are
 * passed as statement parameters.
 */
public class JDBCHandler extends XHandler {
   /**
    * Get a pooled connection to a data source. The login of the data source
    * may be given for a user in the variables "_Db_User_NAME" and
    * "_Db_Password_NAME" when connecting.
    */
   public Connection getConnection(XDataSource ds, Principal user) {
      return getPool().getConnection(ds, user);
   }

   /**
    * Give a connection back to the pool.
    */
   public static void releaseConnection(XDataSource ds, Connection conn) {
      getPool().releaseConnection(ds, conn);
   }

   /**
    * Synchronized so concurrent first calls build only one pool. Sizes come from jdbc.pool.min and
    * jdbc.pool.max, defaulting to 1 and 15; a non-numeric value throws NumberFormatException.
    */
   private static synchronized ConnectionPool getPool() {
      if(pool == null) {
         int min = Integer.parseInt(ReportEnv.getProperty("jdbc.pool.min", "1"));
         int max = Integer.parseInt(ReportEnv.getProperty("jdbc.pool.max", "15"));
         pool = new JDBCConnectionPool(min, max);
      }

      return pool;
   }

   @Override
   public XNode execute(XQuery query, VariableTable vars) throws Exception {
      return execute(query, vars, null);
   }

   @Override
   public XNode execute(XQuery query, VariableTable vars, Principal user)
      throws Exception
   {
      JDBCQuery jquery = (JDBCQuery) query;
      JDBCDataSource ds = getDataSource(jquery.getDataSource(), vars);
      String sql = jquery.getSQLAsString();

      if(sql == null) {
         throw new Exception("Query has no SQL: " + query.getName());
      }

      prepareVariableTable(query, vars);

      // A "__HINT_MAX_ROWS__" variable overrides the query's own limit, e.g. a hint of "100" gives
      // max 100 whatever getMaxRows returns.
      Object hint = vars == null ? null : vars.get("__HINT_MAX_ROWS__");
      int max = hint != null ? Integer.parseInt(hint.toString()) : query.getMaxRows();
      Vector params = new Vector();
      // toStatement fills params in the order its ? markers appear, so the list must be built from
      // this same text before it is prepared.
      sql = SQLHelper.getSQLHelper(ds).getSQLWithMaxRows(toStatement(sql, vars, params), max);
      Connection conn = getConnection(ds, user);

      if(conn == null) {
         throw new Exception("Connection failed: " + ds.getName());
      }

      // The statement is closed by try-with-resources before the finally block returns the
      // connection to the pool.
      try(PreparedStatement stmt = conn.prepareStatement(sql)) {
         for(int i = 0; i < params.size(); i++) {
            stmt.setObject(i + 1, params.elementAt(i));
         }

         if(max > 0) {
            // The driver is asked for one row more than the limit, e.g. 101 rows for max 100; zero
            // or less sets no limit.
            stmt.setMaxRows(max + 1);
         }

         // A timeout of zero or less leaves the driver's default.
         if(query.getTimeout() > 0) {
            stmt.setQueryTimeout(query.getTimeout());
         }

         XTableNode table;

         try(ResultSet rs = stmt.executeQuery()) {
            table = new JDBCTableNode(rs, max);
         }

         XSelection sel = query.getSelection();

         if(sel != null) {
            table = sel.select(table);
         }

         table.setName(query.getName() == null ? "table" : query.getName());
         return table;
      }
      finally {
         releaseConnection(ds, conn);
      }
   }

   /**
    * Get the data source with the login given in the variables, if any.
    */
   private JDBCDataSource getDataSource(XDataSource source, VariableTable vars)
      throws Exception
   {
      JDBCDataSource ds = (JDBCDataSource) source;

      if(vars != null) {
         Object user = vars.get("_Db_User_" + ds.getName());
         Object pass = vars.get("_Db_Password_" + ds.getName());

         // Only a user variable switches the login; a missing password variable gives a null
         // password. A clone is changed rather than the given source, and since equals compares
         // user and password, the clone is not equal to a source with another login.
         if(user != null) {
            ds = (JDBCDataSource) ds.clone();
            ds.setRequireLogin(true);
            ds.setUser(user.toString());
            ds.setPassword(pass == null ? null : pass.toString());
         }
      }

      return ds;
   }

   /**
    * Replace the variables $(name) of the SQL by statement parameters,
    * adding their values to the parameter list. A variable holding an array
    * is a list of parameters, for "in ($(list))".
    */
   static String toStatement(String sql, VariableTable vars, Vector params)
      throws Exception
   {
      StringBuilder buf = new StringBuilder();
      int last = 0;

      // Each loop step copies the text before "$(" and replaces the variable. E.g. "id in ($(ids))
      // and x = $(x)" with ids = {1, 2} and x = 5 gives "id in (?,?) and x = ?" and params [1, 2,
      // 5]. An unclosed "$(" stops the scan and the rest is copied unchanged.
      for(int s = sql.indexOf("$("); s >= 0; s = sql.indexOf("$(", last)) {
         int e = sql.indexOf(')', s);

         if(e < 0) {
            break;
         }

         String name = sql.substring(s + 2, e).trim();
         Object val = vars == null ? null : vars.get(name);
         buf.append(sql, last, s);

         if(val instanceof Object[]) {
            Object[] arr = (Object[]) val;

            for(int i = 0; i < arr.length; i++) {
               // The comma goes before every element but the first; an empty array writes no
               // marker and adds no parameter.
               buf.append(i > 0 ? "," : "").append('?');
               params.addElement(arr[i]);
            }
         }
         else {
            buf.append('?');
            // A variable with no value, or no table at all, still becomes a marker with a null
            // parameter.
            params.addElement(val);
         }

         last = e + 1;
      }

      buf.append(sql.substring(last));
      return buf.toString();
   }

   @Override
   public void connect(XDataSource source, VariableTable vars) throws Exception {
      // Kept for getMetaData, which has no data source argument of its own.
      this.ds = getDataSource(source, vars);
   }

   @Override
   public void testDataSource(XDataSource source, VariableTable vars) throws Exception {
      JDBCDataSource jds = getDataSource(source, vars);
      // Opened outside the pool and closed at once, so a test takes no pooled connection.
      Connection conn = JDBCConnectionPool.createConnection0(jds);

      if(conn == null) {
         throw new Exception("Connection failed: " + jds.getName());
      }

      conn.close();
   }

   /**
    * Get the tables of the connected database, as children of a node of the
    * data source, each with its columns as children.
    */
   @Override
   public XNode getMetaData(XNode node) throws Exception {
      XNode root = new XNode(ds.getName());
      Connection conn = getConnection(ds, null);

      if(conn == null) {
         throw new Exception("Connection failed: " + ds.getName());
      }

      try {
         DatabaseMetaData meta = conn.getMetaData();

         try(ResultSet tables = meta.getTables(null, null, "%",
            new String[] {"TABLE", "VIEW"}))
         {
            while(tables.next()) {
               XNode table = new XNode(tables.getString("TABLE_NAME"));
               table.setAttribute("schema", tables.getString("TABLE_SCHEM"));
               table.setAttribute("type", tables.getString("TABLE_TYPE"));
               root.addChild(table);
            }
         }

         // Columns are read in a second pass, after the tables result set is closed, so only one
         // metadata result set is open at a time.
         for(int i = 0; i < root.getChildCount(); i++) {
            XNode table = root.getChild(i);

            try(ResultSet cols = meta.getColumns(null,
               (String) table.getAttribute("schema"), table.getName(), "%"))
            {
               while(cols.next()) {
                  XNode col = new XNode(cols.getString("COLUMN_NAME"));
                  col.setAttribute("type", cols.getString("TYPE_NAME"));
                  // The JDBC type code is mapped to a Java class and then to the data type name.
                  col.setAttribute("dtype",
                     Tool.getDataType(JDBCTableNode.getClass(cols.getInt("DATA_TYPE"))));
                  table.addChild(col);
               }
            }
         }
      }
      finally {
         releaseConnection(ds, conn);
      }

      return root;
   }

   @Override
   public void close() throws Exception {
   }

   /**
    * Static, so every handler shares it; it is only created inside the synchronized getPool.
    */
   private static ConnectionPool pool;
   private JDBCDataSource ds;
}
