package fendato.report.composition.optimize;

/**
 * SubqueryTransformer merges the subqueries of the conditions of the tables
 * of a query tree into the tables' queries. A condition of a worksheet
 * table compares a column with values or variables (ConditionItem); none
 * holds a subquery, so the tree is left as it is.
 */
public class SubqueryTransformer extends QueryTransformer {
   /**
    * Merge the subqueries of the conditions: none to merge.
    * @param descriptor the descriptor of the worksheet and its selections.
    * @return true, the tree holding no subquery.
    */
   @Override
   public boolean transform(OptimizationDescriptor descriptor) {
      return true;
   }
}
