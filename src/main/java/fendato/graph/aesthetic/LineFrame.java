package fendato.graph.aesthetic;

/**
 * LineFrame maps the values of a field to the line of the elements of a
 * graph.
 */
public abstract class LineFrame extends LegendFrame {
   /**
    * Get the line of a value.
    * @param val a value of the field.
    */
   public abstract GLine getLine(Object val);
}
