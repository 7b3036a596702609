package fendato.graph.element;

import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.LineFrame;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.graph.aesthetic.SizeFrame;
import fendato.graph.aesthetic.TextFrame;
import fendato.graph.aesthetic.TextureFrame;

import fendato.graph.VGraph;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.geometry.ElementGeometry;
import fendato.graph.scale.Scale;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GraphElement is an element of a graph definition (bars, lines, points
 * ...) with the frames giving the aesthetics of what it draws; a null frame
 * gives the default of its kind.
 */
public abstract class GraphElement implements Serializable {
   /**
    * Add a dimension: the column placing the objects along the axis of the
    * scale that holds no variable (the last one added is plotted).
    */
   public void addDim(String dim) {
      dims.add(dim);
   }

   /**
    * Get the dimensions.
    */
   public String[] getDims() {
      return dims.toArray(new String[0]);
   }

   /**
    * Add a variable: a measure column drawn by the element.
    */
   public void addVar(String var) {
      vars.add(var);
   }

   /**
    * Get the variables.
    */
   public String[] getVars() {
      return vars.toArray(new String[0]);
   }

   /**
    * Set a hint (such as "editable" or "_fake_").
    */
   public void setHint(String name, Object val) {
      hints.put(name, val);
   }

   /**
    * Get a hint.
    */
   public Object getHint(String name) {
      return hints.get(name);
   }

   /**
    * Check if the values of the element are stacked on those drawn before
    * at the same position.
    */
   public boolean isStack() {
      return stack;
   }

   /**
    * Set if the values are stacked.
    */
   public void setStack(boolean stack) {
      this.stack = stack;
   }

   /**
    * Add the visual objects of the element to a graph.
    * @param vgraph the graph laid out.
    * @param coord the coordinate placing the values, its bounds set.
    * @param data the data set of the coordinate.
    * @param model the visual model giving the aesthetics.
    * @param stacks the tops of the stacked values so far, by position.
    */
   public abstract void createVisuals(VGraph vgraph, RectCoord coord, DataSet data,
                                      VisualModel model, Map<Object, Double> stacks);

   /**
    * Check if the variables are plotted on the y scale (the objects stand
    * up): unless the x scale holds them.
    */
   protected boolean isVertical(RectCoord coord) {
      Scale x = coord.getXScale();
      return vars.isEmpty() || x == null || !contains(x.getFields(), vars.get(0));
   }

   /**
    * Get the position of a row on the scale of the dimension; the middle of
    * the scale if the element has no dimension on it.
    */
   protected double getDimPosition(RectCoord coord, DataSet data, int row) {
      Scale scale = isVertical(coord) ? coord.getXScale() : coord.getYScale();

      if(scale == null) {
         return 0;
      }

      String dim = dims.isEmpty() ? null : dims.get(dims.size() - 1);

      if(dim == null || !contains(scale.getFields(), dim)) {
         return (scale.getMin() + scale.getMax()) / 2;
      }

      return scale.map(data.getData(dim, row));
   }

   /**
    * Get the position of a value on the scale of the variables.
    */
   protected double getVarPosition(RectCoord coord, Object val) {
      Scale scale = isVertical(coord) ? coord.getYScale() : coord.getXScale();
      return scale == null ? 0 : scale.map(val);
   }

   /**
    * Get the lowest position of the scale of the variables, where bars and
    * areas start (zero where the scale covers it).
    */
   protected double getBasePosition(RectCoord coord) {
      Scale scale = isVertical(coord) ? coord.getYScale() : coord.getXScale();

      if(scale == null) {
         return 0;
      }

      double zero = scale.map(Double.valueOf(0));
      return Double.isNaN(zero) || zero < scale.getMin() ? scale.getMin() : zero;
   }

   /**
    * Get the point of a dimension and a variable position.
    */
   protected Point2D getPoint(RectCoord coord, double dpos, double vpos) {
      return isVertical(coord) ? coord.getPosition(dpos, vpos) :
         coord.getPosition(vpos, dpos);
   }

   /**
    * Get the length in the bounds of one unit of the dimension scale.
    */
   protected double getDimUnitLength(RectCoord coord) {
      return coord.getUnitLength(isVertical(coord));
   }

   /**
    * Make the geometry of rows of a variable.
    */
   protected ElementGeometry createGeometry(String var, int[] rows, VisualModel model) {
      return new ElementGeometry(var, rows, model);
   }

   /**
    * Get the rows of the data whose value of a variable and dimension is
    * placed (not missing), in the order of their dimension position.
    */
   protected int[] getRows(RectCoord coord, DataSet data, String var) {
      List<Integer> list = new ArrayList<>();

      for(int r = 0; r < data.getRowCount(); r++) {
         if(!Double.isNaN(getDimPosition(coord, data, r)) &&
            !Double.isNaN(getVarPosition(coord, data.getData(var, r))))
         {
            list.add(r);
         }
      }

      list.sort((a, b) -> Double.compare(getDimPosition(coord, data, a),
                                         getDimPosition(coord, data, b)));
      int[] rows = new int[list.size()];

      for(int i = 0; i < rows.length; i++) {
         rows[i] = list.get(i);
      }

      return rows;
   }

   /**
    * Get the value of a row, stacked on the values before it at its
    * position if the element stacks: the start and end positions.
    */
   protected double[] getRange(RectCoord coord, DataSet data, String var, int row,
                               Map<Object, Double> stacks)
   {
      double base = getBasePosition(coord);
      Object val = data.getData(var, row);

      if(!stack || !(val instanceof Number)) {
         return new double[] {base, getVarPosition(coord, val)};
      }

      Double key = getDimPosition(coord, data, row);
      Double top = stacks.get(key);
      double from = top == null ? 0 : top;
      double to = from + ((Number) val).doubleValue();

      stacks.put(key, to);
      return new double[] {top == null ? base : getVarPosition(coord, from),
                           getVarPosition(coord, to)};
   }

   private static boolean contains(String[] arr, String name) {
      for(int i = 0; arr != null && i < arr.length; i++) {
         if(arr[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   private List<String> dims = new ArrayList<>();
   private List<String> vars = new ArrayList<>();
   private Map<String, Object> hints = new HashMap<>();
   private boolean stack;
   /**
    * Get the color frame.
    */
   public ColorFrame getColorFrame() {
      return colors;
   }

   /**
    * Set the color frame.
    */
   public void setColorFrame(ColorFrame colors) {
      this.colors = colors;
   }

   /**
    * Get the size frame.
    */
   public SizeFrame getSizeFrame() {
      return sizes;
   }

   /**
    * Set the size frame.
    */
   public void setSizeFrame(SizeFrame sizes) {
      this.sizes = sizes;
   }

   /**
    * Get the shape frame.
    */
   public ShapeFrame getShapeFrame() {
      return shapes;
   }

   /**
    * Set the shape frame.
    */
   public void setShapeFrame(ShapeFrame shapes) {
      this.shapes = shapes;
   }

   /**
    * Get the text frame.
    */
   public TextFrame getTextFrame() {
      return texts;
   }

   /**
    * Set the text frame.
    */
   public void setTextFrame(TextFrame texts) {
      this.texts = texts;
   }

   /**
    * Get the line frame.
    */
   public LineFrame getLineFrame() {
      return lines;
   }

   /**
    * Set the line frame.
    */
   public void setLineFrame(LineFrame lines) {
      this.lines = lines;
   }

   /**
    * Get the texture frame.
    */
   public TextureFrame getTextureFrame() {
      return textures;
   }

   /**
    * Set the texture frame.
    */
   public void setTextureFrame(TextureFrame textures) {
      this.textures = textures;
   }

   private ColorFrame colors;
   private SizeFrame sizes;
   private ShapeFrame shapes;
   private TextFrame texts;
   private LineFrame lines;
   private TextureFrame textures;
}
