package fendato.graph.aesthetic;

/**
 * SizeFrame maps the values of a field to the size of the elements of a
 * graph.
 */
public abstract class SizeFrame extends LegendFrame {
   /**
    * Get the size of a value.
    * @param val a value of the field.
    */
   public abstract double getSize(Object val);
}
