package fendato.report.composition.graph;

import fendato.graph.data.DataSet;
import fendato.graph.data.DefaultDataSet;
import fendato.report.TableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;

import java.util.ArrayList;
import java.util.List;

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

   /**
    * Get the distinct values of a dimension in the data of a chart, in the
    * order they first appear, as a data set of one column.
    * @return null if the chart has no data or the data has no such column.
    */
   public static DataSet getDistinctValues(ViewsheetSandbox box, ChartVSAssembly chart,
                                           VSDimensionRef ref)
      throws Exception
   {
      Object table = box.getData(chart.getAbsoluteName());
      String name = getName(ref);

      if(!(table instanceof TableLens)) {
         return null;
      }

      VSDataSet data = new VSDataSet((TableLens) table);

      if(data.indexOfHeader(name) < 0) {
         return null;
      }

      List values = new ArrayList();

      for(int i = 0; i < data.getRowCount(); i++) {
         Object val = data.getData(name, i);

         if(!values.contains(val)) {
            values.add(val);
         }
      }

      Object[][] arr = new Object[values.size() + 1][1];
      arr[0][0] = name;

      for(int i = 0; i < values.size(); i++) {
         arr[i + 1][0] = values.get(i);
      }

      return new DefaultDataSet(arr);
   }

   /**
    * Get the columns of the data of a chart as the view names them: a
    * column per field bound at runtime, once each.
    */
   public static ColumnSelection createViewColumnSelection(VSChartInfo cinfo) {
      ColumnSelection columns = new ColumnSelection();
      VSDataRef[] refs = cinfo.getRTFields();

      for(int i = 0; i < refs.length; i++) {
         ColumnRef col = new ColumnRef(new AttributeRef(null, getName(refs[i])));

         if(!columns.containsAttribute(col)) {
            columns.addAttribute(col);
         }
      }

      return columns;
   }
}
