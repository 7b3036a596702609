package fendato.report.composition.execution;

import fendato.uql.XTable;

import java.util.Map;

/**
 * SelectionVSAQuery is the query of an assembly whose values its users
 * select from: the values are read again from the query's result.
 */
public interface SelectionVSAQuery {
   /**
    * Refresh the selection values the assembly shows.
    */
   public void refreshViewSelectionValue() throws Exception;

   /**
    * Refresh the selection values from a query result.
    * @param t the result.
    * @param valueMap the values by column.
    * @param labelMap the labels of the values.
    * @param selectionMap the selected values.
    */
   public void refreshSelectionValue(XTable t, Map valueMap, Map labelMap, Map selectionMap)
      throws Exception;
}
