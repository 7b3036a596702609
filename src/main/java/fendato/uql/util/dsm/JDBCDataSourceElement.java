/*
 * Records the attributes of one ds_jdbc element. In modify, it applies only the attributes that
 * were set to the named JDBC datasource taken from the repository, then stores that datasource
 * back under the same name.
 */
package fendato.uql.util.dsm;

import fendato.uql.XDataSource;
import fendato.uql.XRepository;
import fendato.uql.jdbc.JDBCDataSource;

import org.apache.tools.ant.BuildException;

/**
 * jdbc datasource element modify routine
 *
 */
public class JDBCDataSourceElement implements DataSourceElement {
   public String getType() {
      return XDataSource.JDBC;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setURL(String url) {
      this.url = url;
   }

   public String getURL() {
      return url;
   }

   public void setDriver(String driver) {
      this.driver = driver;
   }

   public String getDriver() {
      return driver;
   }

   /**
    * requireLogin is a primitive with no unset state, so rlmodified records whether the attribute
    * was given at all; without it, an omitted attribute would force login off.
    */
   public void setRequireLogin(boolean rl) {
      this.rlmodified = true;
      this.requireLogin = rl;
   }

   public boolean isRequireLogin() {
      return requireLogin;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public String getUser() {
      return user;
   }

   public void setPassword(String pass) {
      this.pass = pass;
   }

   public String getPassword() {
      return pass;
   }

   public void setDefaultDB(String db) {
      this.defaultDB = db;
   }

   public String getDefaultDB() {
      return defaultDB;
   }

   /**
    * Fails with a BuildException when name is missing or the repository has no datasource by that
    * name, before anything is changed.
    */
   public void modify(XRepository rep) 
      throws Exception
   {
      if (name == null) {
         throw new BuildException("ds_jdbc name is null!");
      }

      JDBCDataSource ds = (JDBCDataSource) rep.getDataSource(name);

      if (ds == null) {
         throw new BuildException("ds_jdbc named " + name + " not found!");
      }

      // A null field means the attribute was absent, so the stored value is kept; for example,
      // with only url set, the driver, user, password and default database stay as they were.
      if (url != null) {
         ds.setURL(url);
      }

      if (driver != null) {
         ds.setDriver(driver);
      }

      if (rlmodified) {
         ds.setRequireLogin(requireLogin);
      }

      if (user != null) {
         ds.setUser(user);
      }

      if (pass != null) {
         ds.setPassword(pass);
      }

      if (defaultDB != null) {
         ds.setDefaultDatabase(defaultDB);
      }

      rep.updateDataSource(ds, name);
   }

   String name;
   String url;
   String driver;
   boolean rlmodified;
   boolean requireLogin;
   String user;
   String pass;
   String defaultDB;
}
