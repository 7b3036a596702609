package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * ElementVO is the visual object of an element of a graph (a bar, a line, a
 * point ...): the shape it takes in the plot, the geometry giving its
 * aesthetics, its value text and the rows it draws.
 */
public abstract class ElementVO extends VisualObject {
   /**
    * Create the object of a geometry.
    * @param geo the geometry of the element.
    * @param shape the shape in graph coordinates.
    * @param rowIndex the row of the root data set.
    * @param subRowIndex the row of the data set of the coordinate.
    */
   protected ElementVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      this.geo = geo;
      this.shape = shape;
      this.rowIndex = rowIndex;
      this.subRowIndex = subRowIndex;
   }

   /**
    * Get the geometry of the element.
    */
   public ElementGeometry getGeometry() {
      return geo;
   }

   /**
    * Get the name of the measure drawn, the variable of the geometry.
    */
   public String getMeasureName() {
      return geo.getVar();
   }

   /**
    * Get the text showing the value, or null for none.
    */
   public VOText getVOText() {
      return votext;
   }

   /**
    * Set the text showing the value.
    */
   public void setVOText(VOText votext) {
      this.votext = votext;
   }

   /**
    * Get a hint (such as "exploded", "shine" or "editable").
    */
   public Object getHint(String name) {
      return hints.get(name);
   }

   /**
    * Set a hint.
    */
   public void setHint(String name, Object val) {
      hints.put(name, val);
   }

   /**
    * Get the row of the root data set.
    */
   public int getRowIndex() {
      return rowIndex;
   }

   /**
    * Get the row of the data set of the coordinate.
    */
   public int getSubRowIndex() {
      return subRowIndex;
   }

   /**
    * Get the shape in graph coordinates.
    */
   public Shape getShape() {
      return shape;
   }

   /**
    * Get the factor the width of the shape is scaled by (1 as created).
    */
   public double getSizeFactor() {
      return sizeFactor;
   }

   /**
    * Scale the width of the shape, around its center, to a new factor of
    * the width it was created with.
    */
   public void scaleToSizeFactor(double factor) {
      Rectangle2D b = shape.getBounds2D();
      AffineTransform tx = new AffineTransform();

      tx.translate(b.getCenterX(), 0);
      tx.scale(factor / sizeFactor, 1);
      tx.translate(-b.getCenterX(), 0);
      shape = tx.createTransformedShape(shape);
      sizeFactor = factor;
   }

   /**
    * Get the bounds of the shape.
    */
   @Override
   public Rectangle2D getBounds() {
      return shape.getBounds2D();
   }

   /**
    * Fill the shape with the color of the first tuple, then paint the text.
    */
   @Override
   public void paint(Graphics2D g) {
      g.setColor(geo.getColor(0));
      g.fill(shape);

      if(votext != null) {
         votext.paint(g);
      }
   }

   private ElementGeometry geo;
   private Shape shape;
   private int rowIndex, subRowIndex;
   private double sizeFactor = 1;
   private VOText votext;
   private Map<String, Object> hints = new HashMap<>();
}
