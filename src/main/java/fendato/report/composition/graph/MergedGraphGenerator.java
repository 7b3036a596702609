package fendato.report.composition.graph;

import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.LogScale;
import fendato.graph.scale.Scale;
import fendato.uql.VariableTable;
import fendato.uql.viewsheet.graph.CandleVSChartInfo;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;

import java.util.Arrays;

/**
 * MergedGraphGenerator generates the graph of a chart whose measures are
 * merged: one element of the chart type draws all the y measures at each x
 * value, on one scale.
 */
public class MergedGraphGenerator extends GraphGenerator {
   /**
    * Create a merged graph generator.
    */
   public MergedGraphGenerator(ChartVSAssemblyInfo info, DataSet pdata, DataSet adata,
                               VariableTable vars, VisualModel vmodel)
   {
      super(info, pdata, adata, vars, vmodel);
   }

   /**
    * Add the runtime y fields, and for a candle binding its high, close,
    * low and open measures (in this order, as the candle painter takes
    * them) when all four are bound.
    */
   @Override
   protected void addYDFields() {
      super.addYDFields();

      if(info instanceof CandleVSChartInfo) {
         CandleVSChartInfo cinfo = (CandleVSChartInfo) info;
         VSChartRef[] refs = {cinfo.getRTHighField(), cinfo.getRTCloseField(),
                              cinfo.getRTLowField(), cinfo.getRTOpenField()};

         if(Arrays.asList(refs).contains(null)) {
            return;
         }

         for(int i = 0; i < refs.length; i++) {
            ymeasures.add(GraphUtil.getName(refs[i]));
         }
      }
   }

   /**
    * Fill the graph definition: one element of all the y measures.
    */
   @Override
   protected void createEGraph0() {
      addXDFields();
      addYDFields();
      checkValidity();

      int type = info.getRTChartType() == GraphTypes.CHART_AUTO ? GraphTypes.CHART_BAR : info.getRTChartType();
      String[] mfields = ymeasures.toArray(new String[0]);
      LinearScale mscale = null;

      if(mfields.length > 0) {
         createElement(type, mfields, null);
         mscale = isLogScale(mfields[0]) ? new LogScale(mfields) : new LinearScale(mfields);

         for(int i = 0; i < mfields.length; i++) {
            scales.put(mfields[i], mscale);
            fixMScale(mfields[i], type);
         }
      }

      Scale dscale = xdims.isEmpty() ? null : scales.get(xdims.get(xdims.size() - 1));
      RectCoord coord = new RectCoord(dscale, mscale);
      fixCoordProperties(coord);
      graph.setCoordinate(createCoord(coord, type));
   }
}
