package fendato.report.composition.graph;

import fendato.uql.asset.AggregateFormula;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSAggregateRef;

/**
 * GraphUtil holds the helpers that name the columns of chart data.
 */
public class GraphUtil {
   /**
    * Get the name of the column of chart data holding a field: the formula
    * and the column, such as "Sum(Sales)", for an aggregated field, else
    * the name of the field.
    */
   public static String getName(DataRef ref) {
      if(ref instanceof VSAggregateRef && ((VSAggregateRef) ref).isAggregated()) {
         AggregateFormula formula = ((VSAggregateRef) ref).getFormula();

         if(formula != null) {
            return formula.getName() + "(" + ref.getName() + ")";
         }
      }

      return ref.getName();
   }

   /**
    * Check if a field is the one whose chart data column has a name.
    * @return false if the field is null.
    */
   public static boolean equalsName(DataRef ref, String name) {
      return ref != null && getName(ref).equals(name);
   }
}
