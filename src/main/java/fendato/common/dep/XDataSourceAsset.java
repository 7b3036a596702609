package fendato.common.dep;

import fendato.uql.XDataSource;
import fendato.uql.service.DataSourceRegistry;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XDataSourceAsset is a data source of the data source registry.
 */
public class XDataSourceAsset extends XAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "XDATASOURCE";
   }

   /**
    * A data source depends on no other asset.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   /**
    * Check if the registry holds the data source.
    */
   public boolean exists() {
      return DataSourceRegistry.getRegistry().getDataSource(getPath()) != null;
   }

   /**
    * Write the data source.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out, DataSourceRegistry.getRegistry().getDataSource(getPath()));
   }

   /**
    * Add the data source to the registry.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      XDataSource source = (XDataSource) XAssetUtil.readObject(in);

      if(isWritable(config)) {
         DataSourceRegistry registry = DataSourceRegistry.getRegistry();
         registry.setDataSource(source);
         registry.save();
      }
   }

   /**
    * Get the dependency of an asset on a data source.
    */
   static XAssetDependency[] getDependency(String source, XAsset asset) {
      XDataSourceAsset ds = new XDataSourceAsset();
      ds.parseIdentifier(source, null);
      return new XAssetDependency[] {new XAssetDependency(ds, asset,
         asset.getType() + " " + asset.getPath() + " reads data source " + source)};
   }
}
