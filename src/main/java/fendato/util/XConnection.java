package fendato.util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection a thread holds for its whole context (between the
 * initContext and destroyContext of a storage). It is handed to every
 * user in the thread, so closing it does nothing; the context gives it
 * back to its pool.
 */
public class XConnection implements Connection {
   /**
    * Wrap a connection.
    */
   public XConnection(Connection con) {
      this.con = con;
   }

   /**
    * Get the wrapped connection.
    */
   public Connection getConnection() {
      return con;
   }

   /**
    * Roll back the work the context did not commit.
    */
   public void clear() {
      try {
         if(con != null && !con.isClosed() && !con.getAutoCommit()) {
            con.rollback();
         }
      }
      catch(SQLException ex) {
         // the connection goes back to its pool, which checks it
      }
   }

   /**
    * Does nothing: the connection is kept until the context ends.
    */
   public void close() throws SQLException {
   }

   /**
    * Call the wrapped connection.
    */
   public Statement createStatement() throws SQLException {
      return con.createStatement();
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0) throws SQLException {
      return con.prepareStatement(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public CallableStatement prepareCall(String a0) throws SQLException {
      return con.prepareCall(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public String nativeSQL(String a0) throws SQLException {
      return con.nativeSQL(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void setAutoCommit(boolean a0) throws SQLException {
      con.setAutoCommit(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public boolean getAutoCommit() throws SQLException {
      return con.getAutoCommit();
   }

   /**
    * Call the wrapped connection.
    */
   public void commit() throws SQLException {
      con.commit();
   }

   /**
    * Call the wrapped connection.
    */
   public void rollback() throws SQLException {
      con.rollback();
   }

   /**
    * Call the wrapped connection.
    */
   public boolean isClosed() throws SQLException {
      return con.isClosed();
   }

   /**
    * Call the wrapped connection.
    */
   public DatabaseMetaData getMetaData() throws SQLException {
      return con.getMetaData();
   }

   /**
    * Call the wrapped connection.
    */
   public void setReadOnly(boolean a0) throws SQLException {
      con.setReadOnly(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public boolean isReadOnly() throws SQLException {
      return con.isReadOnly();
   }

   /**
    * Call the wrapped connection.
    */
   public void setCatalog(String a0) throws SQLException {
      con.setCatalog(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public String getCatalog() throws SQLException {
      return con.getCatalog();
   }

   /**
    * Call the wrapped connection.
    */
   public void setTransactionIsolation(int a0) throws SQLException {
      con.setTransactionIsolation(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public int getTransactionIsolation() throws SQLException {
      return con.getTransactionIsolation();
   }

   /**
    * Call the wrapped connection.
    */
   public SQLWarning getWarnings() throws SQLException {
      return con.getWarnings();
   }

   /**
    * Call the wrapped connection.
    */
   public void clearWarnings() throws SQLException {
      con.clearWarnings();
   }

   /**
    * Call the wrapped connection.
    */
   public Statement createStatement(int a0, int a1) throws SQLException {
      return con.createStatement(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
      return con.prepareStatement(a0, a1, a2);
   }

   /**
    * Call the wrapped connection.
    */
   public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
      return con.prepareCall(a0, a1, a2);
   }

   /**
    * Call the wrapped connection.
    */
   public Map<String, Class<?>> getTypeMap() throws SQLException {
      return con.getTypeMap();
   }

   /**
    * Call the wrapped connection.
    */
   public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
      con.setTypeMap(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void setHoldability(int a0) throws SQLException {
      con.setHoldability(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public int getHoldability() throws SQLException {
      return con.getHoldability();
   }

   /**
    * Call the wrapped connection.
    */
   public Savepoint setSavepoint() throws SQLException {
      return con.setSavepoint();
   }

   /**
    * Call the wrapped connection.
    */
   public Savepoint setSavepoint(String a0) throws SQLException {
      return con.setSavepoint(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void rollback(Savepoint a0) throws SQLException {
      con.rollback(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void releaseSavepoint(Savepoint a0) throws SQLException {
      con.releaseSavepoint(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public Statement createStatement(int a0, int a1, int a2) throws SQLException {
      return con.createStatement(a0, a1, a2);
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
      return con.prepareStatement(a0, a1, a2, a3);
   }

   /**
    * Call the wrapped connection.
    */
   public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
      return con.prepareCall(a0, a1, a2, a3);
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
      return con.prepareStatement(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
      return con.prepareStatement(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
      return con.prepareStatement(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public Clob createClob() throws SQLException {
      return con.createClob();
   }

   /**
    * Call the wrapped connection.
    */
   public Blob createBlob() throws SQLException {
      return con.createBlob();
   }

   /**
    * Call the wrapped connection.
    */
   public NClob createNClob() throws SQLException {
      return con.createNClob();
   }

   /**
    * Call the wrapped connection.
    */
   public SQLXML createSQLXML() throws SQLException {
      return con.createSQLXML();
   }

   /**
    * Call the wrapped connection.
    */
   public boolean isValid(int a0) throws SQLException {
      return con.isValid(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
      con.setClientInfo(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public void setClientInfo(Properties a0) throws SQLClientInfoException {
      con.setClientInfo(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public String getClientInfo(String a0) throws SQLException {
      return con.getClientInfo(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public Properties getClientInfo() throws SQLException {
      return con.getClientInfo();
   }

   /**
    * Call the wrapped connection.
    */
   public Array createArrayOf(String a0, Object[] a1) throws SQLException {
      return con.createArrayOf(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public Struct createStruct(String a0, Object[] a1) throws SQLException {
      return con.createStruct(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public void setSchema(String a0) throws SQLException {
      con.setSchema(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public String getSchema() throws SQLException {
      return con.getSchema();
   }

   /**
    * Call the wrapped connection.
    */
   public void abort(Executor a0) throws SQLException {
      con.abort(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
      con.setNetworkTimeout(a0, a1);
   }

   /**
    * Call the wrapped connection.
    */
   public int getNetworkTimeout() throws SQLException {
      return con.getNetworkTimeout();
   }

   /**
    * Call the wrapped connection.
    */
   public <T> T unwrap(Class<T> a0) throws SQLException {
      return con.unwrap(a0);
   }

   /**
    * Call the wrapped connection.
    */
   public boolean isWrapperFor(Class<?> a0) throws SQLException {
      return con.isWrapperFor(a0);
   }

   private Connection con;
}
