package fendato.uql.viewsheet.graph;

/**
 * DefaultVSChartInfo is the binding of a viewsheet chart of the common
 * types (bars, lines, points, pies ...): x, y and group fields and the
 * aesthetic fields.
 */
public class DefaultVSChartInfo extends VSChartInfo {
   /**
    * Create a chart binding without fields, of the type derived from them.
    */
   public DefaultVSChartInfo() {
      super();
   }
}
