package fendato.report.filter;

/**
 * A formula over more than one column (weighted average, correlation,
 * covariance): the values of its column are added together with the values
 * of its secondary columns.
 */
public interface Formula2 extends Formula {
   /**
    * Get the secondary columns.
    */
   public int[] getSecondaryColumns();

   /**
    * Add the value of the formula column followed by the values of the
    * secondary columns.
    */
   public void addValue(Object[] values);
}
