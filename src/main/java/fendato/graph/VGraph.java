package fendato.graph;

import fendato.graph.coord.Coordinate;
import fendato.graph.guide.VTitle;
import fendato.graph.guide.axis.VAxis;
import fendato.graph.guide.legend.VLegends;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * VGraph is a graph laid out for drawing: the coordinate with its data set,
 * the visual objects of its elements (or sub graphs) in the plot area, its
 * axes, its axis titles and its legends.
 */
public class VGraph implements Visualizable, VContainer {
   /**
    * Create a graph of a coordinate.
    * @param coord the coordinate holding the data set and scales.
    * @param bounds the bounds of the whole graph.
    * @param plotBounds the bounds of the plot area.
    */
   public VGraph(Coordinate coord, Rectangle2D bounds, Rectangle2D plotBounds) {
      this.coord = coord;
      this.bounds = bounds;
      this.plotBounds = plotBounds;
   }

   /**
    * Get the coordinate.
    */
   public Coordinate getCoordinate() {
      return coord;
   }

   /**
    * Add a visual object to the plot area.
    */
   public void addVisual(Visualizable vo) {
      visuals.add(vo);
   }

   /**
    * Get the number of visual objects.
    */
   @Override
   public int getVisualCount() {
      return visuals.size();
   }

   /**
    * Get a visual object.
    */
   @Override
   public Visualizable getVisual(int idx) {
      return visuals.get(idx);
   }

   /**
    * Add an axis.
    */
   public void addAxis(VAxis axis) {
      axes.add(axis);
   }

   /**
    * Get the number of axes.
    */
   public int getAxisCount() {
      return axes.size();
   }

   /**
    * Get an axis.
    */
   public VAxis getAxis(int idx) {
      return axes.get(idx);
   }

   /**
    * Get the title of the x axis, or null for none.
    */
   public VTitle getXTitle() {
      return xtitle;
   }

   /**
    * Set the title of the x axis.
    */
   public void setXTitle(VTitle xtitle) {
      this.xtitle = xtitle;
   }

   /**
    * Get the title of the y axis, or null for none.
    */
   public VTitle getYTitle() {
      return ytitle;
   }

   /**
    * Set the title of the y axis.
    */
   public void setYTitle(VTitle ytitle) {
      this.ytitle = ytitle;
   }

   /**
    * Get the legends, or null for none.
    */
   public VLegends getVLegends() {
      return legends;
   }

   /**
    * Set the legends.
    */
   public void setVLegends(VLegends legends) {
      this.legends = legends;
   }

   /**
    * Get the bounds of the plot area.
    */
   public Rectangle2D getPlotBounds() {
      return plotBounds;
   }

   /**
    * Get the bounds of the content of the graph: the plot area with its axes
    * and titles.
    */
   public Rectangle2D getContentBounds() {
      Rectangle2D content = (Rectangle2D) plotBounds.clone();

      for(VAxis axis : axes) {
         content.add(axis.getBounds());
      }

      if(xtitle != null) {
         content.add(xtitle.getBounds());
      }

      if(ytitle != null) {
         content.add(ytitle.getBounds());
      }

      return content;
   }

   /**
    * Get the bounds of the whole graph.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Paint the axes, the visual objects and the titles.
    */
   @Override
   public void paint(Graphics2D g) {
      for(VAxis axis : axes) {
         axis.paint(g);
      }

      for(Visualizable vo : visuals) {
         vo.paint(g);
      }

      if(xtitle != null) {
         xtitle.paint(g);
      }

      if(ytitle != null) {
         ytitle.paint(g);
      }

      if(legends != null) {
         legends.paint(g);
      }
   }

   private Coordinate coord;
   private Rectangle2D bounds, plotBounds;
   private List<Visualizable> visuals = new ArrayList<>();
   private List<VAxis> axes = new ArrayList<>();
   private VTitle xtitle, ytitle;
   private VLegends legends;
}
