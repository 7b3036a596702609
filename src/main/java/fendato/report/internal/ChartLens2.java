package fendato.report.internal;

import fendato.report.ChartLens;

/**
 * Extended ChartLens interface.
 */
public interface ChartLens2 extends ChartLens {
   /**
    * Get an object.
    */
   public Object getDatasetObject(int index);
}
