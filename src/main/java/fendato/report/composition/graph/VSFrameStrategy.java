package fendato.report.composition.graph;

import fendato.graph.aesthetic.LegendFrame;
import fendato.uql.viewsheet.graph.VSAestheticRef;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;

/**
 * VSFrameStrategy gives the frames of one aesthetic (color, shape, size ...)
 * of a viewsheet chart: the field bound to the aesthetic, the frame of the
 * whole chart, and the frame of each aggregate where the aesthetic has one.
 */
public interface VSFrameStrategy {
   /**
    * Get the field bound to the aesthetic, or null.
    */
   public VSAestheticRef getAestheticRef();

   /**
    * Check if the aesthetic has a frame for the whole chart.
    */
   public boolean supportsGeneralFrame();

   /**
    * Get the frame of the whole chart.
    */
   public LegendFrame getGeneralFrame();

   /**
    * Check if the aesthetic has a frame per aggregate.
    */
   public boolean supportsFieldFrame();

   /**
    * Get the frame of an aggregate.
    */
   public LegendFrame getFieldFrame(VSChartAggregateRef aggregate);
}
