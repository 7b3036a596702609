package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.JDBCHandler;
import fendato.uql.service.DataSourceRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a abstract layer for different sub materialized view.
 */
public abstract class MVDAO {
   /**
    * Refresh immediately option.
    */
   public static final int REFRESH_IMMEDIATE = 0;
   /**
    * Refresh deferred option.
    */
   public static final int REFRESH_DEFERRED = 1;

   /**
    * Listen the refresh event of the data source registry.
    */
   static {
      DataSourceRegistry.getRegistry().addRefreshedListener(
         new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
               MVDAO.refresh();
            }
         }
      );
   }

   /**
    * Get a MVDAO for a specific mv.
    */
   public static MVDAO getMVDAO(MaterializedView mv) {
      int type = mv.getType();
      String ds = mv.getDataSource();

      return getMVDAO(type, ds == null ? null :
         DataSourceRegistry.getRegistry().getDataSource(ds));
   }

   /**
    * Get a MVDAO for database type.
    * @return MVDAO.
    */
   public synchronized static MVDAO getMVDAO(int type, XDataSource xds) {
      String dataSourceName = (type == 2) ?
         "" : xds == null ? "" : xds.getName();

      String key = type + "^" + dataSourceName;
      Object result = managerMap.get(key);

      if(result == null) {
         if(type == 2) {
            result = new EmbeddedMVDAO();
         }
         else {
            // Sub materialized view optimization works only on
            // ORACLE, SQL Server and DB2. Map default JDBC type to null
            // to prevent materialized view creation.
            if(xds instanceof JDBCDataSource) {
               JDBCDataSource jdbcxds = (JDBCDataSource) xds;
               switch(jdbcxds.getDatabaseType()) {
               case 1:
                  result = new OracleMVDAO(jdbcxds);
                  break;
               case 4:
                  result = new DB2MVDAO(jdbcxds);
                  break;
               case 7:
                  result = new SQLServerMVDAO(jdbcxds);
                  break;
               }
            }
         }

         if(result == null) {
            managerMap.put(key, "null");
         }
         else {
            managerMap.put(key, result);
         }
      }

      return result instanceof MVDAO ? (MVDAO) result : null;
   }

   /**
    * Create a MVDAO.
    */
   protected MVDAO(JDBCDataSource xds) {
      this.xds = xds;
      this.mvs = new ArrayList<>();

      if(xds != null) {
         try {
            XRepository repository = XFactory.getRepository();
            Object provider = repository.bind(System.getProperty("user.name"));
            handler = (JDBCHandler) repository.getHandler(provider, xds, null);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      reload();
   }

   /**
    * Refresh the MVDAO registry.
    */
   public synchronized static void refresh() {
      managerMap.clear();
   }

   /**
    * Get the XDataSource.
    * @return the data source.
    */
   public JDBCDataSource getDataSource() {
      return this.xds;
   }

   /**
    * Get mv names.
    */
   public String[] getMVNames() {
      String[] result = new String[this.mvs.size()];
      this.mvs.toArray(result);

      return result;
   }

   /**
    * Check if mv exists.
    */
   public boolean containsMV(String mvName) {
      return this.mvs.contains(mvName);
   }

   /**
    * Create a sub materialized view.
    */
   public void createMV(MaterializedView mv) throws Exception {
      createMV0(mv);
      this.mvs.add(mv.getName());
   }

   /**
    * Create a sub materialized view, the derived class will implement
    * this method.
    */
   protected abstract void createMV0(MaterializedView mv) throws Exception;

   /**
    * Dispose a sub materialized view.
    */
   public void disposeMV(MaterializedView mv) throws Exception {
      disposeMV0(mv);
      this.mvs.remove(mv.getName());
   }

   /**
    * Check if the sub mv is valid.
    */
   public boolean isValid(MaterializedView mv) {
      return true;
   }

   /**
    * Dispose a sub materialized view, the derived class will
    * implement this method.
    */
   protected abstract void disposeMV0(MaterializedView mv)
      throws Exception;

   /**
    * Get database connection.
    */
   protected Connection getConnection() throws Exception {
      Connection conn = handler == null ? null : handler.getConnection(
         this.xds, null);

      if(conn == null) {
         throw new Exception("Can't connect to database!");
      }

      return conn;
   }

   /**
    * Release the connection.
    */
   protected void releaseConnection(Connection connection) {
      if(connection != null) {
         try {
            JDBCHandler.releaseConnection(xds, connection);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }
   }

   /**
    * Close the statement.
    */
   protected void closeStatemment(Statement smt) {
      if(smt != null) {
         try {
            smt.close();
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Load materialized view information.
    */
   protected void reload() {
      this.mvs.clear();
      reload0();
   }

   /**
    * Load materialized view information, the derived class
    * will implement this method.
    */
   protected abstract void reload0();

   /**
    * Check if the views are refresh immediately.
    */
   protected boolean isRefreshImmediately() {
      String type = SreeEnv.getProperty("viewsheet.optimize.strategy", "1");
      return !"1".equals(type);
   }

   /**
    * The MVDAO registry.
    */
   private static Map managerMap = new HashMap();
   /**
    * Store the materalized view information.
    */
   protected List mvs;
   // data source.
   private JDBCDataSource xds;
   // jdbc handler
   private JDBCHandler handler;
}
