package fendato.common.dep;

import fendato.uql.erm.XDataModel;
import fendato.uql.service.DataSourceRegistry;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataModelAsset is a part of the data model of a data source (a logical
 * model, a physical view or a virtual private model); its path is the data
 * source name and the part name joined by '^'.
 */
abstract class DataModelAsset extends XAsset {
   /**
    * Get the part from the data model.
    */
   protected abstract Object getItem(XDataModel model);

   /**
    * Add the part to the data model.
    */
   protected abstract void setItem(XDataModel model, Object item);

   /**
    * Get the name of the data source.
    */
   protected String getDataSource() {
      return getPath().substring(0, Math.max(0, getPath().indexOf('^')));
   }

   /**
    * Get the name of the part.
    */
   protected String getName() {
      return getPath().substring(getPath().indexOf('^') + 1);
   }

   /**
    * Get the dependency on the data source.
    */
   public XAssetDependency[] getDependencies() {
      return XDataSourceAsset.getDependency(getDataSource(), this);
   }

   /**
    * Check if the data model holds the part.
    */
   public boolean exists() {
      XDataModel model = DataSourceRegistry.getRegistry().getDataModel(getDataSource());
      return model != null && getItem(model) != null;
   }

   /**
    * Write the part.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out,
         getItem(DataSourceRegistry.getRegistry().getDataModel(getDataSource())));
   }

   /**
    * Add the part to the data model of the data source.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      Object item = XAssetUtil.readObject(in);

      if(isWritable(config)) {
         DataSourceRegistry registry = DataSourceRegistry.getRegistry();
         XDataModel model = registry.getDataModel(getDataSource());

         if(model == null) {
            model = new XDataModel(getDataSource());
         }

         setItem(model, item);
         registry.setDataModel(model);
         registry.save();
      }
   }
}
