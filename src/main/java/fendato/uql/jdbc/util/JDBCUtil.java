package fendato.uql.jdbc.util;

import fendato.report.ReportLog;
import fendato.uql.jdbc.JDBCDataSource;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Helpers of the JDBC data sources.
 */
public class JDBCUtil {
   /**
    * Get the SQL Server release of a data source, such as "2000" or "2005",
    * read once from the database and kept by url.
    */
   public static String getSQLServerVersion(JDBCDataSource ds) {
      String url = ds.getURL();
      String version = (String) versions.get(url);

      if(version != null) {
         return version;
      }

      Properties props = new Properties();

      if(ds.isRequireLogin() && ds.getUser() != null) {
         props.put("user", ds.getUser());
         props.put("password", ds.getPassword() == null ? "" : ds.getPassword());
      }

      try(Connection conn = DriverManager.getConnection(url, props)) {
         String pversion = conn.getMetaData().getDatabaseProductVersion();
         int major = Integer.parseInt(pversion.substring(0, pversion.indexOf('.')));
         version = major <= 8 ? "SQL Server 2000" : major == 9 ? "SQL Server 2005" :
            "SQL Server " + pversion;
         versions.put(url, version);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return version;
   }

   private static Hashtable versions = new Hashtable();
}
