package fendato.util.audit;

import fendato.report.ReportLog;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.db.DBConnectionPool;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AuditDAO abstract class. AuditDAO specifies the interface used for audit
 * DAO implementations.
 *
 */
public abstract class AuditDAO {

   /**
    * Reset the status and audit database SQL map.
    */
   public static void reset() {
      // The constructor calls this while already holding the lock; Java locks are reentrant, so
      // the nested call does not block.
      synchronized(sqlMap) {
         inited = false;
         sqlMap.clear();
      }
   }
   
   /**
    * Loads the shared statement map once per database type; DAOs that need no connection never
    * touch it.
    */
   public AuditDAO() {
      if(!requiresConnection()) {
         return;
      }

      synchronized(sqlMap) {
         // A DAO of another type discards the statements loaded for the previous type, so the map
         // only ever holds one type's SQL.
         if(!Tool.equals(getType(), dbtype)) {
            reset();
         }
         
         if(!inited) {
            try {
               // The resource name is relative, so it resolves against the package of the concrete
               // subclass that getClass() returns.
               InputStream in = getClass().getResourceAsStream(AUDIT_DB_SCHEMA);
               try {
                  Document doc = Tool.parseXML(in);
                  Element node = doc.getDocumentElement();
                  getScriptFromNode(node);
               }
               finally {
                  if(in != null) {
                     in.close();
                  }
               }
            }
            catch (Exception e) {
               ReportLog.print(e, ReportLog.ERROR);
            }
            
            // The flag is set even when loading failed, so loading is not retried until the type
            // changes or reset is called.
            inited = true;
            dbtype = getType();
         }
      }
   }

   /**
    * setUp and tearDown statements come from the element named by getType(), while check
    * statements come from the root and are shared by every type.
    */
   private void getScriptFromNode(Element node) {
      Element typeNode = Tool.getChildNodeByTagName(node, getType());
      NodeList nodeList = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(typeNode, NODE_SETUP),
         NODE_STATEMENT);
      int len = nodeList.getLength();
      ArrayList array = new ArrayList();

      for(int i = 0; i < len; i++) {
         Node nd = nodeList.item(i);
         if (!(nd instanceof Element)) {
             continue;
         }
         Element statement = (Element) nd;
         String state = Tool.getValue(statement,true,true);
         // Statements keep document order, and setUp and tearDown run them in that order.
         array.add(i, state);
      }
      sqlMap.put(NODE_SETUP, array);

      nodeList = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(typeNode,NODE_TEARDOWN),
         NODE_STATEMENT);
      len = nodeList.getLength();
      array = new ArrayList();

      for(int i = 0; i < len; i++) {
         Node nd = nodeList.item(i);
         if(nd instanceof Element) {
            Element statement = (Element)nd;
            String state = Tool.getValue(statement,true, true);
            array.add(i, state);
         }
      }
      sqlMap.put(NODE_TEARDOWN, array);

      nodeList = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(node, NODE_CHECK),
         NODE_STATEMENT);
      len = nodeList.getLength();
      array = new ArrayList();

      for(int i = 0; i < len; i++) {
         Node nd = nodeList.item(i);
         if(nd instanceof Element) {
            Element statement = (Element)nd;
            String state = Tool.getValue(statement, true, true);
            array.add(i, state);
         }
      }
      sqlMap.put(NODE_CHECK, array);
   }

   /**
    * Create a new database connection. This method is used to get
    * a new database connection.
    */
   protected Connection createConnection(){
      return (DBConnectionPool.getDBConnectionPool()).getConnection();
   }

   /**
    * Get database connection from pool.
    * @return the JDBC connection object.
    */
   Connection getConnection() {
      // One connection is reused across calls until dispose releases it.
      if(dbConn == null){
         dbConn = createConnection();
      }
      return dbConn;
   }

   /**
    * Check if a database connection is required.
    */
   public abstract boolean requiresConnection();


   /**
    * Indicates which kind of database is used to store audit information if
    * needed. Ex. SQLServer
    */
   public abstract String getType();

   /**
    * Create tables.
    */
   public void setUp() throws Exception {
      // All setUp statements run in one transaction, so they either all commit or all roll back. A
      // missing connection throws here, while deleteRecords returns quietly.
      getConnection();
      
      if(dbConn == null) {
         throw new RuntimeException(Catalog.getCatalog().getString("designer.deploy.connectionerror"));
      }

      ArrayList array = (ArrayList)sqlMap.get(NODE_SETUP);

      try {
         for(int i = 0; i < array.size(); i++) {
            executeUpdate((String)array.get(i));
         }

         dbConn.commit();
      }
      catch(Exception e) {
         try {
            // A failed rollback is ignored so that the original exception is the one rethrown.
            dbConn.rollback();
         }
         catch(Exception e2) {
         }

         throw e;
      }
      finally {
         dispose();
      }
   }

   /**
    * Delete the tables.
    */
   public void tearDown() throws Exception {
      getConnection();
      
      if(dbConn == null) {
         throw new RuntimeException(Catalog.getCatalog().getString("designer.deploy.connectionerror"));
      }

      ArrayList array = (ArrayList) sqlMap.get(NODE_TEARDOWN);

      try {
         for(int i = 0; i < array.size(); i++) {
            executeUpdate((String)array.get(i));
         }

         dbConn.commit();
      }
      catch(Exception e) {
         try {
            dbConn.rollback();
         }
         catch(Exception e2) {
         }

         throw e;
      }
      finally {
         dispose();
      }
   }

   /**
    * Delete all data from tables.
    * @param cutoffTimestamp only records which have time stamps earlier than
    * the cutoff date will be deleted.
    */
   public void deleteRecords(Date cutoffTimestamp) throws Exception {
      // Without a connection nothing is deleted and no error is raised.
      getConnection();
      
      if(dbConn == null){
         return;
      }

      try {
         // A null cutoff throws here, inside the try, so it is rolled back and rethrown. The
         // cutoff is bound as epoch milliseconds.
         long timestamp = cutoffTimestamp.getTime();
         // All four tables are purged in one transaction, and the connection is released
         // afterwards.
         executeDeleteStatement(DELETE_SR_SESSION, timestamp);
         executeDeleteStatement(DELETE_SR_EXECUTION, timestamp);
         executeDeleteStatement(DELETE_SR_QUERY, timestamp);
         executeDeleteStatement(DELETE_SR_ACTION, timestamp);

         dbConn.commit();
      }
      catch(Exception e) {
         try {
            dbConn.rollback();
         }
         catch(Exception e2) {
         }

         throw e;
      }
      finally {
         dispose();
      }
   }

   /**
    * Execute a prepared statement delete operation with provided sql and
    * a long type variable.
    */
   private void executeDeleteStatement(String sql, long time)
      throws Exception{
      // This returns the caller's open connection, so every delete shares the same transaction.
      getConnection();      
      PreparedStatement statement = dbConn.prepareStatement(sql);
      try {
         statement.setLong(1, time);
         statement.executeUpdate();
      }
      finally {
         statement.close();
      }
   }

   /**
    * Check is the database is usable by test queries.
    */
   public boolean isAvailable(){
      try {
         getConnection();
         
         if(dbConn == null) {
            return false;
         }

         // Only the first check statement runs. A missing or empty check list throws, which
         // reports the database as unavailable.
         ArrayList array = (ArrayList) sqlMap.get(NODE_CHECK);

         // ensure the transaction will not block other's
         dbConn.rollback();
         executeQuery((String) array.get(0));
         return true;
      }
      catch(Exception ex) {
         return false;
      }
      finally {
         dispose();
      }
   }

   /**
    * Execute sql statement to update the databases.
    * @param sql sql statement selecting the sql operation.
    */
   private void executeUpdate(String sql) throws Exception {
      getConnection();
      PreparedStatement statement = dbConn.prepareStatement(sql);
      try {
         statement.executeUpdate();
      }
      finally {
         statement.close();
      }
   }

   /**
    * Execute sql statement to query the databases.
    * @param sql sql statement selecting the sql querying operation.
    */
   private void executeQuery(String sql) throws Exception {
      getConnection();
      Statement statement = dbConn.createStatement();
      try {
         // The results are never read; the query only has to execute without error.
         statement.executeQuery(sql);
      }
      finally {
         statement.close();
      }
   }

   /**
    * Close database Connection.
    */
   public void dispose() {
      // Calling this again does nothing, because the field is cleared after the release.
      if(dbConn != null) {
         (DBConnectionPool.getDBConnectionPool()).releaseConnection(dbConn);
         dbConn = null;
      }
   }

   /**
    *  Close connection before this object is finalized.
    */
   protected void finalize() throws Throwable {
      // Returns the connection to the pool if the caller never called dispose.
      dispose();
      super.finalize();
   }

   // database connection
   private Connection dbConn;

   // Map to hold all the SQL statements
   private static HashMap sqlMap = new HashMap();
   // A boolean that indicates if the sqlMap is loaded
   private static boolean inited = false;
   // the db type for imported statement
   private static String dbtype = null;

   // SQL statements used while clearing audit tables
   private static final String DELETE_SR_SESSION =
      " delete from sr_session " +
      " where op_timestamp < ? ";

   /**
    * Each delete removes only rows strictly earlier than the cutoff; rows equal to it stay.
    */
   private static final String DELETE_SR_EXECUTION =
      "delete from  sr_execution where exec_timestamp < ?";

   private static final String DELETE_SR_QUERY =
       " delete from sr_query " +
       " where exec_timestamp < ? ";

   private static final String DELETE_SR_ACTION =
      "delete from sr_action where action_timestamp < ? ";

   /**
    * These names are matched case-insensitively against the configured database, but they must
    * match schema element names exactly.
    */
   public static final String SQL_SERVER_DAO = "SQLServer";
   public static final String VIRTUAL_DAO = "Virtual";
   public static final String ORACLE_DAO = "Oracle";
   public static final String DERBY_DAO = "Derby";
   public static final String DB2_DAO = "DB2";

   private static String AUDIT_DB_SCHEMA = "AuditDBSchema.xml";
   private static String NODE_SETUP = "setUp";
   private static String NODE_TEARDOWN = "tearDown";
   private static String NODE_CHECK = "check";
   private static String NODE_STATEMENT = "statement";
}
