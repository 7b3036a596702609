package fendato.graph.scale;

/**
 * LogScale maps numbers to positions by their base 10 logarithm. Values of
 * zero or below map to zero.
 */
public class LogScale extends LinearScale {
   /**
    * Create a scale of the values of fields.
    */
   public LogScale(String... fields) {
      super(fields);
   }

   /**
    * Map a number of the data to its logarithm.
    */
   @Override
   protected double map0(double val) {
      return val <= 0 ? 0 : Math.log10(val);
   }

   /**
    * Map a position back to the number: 10 to its power.
    */
   @Override
   protected double unmap(double pos) {
      return Math.pow(10, pos);
   }
}
