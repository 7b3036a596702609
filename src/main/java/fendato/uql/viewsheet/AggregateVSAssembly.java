package fendato.uql.viewsheet;

import fendato.uql.asset.AggregateFormula;

/**
 * AggregateVSAssembly is an assembly that shows a summary of a column.
 */
public interface AggregateVSAssembly extends VSAssembly {
   /**
    * Get the design value of the formula.
    */
   public String getAggregate();

   /**
    * Set the design value of the formula.
    */
   public void setAggregate(String aggregate);

   /**
    * Get the formula in use.
    */
   public AggregateFormula getAggregateFormula();
}
