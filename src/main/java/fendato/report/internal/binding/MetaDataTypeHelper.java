/*
 * Supplies column data types from a table lens: each data reference's attribute name is passed
 * with the lens to Util.createTypeNode.
 */
package fendato.report.internal.binding;

import fendato.report.TableLens;
import fendato.report.internal.Util;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.DataTypeHelper;

public class MetaDataTypeHelper implements DataTypeHelper {
   public MetaDataTypeHelper(TableLens table) {
      this.lens = table;
   }

   public XTypeNode getDataType(DataRef ref) {
      return Util.createTypeNode(lens, ref.getAttribute());
   }

   TableLens lens;
}
