package fendato.report.filter;

/**
 * A formula whose result can be shown as a percentage of the group total or
 * of the grand total.
 */
public interface PercentageFormula extends Formula {
   /**
    * The result is not a percentage.
    */
   public static final int PERCENTAGE_NONE = 0;
   /**
    * The result is a percentage of the total of the enclosing group.
    */
   public static final int PERCENTAGE_OF_GROUP = 1;
   /**
    * The result is a percentage of the grand total.
    */
   public static final int PERCENTAGE_OF_GRANDTOTAL = 2;

   /**
    * Get the percentage type.
    */
   public int getPercentageType();

   /**
    * Set the percentage type.
    */
   public void setPercentageType(int type);
}
