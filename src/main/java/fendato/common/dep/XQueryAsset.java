package fendato.common.dep;

import fendato.uql.XQuery;
import fendato.uql.service.QueryRegistry;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XQueryAsset is a query of the query registry; it depends on its data
 * source.
 */
public class XQueryAsset extends XAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "XQUERY";
   }

   /**
    * Get the dependency on the data source of the query.
    */
   public XAssetDependency[] getDependencies() {
      XQuery query = QueryRegistry.getRegistry().getQuery(getPath());

      return query == null || query.getDataSource() == null ? new XAssetDependency[0] :
         XDataSourceAsset.getDependency(query.getDataSource().getName(), this);
   }

   /**
    * Check if the registry holds the query.
    */
   public boolean exists() {
      return QueryRegistry.getRegistry().getQuery(getPath()) != null;
   }

   /**
    * Write the query.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out, QueryRegistry.getRegistry().getQuery(getPath()));
   }

   /**
    * Add the query to the registry.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      XQuery query = (XQuery) XAssetUtil.readObject(in);

      if(isWritable(config)) {
         QueryRegistry registry = QueryRegistry.getRegistry();
         registry.setQuery(query);
         registry.save();
      }
   }
}
