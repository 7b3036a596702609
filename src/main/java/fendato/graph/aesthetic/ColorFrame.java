package fendato.graph.aesthetic;

import java.awt.Color;

/**
 * ColorFrame maps the values of a field to the color of the elements of a
 * graph.
 */
public abstract class ColorFrame extends LegendFrame {
   /**
    * Get the color of a value.
    * @param val a value of the field.
    */
   public abstract Color getColor(Object val);
}
