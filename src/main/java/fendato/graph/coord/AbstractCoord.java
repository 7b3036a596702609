package fendato.graph.coord;

import fendato.graph.internal.GLog;
import fendato.graph.internal.ICoordinate;
import fendato.report.ReportLog;

import java.awt.geom.Rectangle2D;

/**
 * AbstractCoord is the base implementation of ICoordinate.
 * This implementation defines bounds for the coordinate,
 * and labels/ticks to be drawn for axes.
 */
public abstract class AbstractCoord implements ICoordinate {
   /**
    * Get the bounds for the coordinate.
    */
   public Rectangle2D getCoordBounds() {
      return cbounds;
   }

   /**
    * Set the bounds for the coordinate.
    */
   public void setCoordBounds(Rectangle2D cbounds) {
      this.cbounds = cbounds;
   }

   /**
    * Return true if the label for an axis is visible.
    */
   public boolean isAxisLabelVisible(int idx) {
      // One bit per axis index; Java uses only the low five bits of the shift, so index 32 aliases
      // index 0.
      return (axisVis & 1 << idx) != 0;
   }

   /**
    * Set the visibility of the label for an axis.
    */
   public void setAxisLabelVisible(int idx, boolean visible) {
      if(visible) {
         axisVis |= 1 << idx;
      }
      else {
         axisVis &= ~(1 << idx);
      }
   }

   /**
    * Return true if the tick for an axis is visible.
    */
   public boolean isAxisTickVisible(int idx) {
      return (tickVis & 1 << idx) != 0;
   }

   /**
    * Set the visibility of the tick for an axis.
    */
   public void setAxisTickVisible(int idx, boolean visible) {
      if(visible) {
         tickVis |= 1 << idx;
      }
      else {
         tickVis &= ~(1 << idx);
      }
   }

   @Override
   public Object clone() {
      try {
         // Shallow copy: the clone shares this cbounds rectangle.
         return super.clone();
      }
      catch(Exception e) {
         GLog.print(e, ReportLog.ERROR);
         // Callers get null if copying fails.
         return null;
      }
   }

   /**
    * Bits 0 to 23 start set, so those axes show by default; indices 24 to 31 start hidden.
    */
   private int axisVis = 0xffffff; // axis labels or not
   private int tickVis = 0xffffff; // ticks or not
   private Rectangle2D cbounds;
}
