package fendato.graph.visual;

import fendato.graph.VGraph;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * GraphVO is the visual object of a sub graph of a graph (a facet cell).
 */
public class GraphVO extends VisualObject {
   /**
    * Create the object of a sub graph.
    */
   public GraphVO(VGraph graph) {
      this.graph = graph;
   }

   /**
    * Get the sub graph.
    */
   public VGraph getVGraph() {
      return graph;
   }

   /**
    * Get the bounds of the sub graph.
    */
   @Override
   public Rectangle2D getBounds() {
      return graph.getBounds();
   }

   /**
    * Paint the sub graph.
    */
   @Override
   public void paint(Graphics2D g) {
      graph.paint(g);
   }

   private VGraph graph;
}
