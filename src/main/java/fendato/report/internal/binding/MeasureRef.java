package fendato.report.internal.binding;

/**
 * A measure reference is a measure of an OLAP cube that a crosstab summarizes.
 */
public class MeasureRef extends CubeRef {
   /**
    * Create an empty reference.
    */
   public MeasureRef() {
      super();
   }

   /**
    * Create a copy of a reference.
    */
   public MeasureRef(MeasureRef ref) {
      super(ref);
   }
}
