package fendato.graph.aesthetic;

/**
 * ShapeFrame maps the values of a field to the shape of the elements of a
 * graph.
 */
public abstract class ShapeFrame extends LegendFrame {
   /**
    * Get the shape of a value.
    * @param val a value of the field.
    */
   public abstract GShape getShape(Object val);
}
