package fendato.common.dep;

import fendato.sree.internal.DataCycleManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * DataCycleAsset is a data cycle: the time conditions it runs on.
 */
public class DataCycleAsset extends XAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "DATACYCLE";
   }

   /**
    * A data cycle depends on no other asset.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   /**
    * Check if the data cycle exists.
    */
   public boolean exists() {
      return DataCycleManager.getDataCycleManager().getConditions(getPath()) != null;
   }

   /**
    * Write the conditions of the cycle.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out, DataCycleManager.getDataCycleManager().getConditions(getPath()));
   }

   /**
    * Set the conditions of the cycle.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      Vector conds = (Vector) XAssetUtil.readObject(in);

      if(isWritable(config)) {
         DataCycleManager mgr = DataCycleManager.getDataCycleManager();
         mgr.setConditions(getPath(), conds);
         mgr.save();
      }
   }
}
