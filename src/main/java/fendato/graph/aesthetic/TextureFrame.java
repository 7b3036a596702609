package fendato.graph.aesthetic;

/**
 * TextureFrame maps the values of a field to the texture of the elements of a
 * graph.
 */
public abstract class TextureFrame extends LegendFrame {
   /**
    * Get the texture of a value.
    * @param val a value of the field.
    */
   public abstract GTexture getTexture(Object val);
}
