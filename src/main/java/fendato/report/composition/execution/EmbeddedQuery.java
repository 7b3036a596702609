package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.internal.table.XTableLens;
import fendato.uql.VariableTable;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.util.XEmbeddedTable;

/**
 * EmbeddedQuery runs an embedded table: its base data is the data the
 * worksheet holds for it.
 */
public class EmbeddedQuery extends AssetQuery {
   /**
    * Create the query of an embedded table.
    */
   public EmbeddedQuery(EmbeddedTableAssembly table, int mode, AssetQuerySandbox box,
                        boolean stable)
   {
      super(mode, box, stable);
      this.table = table;
   }

   @Override
   protected TableAssembly getTable() {
      return table;
   }

   /**
    * Get the embedded data, its header row first.
    */
   @Override
   protected TableLens getBaseTableLens(VariableTable vars) throws Exception {
      XEmbeddedTable data = table.getEmbeddedData();
      return new XTableLens(data == null ? new XEmbeddedTable() : data);
   }

   private EmbeddedTableAssembly table;
}
