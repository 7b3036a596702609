package fendato.uql.util;

import fendato.uql.erm.DataRef;
import fendato.uql.schema.XTypeNode;

/**
 * Tells the data type of a column.
 */
public interface DataTypeHelper {
   /**
    * Get the type of a column, or null if it is not known.
    */
   public XTypeNode getDataType(DataRef ref);
}
