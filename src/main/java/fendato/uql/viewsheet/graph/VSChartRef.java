package fendato.uql.viewsheet.graph;

import fendato.uql.ColumnSelection;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.Viewsheet;

import java.util.List;

/**
 * VSChartRef is a field bound to an axis or to the groups of a viewsheet
 * chart: a dimension or a measure.
 */
public interface VSChartRef extends VSDataRef {
   /**
    * Check if the column is given as a script.
    */
   public boolean isScript();

   /**
    * Check if the column is given as a variable.
    */
   public boolean isVariable();

   /**
    * Resolve the field in the columns of the data of the chart.
    * @return the runtime fields, VSChartRefs.
    * @throws fendato.uql.viewsheet.ColumnNotFoundException if a column is
    * not among them.
    */
   public List update(Viewsheet vs, ColumnSelection cols);

   /**
    * Get the settings of the axis of the field.
    */
   public AxisDescriptor getAxisDescriptor();
}
