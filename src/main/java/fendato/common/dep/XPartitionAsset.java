package fendato.common.dep;

import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XPartition;

/**
 * XPartitionAsset is a physical view (partition) of a data model.
 */
public class XPartitionAsset extends DataModelAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "XPARTITION";
   }

   protected Object getItem(XDataModel model) {
      return model.getPartition(getName());
   }

   protected void setItem(XDataModel model, Object item) {
      model.addPartition((XPartition) item);
   }
}
