package fendato.graph.geometry;

import fendato.graph.aesthetic.GLine;
import fendato.graph.aesthetic.GShape;
import fendato.graph.aesthetic.GTexture;
import fendato.graph.aesthetic.VisualModel;

import java.awt.Color;

/**
 * ElementGeometry is the geometry of an element of a graph: the rows of the
 * data set (tuples) an element object draws for a variable (the measure
 * column), with the aesthetics of each tuple from the visual model.
 */
public class ElementGeometry {
   /**
    * Create the geometry of rows of a variable.
    * @param var the column drawn.
    * @param rows the rows of the data set of the model, one per tuple.
    * @param model the visual model giving the aesthetics.
    */
   public ElementGeometry(String var, int[] rows, VisualModel model) {
      this.var = var;
      this.rows = rows;
      this.model = model;
   }

   /**
    * Get the column drawn.
    */
   public String getVar() {
      return var;
   }

   /**
    * Get the visual model giving the aesthetics.
    */
   public VisualModel getVisualModel() {
      return model;
   }

   /**
    * Get the number of tuples.
    */
   public int getTupleCount() {
      return rows.length;
   }

   /**
    * Get the color of a tuple.
    */
   public Color getColor(int idx) {
      return model.getColor(var, rows[idx]);
   }

   /**
    * Get the size of a tuple.
    */
   public double getSize(int idx) {
      return model.getSize(var, rows[idx]);
   }

   /**
    * Get the shape of a tuple, null for none.
    */
   public GShape getShape(int idx) {
      return model.getShape(var, rows[idx]);
   }

   /**
    * Get the texture of a tuple, null for none.
    */
   public GTexture getTexture(int idx) {
      return model.getTexture(var, rows[idx]);
   }

   /**
    * Get the line of a tuple, null for none.
    */
   public GLine getLine(int idx) {
      return model.getLine(var, rows[idx]);
   }

   private String var;
   private int[] rows;
   private VisualModel model;
}
