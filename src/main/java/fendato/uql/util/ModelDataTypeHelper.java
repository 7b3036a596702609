package fendato.uql.util;

import fendato.uql.erm.DataRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import java.util.Enumeration;

/**
 * Tells the data types of the attributes of the entities of a data model.
 */
public class ModelDataTypeHelper implements DataTypeHelper {
   /**
    * Create the helper of a data model.
    */
   public ModelDataTypeHelper(XDataModel model) {
      this.model = model;
   }

   /**
    * Get the data model.
    */
   public XDataModel getModel() {
      return model;
   }

   /**
    * Get the type of an attribute of an entity, found in the logical models
    * of the data model.
    */
   @Override
   public XTypeNode getDataType(DataRef ref) {
      for(Enumeration names = model.getLogicalModelNames(); names.hasMoreElements();) {
         XLogicalModel lmodel = model.getLogicalModel((String) names.nextElement());
         XEntity entity = lmodel.getEntity(ref.getEntity());
         XAttribute attr = entity == null ? null : entity.getAttribute(ref.getAttribute());

         if(attr != null) {
            return XSchema.createPrimitiveType(attr.getName(), attr.getDataType());
         }
      }

      return null;
   }

   private XDataModel model;
}
