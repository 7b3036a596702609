package fendato.uql.viewsheet.graph;

import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSDimensionRef;

/**
 * VSChartDimensionRef is a dimension bound to a viewsheet chart.
 */
public class VSChartDimensionRef extends VSDimensionRef implements VSChartRef {
   /**
    * Create a dimension without a column.
    */
   public VSChartDimensionRef() {
      super();
   }

   /**
    * Create a dimension of a column.
    */
   public VSChartDimensionRef(DataRef ref) {
      super(ref);
   }
}
