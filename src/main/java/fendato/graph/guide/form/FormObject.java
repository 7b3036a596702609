/*
 * Holds the drawing attributes shared by guide shapes: line style, default color, an optional
 * color frame keyed by name, z-order, a fill flag and an optional measure name. Subclasses supply
 * createVisual, which createVisuals wraps as a single-element array. isVisible and scale let them
 * decide, from the scales of the given coordinate, whether to draw and where.
 */
package fendato.graph.guide.form;

import fendato.graph.GraphConstants;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.coord.Coordinate;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.Scale;

import java.awt.Color;

public abstract class FormObject {
   public FormObject() {
      super();
   }

   public void setLine(int line) {
      this.line = line;
   }

   public int getLine() {
      return line;
   }

   public Color getColor() {
      return color;
   }

   /**
    * Uses the color frame's entry for the name when one exists; a null name, a null frame or a
    * missing entry falls back to getColor().
    */
   public Color getColor(String name) {
      if(name != null && colors != null && colors.getColor(name) != null) {
         return colors.getColor(name);
      }

      return getColor();
   }

   public void setColor(Color color) {
      this.color = color;
   }

   public int getZIndex() {
      return zIndex;
   }

   public void setZIndex(int zIndex) {
      this.zIndex = zIndex;
   }

   public ColorFrame getColorFrame() {
      return colors;
   }

   public void setColorFrame(ColorFrame colors) {
      this.colors = colors;
   }

   public Visualizable[] createVisuals(Coordinate coord) {
      return new Visualizable[]{createVisual(coord)};
   }

   public void setFill(boolean fill) {
      this.fill = fill;
   }

   public boolean isFill() {
      return fill;
   }

   public void setMeasure(String measure) {
      this.measure = measure;
   }

   public String getMeasure() {
      return measure;
   }

   /**
    * Only show if the measure is in the coordinates.
    */
   public boolean isVisible(Coordinate coord) {
      // With no measure set the shape is always shown; otherwise it is shown only when some linear
      // scale lists the measure among its fields.
      if(measure == null) {
         return true;
      }

      Scale[] arr = coord.getScales();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof LinearScale) {
            String[] fields = arr[i].getFields();

            for(int j = 0; j < fields.length; j++) {
               if(fields[j].equals(measure)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   public abstract Visualizable createVisual(Coordinate coord);

   /**
    * Maps each value through the scale at the same index; when there are fewer scales than values,
    * the extra positions stay 0.
    */
   protected double[] scale(Object[] arr, Coordinate coord) {
      Scale[] scales = coord.getScales();
      double[] ps = new double[arr.length];

      for(int i = 0; i < ps.length && i < scales.length; i++) {
         ps[i] = scales[i].map(arr[i]);
      }

      return ps;
   }

   private boolean fill = false;
   private int line = 4097;
   private Color color = GraphConstants.DEFAULT_LINE_COLOR;
   private int zIndex = 0;
   private ColorFrame colors = null;
   private String measure = null;
}
