package fendato.graph.aesthetic;

/**
 * TextFrame maps the values of a field to the text shown on the elements of
 * a graph.
 */
public abstract class TextFrame extends LegendFrame {
   /**
    * Get the text of a value.
    */
   public abstract Object getText(Object val);
}
