package fendato.graph.guide.legend;

import fendato.graph.Visualizable;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * VLegends holds the legends of a graph, in their area beside the content.
 */
public class VLegends implements Visualizable {
   /**
    * Create the legends area.
    */
   public VLegends(Rectangle2D bounds) {
      this.bounds = bounds;
   }

   /**
    * Add a legend.
    */
   public void addLegend(VLegend legend) {
      legends.add(legend);
   }

   /**
    * Get the number of legends.
    */
   public int getLegendCount() {
      return legends.size();
   }

   /**
    * Get a legend.
    */
   public VLegend getLegend(int idx) {
      return legends.get(idx);
   }

   /**
    * Get the least width showing every legend: the widest legend.
    */
   public double getMinWidth() {
      double w = 0;

      for(VLegend legend : legends) {
         w = Math.max(w, legend.getBounds().getWidth());
      }

      return w;
   }

   /**
    * Get the least height showing every legend: the title and first item of
    * the tallest legend.
    */
   public double getMinHeight() {
      double h = 0;

      for(VLegend legend : legends) {
         h = Math.max(h, Math.min(legend.getBounds().getHeight(), VLegend.ROW_HEIGHT * 2));
      }

      return h;
   }

   /**
    * Get the bounds of the legends area.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the legends.
    */
   @Override
   public void paint(Graphics2D g) {
      for(VLegend legend : legends) {
         legend.paint(g);
      }
   }

   private List<VLegend> legends = new ArrayList<>();
   private Rectangle2D bounds;
}
