package fendato.report.filter;

import java.io.Serializable;

/**
 * A summary formula: values are added one by one, getResult gives the
 * summary of the values added since the last reset.
 */
public interface Formula extends Cloneable, Serializable {
   /**
    * Reset the formula to start a new summary.
    */
   public void reset();

   /**
    * Add a value. Null values are ignored by the numeric formulas.
    */
   public void addValue(Object v);

   /**
    * Get the summary of the values added, null if there is none.
    */
   public Object getResult();

   /**
    * Get the formula name (Sum, Average ...).
    */
   public String getName();

   /**
    * Get the name shown to users.
    */
   public String getDisplayName();

   /**
    * Set if the formula gives a default result (0) when no value was added,
    * as at design time.
    */
   public void setDefaultResult(boolean def);

   /**
    * Check if the formula gives a default result when no value was added.
    */
   public boolean isDefaultResult();

   /**
    * Make a copy of the formula with its current state.
    */
   public Object clone() throws CloneNotSupportedException;
}
