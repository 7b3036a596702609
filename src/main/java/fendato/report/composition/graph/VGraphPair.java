package fendato.report.composition.graph;

import fendato.graph.VGraph;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.LineFrame;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.graph.aesthetic.SizeFrame;
import fendato.graph.aesthetic.TextureFrame;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.guide.axis.DefaultAxis;
import fendato.graph.guide.axis.VAxis;
import fendato.graph.guide.legend.VLegend;
import fendato.graph.guide.legend.VLegends;
import fendato.graph.visual.GraphVO;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * VGraphPair holds the graph of a chart assembly laid out in the size of the
 * assembly, the same graph laid out in its real (preferred) size, and the
 * categorical visual model of its elements. It cuts the graph into the
 * images of its parts (plot area, titles, axes, legends) that the viewer
 * shows. A faceted graph holds a sub graph per cell, addressed by row and
 * column.
 */
public class VGraphPair {
   /**
    * Create a pair.
    * @param vgraph the graph in the size of the assembly, null if no graph.
    * @param rgraph the graph in its real size.
    * @param cmodel the categorical visual model of the elements.
    * @param msg the message for the user, or null.
    */
   public VGraphPair(VGraph vgraph, VGraph rgraph, VisualModel cmodel, String msg) {
      this.vgraph = vgraph;
      this.rgraph = rgraph == null ? vgraph : rgraph;
      this.cmodel = cmodel;
      this.msg = msg;
   }

   /**
    * Check if there is no graph, or a graph that draws nothing.
    */
   public boolean isEmpty() {
      return vgraph == null || vgraph.getVisualCount() == 0;
   }

   /**
    * Cancel the graph: a cancelled pair is not shown.
    */
   public void cancel() {
      cancelled = true;
   }

   /**
    * Check if the graph was cancelled.
    */
   public boolean isCancelled() {
      return cancelled;
   }

   /**
    * Get the message for the user, or null.
    */
   public String getUserMessage() {
      return msg;
   }

   /**
    * Get the graph in the size of the assembly, or null.
    */
   public VGraph getVGraph() {
      return vgraph;
   }

   /**
    * Get the graph in its real size.
    */
   public VGraph getRealSizeVGraph() {
      return rgraph;
   }

   /**
    * Get the categorical visual model of the elements.
    */
   public VisualModel getCategoricalModel() {
      return cmodel;
   }

   /**
    * Get the image of the plot area of a cell.
    */
   public BufferedImage getPlotImage(int r, int c) {
      VGraph graph = getCell(r, c);

      if(graph == null) {
         return null;
      }

      List<Visualizable> list = new ArrayList<>();

      for(int i = 0; i < graph.getVisualCount(); i++) {
         list.add(graph.getVisual(i));
      }

      return paint(graph.getPlotBounds(), list);
   }

   /**
    * Get the image of the x title of a cell.
    */
   public BufferedImage getXTitleImage(int r, int c) {
      VGraph graph = getCell(r, c);
      return graph == null ? null : paint(graph.getXTitle());
   }

   /**
    * Get the image of the y title of a cell.
    */
   public BufferedImage getYTitleImage(int r, int c) {
      VGraph graph = getCell(r, c);
      return graph == null ? null : paint(graph.getYTitle());
   }

   /**
    * Get the image of the x axis above the plot area of a cell.
    */
   public BufferedImage getTopXImage(int r, int c) {
      return paint(getAxis(r, c, "x", true));
   }

   /**
    * Get the image of the x axis below the plot area of a cell.
    */
   public BufferedImage getBottomXImage(int r, int c) {
      return paint(getAxis(r, c, "x", false));
   }

   /**
    * Get the image of the y axis left of the plot area of a cell.
    */
   public BufferedImage getLeftYImage(int r, int c) {
      return paint(getAxis(r, c, "y", true));
   }

   /**
    * Get the image of the y axis right of the plot area of a cell.
    */
   public BufferedImage getRightYImage(int r, int c) {
      return paint(getAxis(r, c, "y", false));
   }

   /**
    * Get the image of the title of a legend.
    * @param type the aesthetic of the legend: color, shape, size, texture
    * or line.
    */
   public BufferedImage getLegendTitleImage(String type, int r, int c) {
      VLegend legend = getLegend(type, r, c);
      return legend == null ? null : paint(legend.getTitle());
   }

   /**
    * Get the image of the items of a legend.
    * @param type the aesthetic of the legend: color, shape, size, texture
    * or line.
    */
   public BufferedImage getLegendContentImage(String type, int r, int c) {
      VLegend legend = getLegend(type, r, c);

      if(legend == null) {
         return null;
      }

      List<Visualizable> list = new ArrayList<>();
      Object[][] items = legend.getItems();

      for(int i = 0; i < items.length; i++) {
         for(int j = 0; j < items[i].length; j++) {
            if(items[i][j] != null) {
               list.add((Visualizable) items[i][j]);
            }
         }
      }

      return paint(legend.getContentBounds(), list);
   }

   /**
    * Get the legend of an aesthetic: of the cell if it has legends, else of
    * the graph.
    */
   private VLegend getLegend(String type, int r, int c) {
      VGraph graph = getCell(r, c);
      VLegends legends = graph != null && graph.getVLegends() != null ?
         graph.getVLegends() : vgraph == null ? null : vgraph.getVLegends();
      Class cls = "color".equals(type) ? ColorFrame.class :
         "shape".equals(type) ? ShapeFrame.class : "size".equals(type) ? SizeFrame.class :
         "texture".equals(type) ? TextureFrame.class :
         "line".equals(type) ? LineFrame.class : null;

      for(int i = 0; legends != null && cls != null && i < legends.getLegendCount(); i++) {
         if(cls.isInstance(legends.getLegend(i).getLegendFrame())) {
            return legends.getLegend(i);
         }
      }

      return null;
   }

   /**
    * Get the graph of a cell: the graph itself at 0, 0 when it has no sub
    * graphs, else the sub graph in row r (by distinct top edges) and column c
    * (by distinct left edges).
    */
   private VGraph getCell(int r, int c) {
      if(vgraph == null) {
         return null;
      }

      List<GraphVO> cells = new ArrayList<>();
      TreeSet<Double> ys = new TreeSet<>();
      TreeSet<Double> xs = new TreeSet<>();

      for(int i = 0; i < vgraph.getVisualCount(); i++) {
         if(vgraph.getVisual(i) instanceof GraphVO) {
            GraphVO vo = (GraphVO) vgraph.getVisual(i);
            cells.add(vo);
            ys.add(vo.getBounds().getY());
            xs.add(vo.getBounds().getX());
         }
      }

      if(cells.isEmpty()) {
         return r == 0 && c == 0 ? vgraph : null;
      }

      for(GraphVO vo : cells) {
         if(ys.headSet(vo.getBounds().getY()).size() == r &&
            xs.headSet(vo.getBounds().getX()).size() == c)
         {
            return vo.getVGraph();
         }
      }

      return null;
   }

   /**
    * Get an axis of a cell on a side of its plot area.
    * @param type "x" or "y".
    * @param before true for the top or left side.
    */
   private VAxis getAxis(int r, int c, String type, boolean before) {
      VGraph graph = getCell(r, c);

      if(graph == null) {
         return null;
      }

      Rectangle2D plot = graph.getPlotBounds();

      for(int i = 0; i < graph.getAxisCount(); i++) {
         VAxis axis = graph.getAxis(i);

         if(!(axis instanceof DefaultAxis) ||
            !type.equals(((DefaultAxis) axis).getAxisType()))
         {
            continue;
         }

         Rectangle2D b = axis.getBounds();
         boolean isbefore = "x".equals(type) ? b.getCenterY() < plot.getCenterY() :
            b.getCenterX() < plot.getCenterX();

         if(isbefore == before) {
            return axis;
         }
      }

      return null;
   }

   /**
    * Paint an object in an image of its bounds, null for no object.
    */
   private BufferedImage paint(Visualizable vo) {
      if(vo == null) {
         return null;
      }

      List<Visualizable> list = new ArrayList<>();
      list.add(vo);

      return paint(vo.getBounds(), list);
   }

   /**
    * Paint objects in an image of an area of the graph.
    */
   private BufferedImage paint(Rectangle2D area, List<Visualizable> list) {
      int w = Math.max(1, (int) Math.ceil(area.getWidth()));
      int h = Math.max(1, (int) Math.ceil(area.getHeight()));
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.translate(-area.getX(), -area.getY());

      for(Visualizable vo : list) {
         vo.paint(g);
      }

      g.dispose();

      return img;
   }

   private VGraph vgraph;
   private VGraph rgraph;
   private VisualModel cmodel;
   private String msg;
   private boolean cancelled;
}
