package fendato.uql.viewsheet.graph;

/**
 * MergedVSChartInfo is the binding of a viewsheet chart whose measures are
 * merged into one element per point (such as the high, low and close of a
 * stock chart), so every field of it is drawn.
 */
public class MergedVSChartInfo extends VSChartInfo {
   /**
    * Create a chart binding without fields.
    */
   public MergedVSChartInfo() {
      super();
   }
}
