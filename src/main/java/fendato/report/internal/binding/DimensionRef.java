package fendato.report.internal.binding;

/**
 * A dimension reference is a dimension of an OLAP cube that a crosstab groups by, at one of its levels
 * (the scope is the level's index), optionally kept to one member (the filter).
 */
public class DimensionRef extends CubeRef {
   /**
    * Create an empty reference.
    */
   public DimensionRef() {
      super();
   }

   /**
    * Create a copy of a reference.
    */
   public DimensionRef(DimensionRef ref) {
      super(ref);
   }
}
