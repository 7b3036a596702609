package fendato.common.dep;

import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.erm.XDataModel;

/**
 * VirtualPrivateModelAsset is a virtual private model of a data model.
 */
public class VirtualPrivateModelAsset extends DataModelAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "VPM";
   }

   protected Object getItem(XDataModel model) {
      return model.getVirtualPrivateModel(getName());
   }

   protected void setItem(XDataModel model, Object item) {
      model.addVirtualPrivateModel((VirtualPrivateModel) item);
   }
}
