package fendato.report.composition.execution;

import fendato.uql.asset.MirrorTableAssembly;

/**
 * MirrorQuery runs a mirror table: the rows of the table it mirrors, with
 * the mirror's own conditions, grouping and sorting.
 */
public class MirrorQuery extends ComposedQuery {
   /**
    * Create the query of a mirror table.
    */
   public MirrorQuery(MirrorTableAssembly table, int mode, AssetQuerySandbox box,
                      boolean stable)
   {
      super(table, mode, box, stable);
   }
}
