package fendato.graph.aesthetic;

import fendato.graph.data.DataSet;

import java.awt.Color;
import java.io.Serializable;

/**
 * VisualModel holds the aesthetic frames of the elements of a graph and the
 * data set they read: it gives the color, size, shape, texture and line of
 * each row.
 */
public class VisualModel implements Serializable {
   /**
    * Create a model of the frames over a data set. A null frame gives the
    * default of its kind.
    */
   public VisualModel(DataSet data, ColorFrame colors, SizeFrame sizes,
                      ShapeFrame shapes, TextureFrame textures, LineFrame lines)
   {
      this.data = data;
      this.colors = colors == null ? new StaticColorFrame() : colors;
      this.sizes = sizes;
      this.shapes = shapes;
      this.textures = textures;
      this.lines = lines;
   }

   /**
    * Get the data set the frames read.
    */
   public DataSet getDataSet() {
      return data;
   }

   /**
    * Get the color frame.
    */
   public ColorFrame getColorFrame() {
      return colors;
   }

   /**
    * Get the color of a row.
    * @param col the column of the element drawn for the row.
    */
   public Color getColor(String col, int row) {
      return colors.getColor(data, col, row);
   }

   /**
    * Get the size of a row, 1 without a size frame.
    */
   public double getSize(String col, int row) {
      return sizes == null ? 1 : sizes.getSize(getValue(sizes, col, row));
   }

   /**
    * Get the shape of a row, null without a shape frame.
    */
   public GShape getShape(String col, int row) {
      return shapes == null ? null : shapes.getShape(getValue(shapes, col, row));
   }

   /**
    * Get the texture of a row, null without a texture frame.
    */
   public GTexture getTexture(String col, int row) {
      return textures == null ? null : textures.getTexture(getValue(textures, col, row));
   }

   /**
    * Get the line of a row, null without a line frame.
    */
   public GLine getLine(String col, int row) {
      return lines == null ? null : lines.getLine(getValue(lines, col, row));
   }

   /**
    * Get the value a frame maps for a row.
    */
   private Object getValue(LegendFrame frame, String col, int row) {
      String field = frame.getField() != null ? frame.getField() : col;

      return data == null || field == null || data.indexOfHeader(field) < 0 ||
         row < 0 || row >= data.getRowCount() ? null : data.getData(field, row);
   }

   private DataSet data;
   private ColorFrame colors;
   private SizeFrame sizes;
   private ShapeFrame shapes;
   private TextureFrame textures;
   private LineFrame lines;
}
