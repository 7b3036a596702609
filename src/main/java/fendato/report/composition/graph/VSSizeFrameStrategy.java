/*
 * Supplies the size legend's frames by reading them from the chart info passed to the constructor.
 * Only one general frame is offered. Field frames and combined frames throw, and the summary frame
 * is null.
 */
package fendato.report.composition.graph;

import fendato.graph.aesthetic.LegendFrame;
import fendato.uql.viewsheet.graph.VSAestheticRef;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartInfo;

/**
 * VSSizeFrameStrategy provides size Frame related methods for
 * size aesthetic legend.
 */
public class VSSizeFrameStrategy implements VSFrameStrategy {
   public VSSizeFrameStrategy(VSChartInfo chartInfo) {
      this.info = chartInfo;
   }

   @Override
   public VSAestheticRef getAestheticRef() {
      // The size field and size frame are read from info on every call, so later changes to the
      // chart info show up here.
      return info.getSizeField();
   }

   @Override
   public boolean supportsGeneralFrame() {
      return true;
   }

   @Override
   public LegendFrame getGeneralFrame() {
      return info.getSizeFrame();
   }

   @Override
   public boolean supportsFieldFrame() {
      return false;
   }

   @Override
   public LegendFrame getFieldFrame(VSChartAggregateRef aggregate) {
      // supportsFieldFrame returns false, so callers that check it first never reach this throw.
      throw new RuntimeException("Unsupported method called!");
   }

   public LegendFrame createCombinedFrame(String[] names, LegendFrame[] frames) {
      throw new RuntimeException("Unsupported method called!");
   }

   public LegendFrame getSummaryFrame(VSChartAggregateRef aggregate) {
      return null;
   }

   private VSChartInfo info;
}
