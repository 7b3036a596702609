package fendato.report.internal;

import fendato.util.DataSerializable;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Region is a general region interface. It specifies a common interface
 * to operate regions that might be of different types.
 */
public interface Region extends XMLSerializable, DataSerializable, Serializable {
   /**
    * Get the name of the region.
    */
   String getName();
   
   /**
    * Get the class name of the region.
    */
   String getClassName();
   
   /**
    * Get the bounding rectangle of the region.
    */
   Rectangle getBounds();
   
   /**
    * Draw the surrounding border of this region.
    */
   void drawBorder(Graphics g);

   /**
    * Draw the surrounding border of this region with the given color.
    */
   void drawBorder(Graphics g, Color color);

   /**
    * Draw the surrounding border of this region with the given size.
    */
   void drawBorder(Graphics g, int size);

   /**
    * Draw the surrounding border of this region.
    */
   void drawBorder(Graphics g, Color color, int size);
   
   /**
    * Check if a point is contained in the region.
    */
   boolean contains(float x, float y);
}
