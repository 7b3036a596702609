package fendato.uql.asset;

import java.io.Serializable;
import java.util.Vector;

/**
 * AggregateFormula is a formula that sums up the values of a column in a
 * group, such as a sum or an average. A formula of two columns (a weighted
 * average, a correlation) is named with its second column, as
 * <tt>Correlation(Qty)</tt>. The formulas are the constants of the class.
 */
public class AggregateFormula implements Serializable {
   /**
    * The sum.
    */
   public static final AggregateFormula SUM = new AggregateFormula("Sum", false);
   /**
    * The average.
    */
   public static final AggregateFormula AVG = new AggregateFormula("Average", false);
   /**
    * The maximum.
    */
   public static final AggregateFormula MAX = new AggregateFormula("Max", false);
   /**
    * The minimum.
    */
   public static final AggregateFormula MIN = new AggregateFormula("Min", false);
   /**
    * The number of values.
    */
   public static final AggregateFormula COUNT_ALL = new AggregateFormula("Count", false);
   /**
    * The number of distinct values.
    */
   public static final AggregateFormula COUNT_DISTINCT =
      new AggregateFormula("Distinct Count", false);
   /**
    * The sample variance.
    */
   public static final AggregateFormula VARIANCE = new AggregateFormula("Variance", false);
   /**
    * The population variance.
    */
   public static final AggregateFormula POPULATION_VARIANCE =
      new AggregateFormula("Population Variance", false);
   /**
    * The sample standard deviation.
    */
   public static final AggregateFormula STANDARD_DEVIATION =
      new AggregateFormula("Std Deviation", false);
   /**
    * The population standard deviation.
    */
   public static final AggregateFormula POPULATION_STANDARD_DEVIATION =
      new AggregateFormula("Population Std Deviation", false);
   /**
    * The average weighted by a second column.
    */
   public static final AggregateFormula WEIGHTED_AVG =
      new AggregateFormula("Weighted Average", true);
   /**
    * The correlation with a second column.
    */
   public static final AggregateFormula CORRELATION = new AggregateFormula("Correlation", true);
   /**
    * The covariance with a second column.
    */
   public static final AggregateFormula COVARIANCE = new AggregateFormula("Covariance", true);
   /**
    * The sum of the products with a second column (the weights).
    */
   public static final AggregateFormula SUMWT = new AggregateFormula("SumWT", true);
   /**
    * The sum of the squares.
    */
   public static final AggregateFormula SUMSQ = new AggregateFormula("SumSQ", false);

   private static final AggregateFormula[] FORMULAS = {
      SUM, AVG, MAX, MIN, COUNT_ALL, COUNT_DISTINCT, VARIANCE, POPULATION_VARIANCE,
      STANDARD_DEVIATION, POPULATION_STANDARD_DEVIATION, WEIGHTED_AVG, CORRELATION,
      COVARIANCE, SUMWT, SUMSQ};

   /**
    * Get a formula by its name; a second column named after it in brackets
    * is ignored.
    * @param name the name, such as Sum or Correlation(Qty).
    * @return the formula, or null if none is of the name.
    */
   public static AggregateFormula getFormula(String name) {
      if(name == null) {
         return null;
      }

      int idx = name.indexOf('(');
      name = (idx >= 0 ? name.substring(0, idx) : name).trim();

      for(int i = 0; i < FORMULAS.length; i++) {
         if(FORMULAS[i].name.equalsIgnoreCase(name)) {
            return FORMULAS[i];
         }
      }

      return null;
   }

   /**
    * Get the names of the formulas.
    * @param none true to list "none", no formula, first.
    */
   public static String[] getIdentifiers(boolean none) {
      Vector names = new Vector();

      if(none) {
         names.add("none");
      }

      for(int i = 0; i < FORMULAS.length; i++) {
         names.add(FORMULAS[i].name);
      }

      String[] arr = new String[names.size()];
      names.copyInto(arr);
      return arr;
   }

   private AggregateFormula(String name, boolean two) {
      this.name = name;
      this.two = two;
   }

   /**
    * Get the name of the formula.
    */
   public String getName() {
      return name;
   }

   /**
    * Check if the formula takes a second column.
    */
   public boolean isTwoColumns() {
      return two;
   }

   /**
    * Get the name of the formula.
    */
   public String toString() {
      return name;
   }

   /**
    * Read back the constant of the same name when deserialized.
    */
   private Object readResolve() {
      AggregateFormula formula = getFormula(name);
      return formula == null ? this : formula;
   }

   private final String name;
   private final boolean two;
}
