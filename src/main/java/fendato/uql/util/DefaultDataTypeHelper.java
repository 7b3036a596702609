package fendato.uql.util;

import fendato.uql.erm.DataRef;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;

/**
 * DefaultDataTypeHelper gives the type of a column from the data type its
 * data reference holds.
 */
public class DefaultDataTypeHelper implements DataTypeHelper {
   /**
    * Get the type of a column.
    */
   @Override
   public XTypeNode getDataType(DataRef ref) {
      return XSchema.createPrimitiveType(ref.getName(), ref.getDataType());
   }
}
