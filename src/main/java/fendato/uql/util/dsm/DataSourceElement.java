package fendato.uql.util.dsm;

import fendato.uql.XRepository;

/**
 * A nested element of the datasourcemodify task, which changes the
 * settings of one data source of the registry.
 */
public interface DataSourceElement {
   /**
    * Get the type of the data source.
    */
   public String getType();

   /**
    * Get the name of the data source.
    */
   public String getName();

   /**
    * Change the data source in the repository and save it.
    */
   public void modify(XRepository rep) throws Exception;
}
