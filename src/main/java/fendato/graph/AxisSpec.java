package fendato.graph;

import java.awt.Color;
import java.io.Serializable;

/**
 * AxisSpec holds the attributes of the axis of a scale: the spec of its
 * labels, the color of the axis line and the color and line style of the
 * grid lines (0 for no grid).
 */
public class AxisSpec implements Cloneable, Serializable {
   /**
    * Get the spec of the tick labels.
    */
   public TextSpec getLabelSpec() {
      return labelSpec;
   }

   /**
    * Set the spec of the tick labels.
    */
   public void setLabelSpec(TextSpec labelSpec) {
      this.labelSpec = labelSpec;
   }

   /**
    * Get the color of the axis line.
    */
   public Color getLineColor() {
      return lineColor;
   }

   /**
    * Set the color of the axis line.
    */
   public void setLineColor(Color lineColor) {
      this.lineColor = lineColor;
   }

   /**
    * Get the color of the grid lines.
    */
   public Color getGridColor() {
      return gridColor;
   }

   /**
    * Set the color of the grid lines.
    */
   public void setGridColor(Color gridColor) {
      this.gridColor = gridColor;
   }

   /**
    * Get the line style of the grid lines, 0 for none.
    */
   public int getGridStyle() {
      return gridStyle;
   }

   /**
    * Set the line style of the grid lines, 0 for none.
    */
   public void setGridStyle(int gridStyle) {
      this.gridStyle = gridStyle;
   }

   private TextSpec labelSpec = new TextSpec();
   private Color lineColor = Color.darkGray;
   private Color gridColor = Color.lightGray;
   private int gridStyle = 0;
}
