package fendato.uql.viewsheet;

import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.erm.DataRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Tool;

import java.util.Iterator;
import java.util.Map;

/**
 * ChartVSAssembly is a chart of a viewsheet, over the data of a worksheet
 * table. Brushing points of the chart selects the same data in the other
 * assemblies of the table.
 */
public class ChartVSAssembly extends DataVSAssembly {
   /**
    * Create a chart, to be read from XML.
    */
   public ChartVSAssembly() {
      super();
   }

   /**
    * Create a chart in a viewsheet.
    */
   public ChartVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the chart info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new ChartVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 102;
   }

   /**
    * Get the binding of the chart.
    */
   public VSChartInfo getVSChartInfo() {
      return getChartInfo().getVSChartInfo();
   }

   /**
    * Set the binding of the chart.
    */
   public void setVSChartInfo(VSChartInfo cinfo) {
      getChartInfo().setVSChartInfo(cinfo);
   }

   /**
    * Get the display settings of the chart.
    */
   public ChartDescriptor getChartDescriptor() {
      return getChartInfo().getChartDescriptor();
   }

   /**
    * Get the points brushed, or null.
    */
   public VSSelection getBrushSelection() {
      return getChartInfo().getBrushSelection();
   }

   /**
    * Brush points of the chart; null to clear the brush.
    * @return the hints of what changed.
    */
   public int setBrushSelection(VSSelection brush) {
      return getChartInfo().setBrushSelection(brush) ? OUTPUT_DATA_CHANGED : NONE_CHANGED;
   }

   /**
    * Get the conditions that keep the rows of selected points: a row whose
    * values of a point's fields (columns of the table) are the point's.
    * @param sel the points.
    * @param cols the columns of the table the conditions apply to; a field
    * the table has not is left out.
    */
   public ConditionList getConditionList(VSSelection sel, ColumnSelection cols) {
      ConditionList list = new ConditionList();

      for(int i = 0; sel != null && i < sel.getPointCount(); i++) {
         int size = list.getSize();

         for(Iterator it = sel.getPoint(i).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            DataRef col = cols.getAttribute((String) entry.getKey());

            if(col == null) {
               continue;
            }

            Condition cond = new Condition(col.getDataType());
            cond.setOperation(XCondition.EQUAL_TO);
            cond.addValue(Tool.getData(col.getDataType(), entry.getValue()));

            if(list.getSize() > size) {
               list.append(new JunctionOperator(JunctionOperator.AND, 1));
            }
            else if(size > 0) {
               list.append(new JunctionOperator(JunctionOperator.OR, 0));
            }

            list.append(new ConditionItem(col, cond, 1));
         }
      }

      return list;
   }

   /**
    * Get the points zoomed to, or null.
    */
   public VSSelection getZoomSelection() {
      return getChartInfo().getZoomSelection();
   }

   /**
    * Zoom to points of the chart; null to show all.
    * @return the hints of what changed.
    */
   public int setZoomSelection(VSSelection zoom) {
      return getChartInfo().setZoomSelection(zoom) ? INPUT_DATA_CHANGED : NONE_CHANGED;
   }

   /**
    * The chart depends on the worksheet table of its data.
    */
   @Override
   public AssemblyRef[] getDependedWSAssemblies() {
      String table = getTableName();
      Worksheet ws = getWorksheet();
      Assembly assembly = ws == null || table == null ? null : ws.getAssembly(table);

      if(assembly instanceof TableAssembly) {
         return new AssemblyRef[] {new AssemblyRef(2, assembly.getAssemblyEntry())};
      }

      return new AssemblyRef[0];
   }

   private ChartVSAssemblyInfo getChartInfo() {
      return (ChartVSAssemblyInfo) getInfo();
   }
}
