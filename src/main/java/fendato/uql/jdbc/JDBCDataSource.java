package fendato.uql.jdbc;

import fendato.uql.XDataSource;
import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * JDBCDataSource is a database reached through a JDBC driver.
 */
public class JDBCDataSource extends XDataSource {
   /**
    * Database type of a source whose product is not known.
    */
   public static final int JDBC_ODBC = 0;
   /**
    * Oracle database type.
    */
   public static final int JDBC_ORACLE = 1;
   /**
    * Sybase database type.
    */
   public static final int JDBC_SYBASE = 2;
   /**
    * Informix database type.
    */
   public static final int JDBC_INFORMIX = 3;
   /**
    * DB2 database type.
    */
   public static final int JDBC_DB2 = 4;
   /**
    * MySQL database type.
    */
   public static final int JDBC_MYSQL = 5;
   /**
    * Ingres database type.
    */
   public static final int JDBC_INGRES = 6;
   /**
    * SQL Server database type.
    */
   public static final int JDBC_SQLSERVER = 7;
   /**
    * PostgreSQL database type.
    */
   public static final int JDBC_POSTGRESQL = 8;
   /**
    * Derby (Cloudscape) database type.
    */
   public static final int JDBC_DERBY = 9;
   /**
    * HSQLDB database type.
    */
   public static final int JDBC_HSQLDB = 10;

   // product names by type, matched against the JDBC url
   private static final String[][] PRODUCTS = {
      {"odbc", "odbc"}, {"oracle", "oracle"}, {"sybase", "sybase"},
      {"informix", "informix"}, {"db2", "db2"}, {"mysql", "mysql"},
      {"ingres", "ingres"}, {"sql server", "sqlserver"},
      {"postgresql", "postgresql"}, {"derby", "derby"}, {"hsqldb", "hsqldb"}};

   /**
    * Create a JDBC data source.
    */
   public JDBCDataSource() {
      super(JDBC);
   }

   /**
    * Get the JDBC url.
    */
   public String getURL() {
      return url;
   }

   /**
    * Set the JDBC url.
    */
   public void setURL(String url) {
      this.url = url;
   }

   /**
    * Get the driver class name.
    */
   public String getDriver() {
      return driver;
   }

   /**
    * Set the driver class name.
    */
   public void setDriver(String driver) {
      this.driver = driver;
   }

   /**
    * Check if the connection needs a user and password.
    */
   public boolean isRequireLogin() {
      return requireLogin;
   }

   /**
    * Set if the connection needs a user and password.
    */
   public void setRequireLogin(boolean requireLogin) {
      this.requireLogin = requireLogin;
   }

   /**
    * Get the user.
    */
   public String getUser() {
      return user;
   }

   /**
    * Set the user.
    */
   public void setUser(String user) {
      this.user = user;
   }

   /**
    * Get the password.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Set the password.
    */
   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Get the database (catalog) selected after connecting.
    */
   public String getDefaultDatabase() {
      return defaultDB;
   }

   /**
    * Set the database (catalog) selected after connecting.
    */
   public void setDefaultDatabase(String defaultDB) {
      this.defaultDB = defaultDB;
   }

   /**
    * Get the transaction isolation of the connections, -1 for the driver
    * default.
    */
   public int getTransactionIsolation() {
      return isolation;
   }

   /**
    * Set the transaction isolation of the connections.
    */
   public void setTransactionIsolation(int isolation) {
      this.isolation = isolation;
   }

   /**
    * Get the number of queries that may use one connection at a time.
    */
   public int getMaxCursor() {
      return maxCursor;
   }

   /**
    * Set if joins are written in ANSI syntax.
    */
   public void setAnsiJoin(boolean ansiJoin) {
      this.ansiJoin = ansiJoin;
   }

   /**
    * Get the database type, one of the JDBC_ constants, found from the
    * product named in the url.
    */
   public int getDatabaseType() {
      String str = url == null ? "" : url.toLowerCase();

      if(str.startsWith("jdbc:cloudscape:")) {
         return JDBC_DERBY;
      }

      if(str.startsWith("jdbc:jtds:") || str.startsWith("jdbc:microsoft:")) {
         str = "jdbc:" + str.substring(str.indexOf(':', 5) + 1);
      }

      for(int i = 1; i < PRODUCTS.length; i++) {
         if(str.startsWith("jdbc:" + PRODUCTS[i][1] + ":")) {
            return i;
         }
      }

      return JDBC_ODBC;
   }

   /**
    * Get the product name of the database type, e.g. "oracle" or
    * "sql server".
    */
   public String getDatabaseTypeString() {
      return PRODUCTS[getDatabaseType()][0];
   }

   /**
    * Read the data source settings.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      url = Tool.getAttribute(elem, "url");
      driver = Tool.getAttribute(elem, "driver");
      requireLogin = "true".equals(Tool.getAttribute(elem, "requireLogin"));
      user = Tool.getAttribute(elem, "user");
      String pass = Tool.getAttribute(elem, "password");
      password = pass == null ? null : Tool.unhashPassword(pass);
      defaultDB = Tool.getAttribute(elem, "defaultDB");
      String val = Tool.getAttribute(elem, "transactionIsolation");
      isolation = val == null ? -1 : Integer.parseInt(val);
      val = Tool.getAttribute(elem, "maxCursor");
      maxCursor = val == null ? 1 : Math.max(1, Integer.parseInt(val));
      ansiJoin = "true".equals(Tool.getAttribute(elem, "ansiJoin"));
      super.parseXML(elem);
   }

   /**
    * Write the data source settings.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<ds_jdbc url=\"" + Tool.escape(url == null ? "" : url) +
         "\" driver=\"" + Tool.escape(driver == null ? "" : driver) +
         "\" requireLogin=\"" + requireLogin + "\"");

      if(user != null) {
         writer.print(" user=\"" + Tool.escape(user) + "\"");
      }

      if(password != null) {
         writer.print(" password=\"" + Tool.escape(Tool.hashPassword(password)) + "\"");
      }

      if(defaultDB != null) {
         writer.print(" defaultDB=\"" + Tool.escape(defaultDB) + "\"");
      }

      writer.println(" transactionIsolation=\"" + isolation + "\" maxCursor=\"" +
         maxCursor + "\" ansiJoin=\"" + ansiJoin + "\">");
      super.writeXML(writer);
      writer.println("</ds_jdbc>");
   }

   /**
    * Data sources with the same name and connection settings are equal, so
    * they share a connection pool.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof JDBCDataSource)) {
         return false;
      }

      JDBCDataSource ds = (JDBCDataSource) obj;
      return Tool.equals(getName(), ds.getName()) && Tool.equals(url, ds.url) &&
         Tool.equals(driver, ds.driver) && requireLogin == ds.requireLogin &&
         Tool.equals(user, ds.user) && Tool.equals(password, ds.password) &&
         Tool.equals(defaultDB, ds.defaultDB) && isolation == ds.isolation;
   }

   @Override
   public int hashCode() {
      return (getName() == null ? 0 : getName().hashCode()) +
         (url == null ? 0 : url.hashCode());
   }

   private String url;
   private String driver;
   private boolean requireLogin = false;
   private String user;
   private String password;
   private String defaultDB;
   private int isolation = -1;
   private int maxCursor = 1;
   private boolean ansiJoin = false;
}
