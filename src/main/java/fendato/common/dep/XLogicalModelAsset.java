package fendato.common.dep;

import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XLogicalModel;

/**
 * XLogicalModelAsset is a logical model of a data model.
 */
public class XLogicalModelAsset extends DataModelAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "XLOGICALMODEL";
   }

   protected Object getItem(XDataModel model) {
      return model.getLogicalModel(getName());
   }

   protected void setItem(XDataModel model, Object item) {
      model.addLogicalModel((XLogicalModel) item);
   }
}
