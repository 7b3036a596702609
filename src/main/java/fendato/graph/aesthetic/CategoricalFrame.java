package fendato.graph.aesthetic;

/**
 * CategoricalFrame is a frame giving each value of a dimension its own
 * attribute.
 */
public interface CategoricalFrame {
   /**
    * Get the dimension whose values the frame maps.
    */
   public String getDim();
}
