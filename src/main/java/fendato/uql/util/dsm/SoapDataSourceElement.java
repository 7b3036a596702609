/*
 * Records the attributes of one ds_soap element. In modify, it copies the attributes that were set
 * onto the named SOAP datasource from the repository, loads a server class by name when one is
 * given, then saves the datasource back under the same name.
 */
package fendato.uql.util.dsm;

import fendato.uql.XDataSource;
import fendato.uql.XRepository;
import fendato.uql.soap.SoapDataSource;

import org.apache.tools.ant.BuildException;

/**
 * soap datasource element modify routine
 *
 */
public class SoapDataSourceElement implements DataSourceElement {
   public String getType() {
      return XDataSource.SOAP;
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

   /**
    * As in the JDBC element, rlmodified marks that the attribute was given, so an omitted
    * requireLogin leaves the stored flag untouched rather than writing false.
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

   public void setServerclass(String sc) {
      this.serverclass = sc;
   }

   public String getServerclass() {
      return serverclass;
   }

   public void modify(XRepository rep) 
      throws Exception
   {
      if (name == null) {
         throw new BuildException("ds_soap name is null!");
      }

      SoapDataSource ds = (SoapDataSource) rep.getDataSource(name);

      if (ds == null) {
         throw new BuildException("ds_soap named " + name + " not found!");
      }

      if (rlmodified) {
         ds.setRequireLogin(requireLogin);
      }

      if (url != null) {
         ds.setURL(url);
      }

      if (user != null) {
         ds.setUser(user);
      }

      if (pass != null) {
         ds.setPassword(pass);
      }

      // Class.forName needs the class loadable by this class's loader; a missing class throws
      // ClassNotFoundException, which the task's execute wraps in a BuildException.
      if (serverclass != null) {
         ds.importInterface(Class.forName(serverclass));
      }

      rep.updateDataSource(ds, name);
   }

   String name;
   String url;
   boolean rlmodified;
   boolean requireLogin;
   String user;
   String pass;
   String serverclass;
}
