package fendato.uql.util.dsm;

import fendato.uql.XDataSource;
import fendato.uql.XRepository;
import fendato.uql.corba.CorbaDataSource;
import org.apache.tools.ant.BuildException;

/**
 * The ds_corba element of the datasourcemodify task: sets the naming
 * service of a CORBA data source.
 */
public class CorbaDataSourceElement implements DataSourceElement {
   @Override
   public String getType() {
      return XDataSource.CORBA;
   }

   /**
    * Set the name of the data source.
    */
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }

   /**
    * Set the naming service.
    */
   public void setNameService(String nameservice) {
      this.nameservice = nameservice;
   }

   /**
    * Set the host of the naming service.
    */
   public void setNameHost(String host) {
      this.host = host;
   }

   /**
    * Set the port of the naming service.
    */
   public void setNamePort(String port) {
      this.port = port;
   }

   @Override
   public void modify(XRepository rep) throws Exception {
      if(name == null) {
         throw new BuildException("ds_corba name is null!");
      }

      CorbaDataSource ds = (CorbaDataSource) rep.getDataSource(name);

      if(ds == null) {
         throw new BuildException("ds_corba named " + name + " not found!");
      }

      if(nameservice != null) {
         ds.setNameService(nameservice);
      }

      if(host != null) {
         ds.setNameHost(host);
      }

      if(port != null) {
         ds.setNamePort(port);
      }

      rep.updateDataSource(ds, name);
   }

   private String name;
   private String nameservice;
   private String host;
   private String port;
}
