package fendato.uql.util.dsm;

import fendato.uql.XDataSource;
import fendato.uql.XRepository;
import fendato.uql.xml.XMLDataSource;
import org.apache.tools.ant.BuildException;

/**
 * The ds_xml element of the datasourcemodify task: sets the url of an XML
 * data source.
 */
public class XMLDataSourceElement implements DataSourceElement {
   @Override
   public String getType() {
      return XDataSource.XML;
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
    * Set the url.
    */
   public void setURL(String url) {
      this.url = url;
   }

   /**
    * Get the url.
    */
   public String getURL() {
      return url;
   }

   @Override
   public void modify(XRepository rep) throws Exception {
      if(name == null) {
         throw new BuildException("ds_" + getType() + " name is null!");
      }

      XDataSource ds = rep.getDataSource(name);

      if(!(ds instanceof XMLDataSource) || !getType().equals(ds.getType())) {
         throw new BuildException("ds_" + getType() + " named " + name + " not found!");
      }

      if(url != null) {
         ((XMLDataSource) ds).setURL(url);
      }

      rep.updateDataSource(ds, name);
   }

   private String name;
   private String url;
}
