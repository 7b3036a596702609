package fendato.util;

import java.util.Properties;

/**
 * Properties laid over a base layer: a property not set in this layer is
 * looked up in the base.
 */
public class LayerProperties extends Properties {
   /**
    * Create properties with no base layer.
    */
   public LayerProperties() {
      super();
   }

   /**
    * Create properties laid over a base layer.
    */
   public LayerProperties(Properties base) {
      super(base);
   }
}
