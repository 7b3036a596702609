package fendato.graph;

import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.Coordinate;
import fendato.graph.coord.FacetCoord;
import fendato.graph.coord.PolarCoord;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.data.SubDataSet;
import fendato.graph.element.GraphElement;
import fendato.graph.guide.axis.DefaultAxis;
import fendato.graph.scale.Scale;
import fendato.graph.visual.GraphVO;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EGraph is the definition of a graph: its elements and the coordinate
 * they are plotted in, from which a graph is laid out (VGraph) over a data
 * set.
 */
public class EGraph implements Serializable {
   /**
    * Add an element.
    */
   public void addElement(GraphElement elem) {
      elements.add(elem);
   }

   /**
    * Get the number of elements.
    */
   public int getElementCount() {
      return elements.size();
   }

   /**
    * Get an element.
    */
   public GraphElement getElement(int idx) {
      return elements.get(idx);
   }

   /**
    * Get the coordinate the elements are plotted in.
    */
   public Coordinate getCoordinate() {
      return coord;
   }

   /**
    * Set the coordinate: a rectangular coordinate, or a facet of one.
    */
   public void setCoordinate(Coordinate coord) {
      this.coord = coord;
   }

   /**
    * Lay out the graph over a data set: the scales take their ranges from
    * the data, the axes go left of and below the plot area, and each element
    * adds its visual objects. A facet lays out a sub graph (a GraphVO) per
    * cell of its outer scales, each over the rows of its values, below the
    * axis of the outer x values and right of that of the outer y values.
    * @param data the data set.
    * @param bounds the bounds of the whole graph.
    * @return the graph, null if there is no coordinate.
    */
   public VGraph createVGraph(DataSet data, Rectangle2D bounds) {
      if(coord == null) {
         return null;
      }

      coord.setDataSet(data);

      if(!(coord instanceof FacetCoord)) {
         return layout((RectCoord) coord, data, bounds);
      }

      FacetCoord facet = (FacetCoord) coord;
      Scale ox = facet.getOuterCoordinate().getXScale();
      Scale oy = facet.getOuterCoordinate().getYScale();
      double top = ox == null ? 0 : OUTER_SIZE;
      double left = oy == null ? 0 : OUTER_SIZE * 3;
      Rectangle2D plot = new Rectangle2D.Double(
         bounds.getX() + left, bounds.getY() + top, Math.max(1, bounds.getWidth() - left),
         Math.max(1, bounds.getHeight() - top));
      VGraph vgraph = new VGraph(coord, bounds, plot);
      Object[] xvals = ox == null ? new Object[] {null} : ox.getLabels();
      Object[] yvals = oy == null ? new Object[] {null} : oy.getLabels();
      double cw = plot.getWidth() / Math.max(1, xvals.length);
      double ch = plot.getHeight() / Math.max(1, yvals.length);

      if(ox != null) {
         vgraph.addAxis(new DefaultAxis(ox, "x", new Rectangle2D.Double(
            plot.getX(), bounds.getY(), plot.getWidth(), top)));
      }

      if(oy != null) {
         vgraph.addAxis(new DefaultAxis(oy, "y", new Rectangle2D.Double(
            bounds.getX(), plot.getY(), left, plot.getHeight())));
      }

      for(int r = 0; r < yvals.length; r++) {
         for(int c = 0; c < xvals.length; c++) {
            Map<String, Object> cond = new HashMap<>();

            if(ox != null) {
               cond.put(ox.getFields()[ox.getFields().length - 1], xvals[c]);
            }

            if(oy != null) {
               // the outer y values go from the bottom up, as a y scale does
               cond.put(oy.getFields()[oy.getFields().length - 1], yvals[yvals.length - 1 - r]);
            }

            RectCoord cell = (RectCoord) facet.getInnerCoordinate().clone();
            Rectangle2D cb = new Rectangle2D.Double(plot.getX() + c * cw, plot.getY() + r * ch,
                                                    cw, ch);
            vgraph.addVisual(new GraphVO(layout(cell, new SubDataSet(data, cond), cb)));
         }
      }

      return vgraph;
   }

   /**
    * Lay out the elements in a rectangular coordinate, its scales
    * initialized.
    */
   private VGraph layout(RectCoord rcoord, DataSet data, Rectangle2D bounds) {
      // a pie has no axes
      boolean polar = rcoord instanceof PolarCoord;
      Scale xscale = polar ? null : rcoord.getXScale();
      Scale yscale = polar ? null : rcoord.getYScale();
      double left = yscale == null ? GAP : AXIS_WIDTH;
      double bottom = xscale == null ? GAP : AXIS_HEIGHT;
      Rectangle2D plot = new Rectangle2D.Double(
         bounds.getX() + left, bounds.getY() + GAP,
         Math.max(1, bounds.getWidth() - left - GAP),
         Math.max(1, bounds.getHeight() - bottom - GAP));
      VGraph vgraph = new VGraph(rcoord, bounds, plot);
      Map<Object, Double> stacks = new HashMap<>();

      rcoord.setCoordBounds(plot);

      if(xscale != null) {
         vgraph.addAxis(new DefaultAxis(xscale, "x", new Rectangle2D.Double(
            plot.getX(), plot.getMaxY(), plot.getWidth(), AXIS_HEIGHT)));
      }

      if(yscale != null) {
         vgraph.addAxis(new DefaultAxis(yscale, "y", new Rectangle2D.Double(
            plot.getX() - AXIS_WIDTH, plot.getY(), AXIS_WIDTH, plot.getHeight())));
      }

      for(GraphElement elem : elements) {
         VisualModel model = new VisualModel(data, elem.getColorFrame(), elem.getSizeFrame(),
            elem.getShapeFrame(), elem.getTextureFrame(), elem.getLineFrame());
         elem.createVisuals(vgraph, rcoord, data, model, stacks);
      }

      return vgraph;
   }

   private static final double AXIS_WIDTH = 50;
   private static final double AXIS_HEIGHT = 24;
   private static final double OUTER_SIZE = 20;
   private static final double GAP = 6;
   private List<GraphElement> elements = new ArrayList<>();
   private Coordinate coord;
}
