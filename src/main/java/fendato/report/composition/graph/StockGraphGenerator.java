/*
 * Builds a stock chart whose element carries the high, close and low measures against one x
 * dimension. createEGraph0 is the entry point: isValid first checks whether a trailing x dimension
 * and the low, high and close fields are set, clearing the matching contained flags. When all are
 * present, the real path adds the fields, validates them, creates the element and one shared
 * measure scale, and sets a rectangular coordinate. Otherwise createFakeEGraph calls
 * createFakeData to make placeholder columns from those flags, then draws a gray, non-editable
 * element tagged as fake. The four flags are instance state that only isValid clears, so it must
 * run before either fake method reads them.
 */
package fendato.report.composition.graph;

import fendato.graph.aesthetic.StaticColorFrame;
import fendato.graph.aesthetic.StaticSizeFrame;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.Coordinate;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.data.DefaultDataSet;
import fendato.graph.data.ExpandDataSet;
import fendato.graph.element.SchemaElement;
import fendato.graph.scale.CategoricalScale;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.LogScale;
import fendato.graph.scale.Scale;
import fendato.graph.scale.TimeScale;
import fendato.graph.schema.StockPainter;
import fendato.uql.VariableTable;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.graph.AxisDescriptor;
import fendato.uql.viewsheet.graph.StockVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.MessageException;

import java.awt.Color;

/**
 * StockGraphGenerator, the generator for generating stock graph.
 */
public class StockGraphGenerator extends MergedGraphGenerator {
   /**
    * Stock adjustment.
    */
   private static final double LOW = 0.6;
   /**
    * With LOW, a ratio to High used when values are synthesized: Close is High times 0.8 and Low
    * is High times 0.6, so a High of 100 gives Close 80 and Low 60.
    */
   private static final double CLOSE = 0.8;

   /**
    * Create a stock graph generator.
    */
   public StockGraphGenerator(ChartVSAssemblyInfo info, DataSet pdata,
                              DataSet adata, VariableTable vars,
                              VisualModel vmodel) {
      super(info, pdata, adata, vars, vmodel);
   }

   /**
    * Check the combination of data is invalid or not.
    * @return true if the combination of dimensions/measures is valid for
    * generating graph, otherwise a MessageException is thrown.
    */
   protected boolean checkValidity() {
      // Any measure on the x axis would invert the chart, so it is rejected; this method reports
      // problems by throwing, which means a normal return is always true.
      if(xmeasures.size() > 0) {
         throw new MessageException(Catalog.getCatalog().getString(
            "em.common.graph.stockNotInverted"),
            4, true, 3);
      }

      // Only the last runtime y field is checked; an aggregate in that position raises the error.
      VSChartRef[] rtys = info.getRTYFields();

      // aggregate not allowed for low/high/close
      if(rtys.length > 0 &&
         rtys[rtys.length - 1] instanceof VSChartAggregateRef)
      {
         throw new MessageException(Catalog.getCatalog().getString(
            "em.common.graph.aggNotAllowed"),
            4, true, 3);
      }

      return true;
   }

   /*
    * check if all fields are contained.
    */
   private boolean isValid() {
      // The dimension counts as present only if the runtime x fields exist and the last one is a
      // dimension ref.
      VSChartRef[] rtxs = info.getRTXFields();

      if(rtxs.length == 0 ||
         !(rtxs[rtxs.length - 1] instanceof VSChartDimensionRef))
      {
         dimContained = false;
      }

      // The design-time low, high and close fields decide the flags, while the averages and names
      // elsewhere use the runtime fields.
      StockVSChartInfo stockinfo = (StockVSChartInfo) info;
      VSChartAggregateRef low =
         (VSChartAggregateRef) stockinfo.getLowField();
      VSChartAggregateRef high =
         (VSChartAggregateRef) stockinfo.getHighField();
      VSChartAggregateRef close =
         ((VSChartAggregateRef) stockinfo.getCloseField());

      if(low == null) {
         lowContained = false;
      }

      if(high == null) {
         highContained = false;
      }

      if(close == null) {
         closeContained = false;
      }

      // The flags are only ever set to false and never reset, so a cleared flag stays cleared for
      // this generator.
      return (dimContained && lowContained && highContained && closeContained);
   }

   /*
    * get the average of a measure.
    */
   private double getAverage(String name) {
      // Non-numeric values add nothing but still count in the divisor: 10, null, 20 averages to 30
      // / 3 = 10, and an empty data set gives 0 / 0, which is NaN.
      double result = 0d;

      for(int i = 0; i < data.getRowCount(); i++) {
         Object val = data.getData(name, i);

         if(val instanceof Number) {
            result += ((Number) val).doubleValue();
         }
      }

      return result / data.getRowCount();
   }

   /*
    * Create fake data.
    */
   private void createFakeData() {
      // Drops the second data set so the fake graph is drawn from data alone.
      adata = null;

      // With nothing present, the data is replaced by one row whose column names match the default
      // names chosen in createFakeEGraph.
      if(!dimContained && !lowContained && !highContained && !closeContained) {
         Object[][] dt = {{"Fake", "High", "Close", "Low"},
                          {"Fake", new Double(300.0),
                           new Double(200.0), new Double(100.0)}};
         data = new DefaultDataSet(dt);
      }
      else {
         // Otherwise the real data is kept and constant columns are added only for the parts that
         // are missing.
         ExpandDataSet edata = new ExpandDataSet(data);
         StockVSChartInfo stockinfo = (StockVSChartInfo) info;
         VSChartAggregateRef rthigh =
            (VSChartAggregateRef) stockinfo.getRTHighField();
         VSChartAggregateRef rtlow =
            (VSChartAggregateRef) stockinfo.getRTLowField();
         VSChartAggregateRef rtclose =
            (VSChartAggregateRef) stockinfo.getRTCloseField();
         // An average stays 0 when its runtime field is null.
         double highAvg = 0.0, lowAvg = 0.0, closeAvg = 0.0;

         if(rthigh != null) {
            highAvg = getAverage(GraphUtil.getName(rthigh));
         }

         if(rtlow != null) {
            lowAvg = getAverage(GraphUtil.getName(rtlow));
         }

         if(rtclose != null) {
            closeAvg = getAverage(GraphUtil.getName(rtclose));
         }

         // A constant Fake dimension gives the element an x field when no real dimension exists.
         if(!dimContained) {
            edata.addDimension("Fake", "Fake");
         }

         if(!highContained && !closeContained && !lowContained) {
            edata.addMeasure("High", new Double(300.0));
            edata.addMeasure("Close", new Double(200.0));
            edata.addMeasure("Low", new Double(100.0));
         }
         else {
            // High is taken from Low when possible, otherwise from Close: a Low average of 60
            // gives 60 / 0.6 = 100, and a Close average of 80 gives 80 / 0.8 = 100.
            if(!highContained) {
               if(lowContained) {
                  edata.addMeasure("High", new Double(lowAvg / LOW));
               }
               else if(closeContained) {
                  edata.addMeasure("High", new Double(closeAvg / CLOSE));
               }
            }

            // Close prefers High (100 * 0.8 = 80), otherwise rebuilds High from Low first (60 /
            // 0.6 * 0.8 = 80).
            if(!closeContained) {
               if(highContained) {
                  edata.addMeasure("Close", new Double(highAvg * CLOSE));
               }
               else if(lowContained) {
                  edata.addMeasure("Close", new Double((lowAvg / LOW) * CLOSE));
               }
            }

            // Low prefers High (100 * 0.6 = 60), otherwise rebuilds High from Close first (80 /
            // 0.8 * 0.6 = 60).
            if(!lowContained) {
               if(highContained) {
                  edata.addMeasure("Low", new Double(highAvg * LOW));
               }
               else if(closeContained) {
                  edata.addMeasure("Low", new Double((closeAvg / CLOSE) * LOW));
               }
            }
         }

         data = edata;
      }
   }

   /**
    * Generate the e-graph. Subclass should overwrite this method if it
    * has different implementation.
    */
   protected void createEGraph0() {
      StockVSChartInfo stockinfo = (StockVSChartInfo) info;

      // measures not contained?
      if(isValid()) {
         // The fields must be added before checkValidity, which reads the x measure list they
         // fill.
         addXDFields();
         addYDFields();
         checkValidity();

         String low =
            GraphUtil.getName((VSChartAggregateRef)stockinfo.getRTLowField());
         String high =
            GraphUtil.getName((VSChartAggregateRef)stockinfo.getRTHighField());
         String close =
            GraphUtil.getName((VSChartAggregateRef)stockinfo.getRTCloseField());
         // The element receives its variables in high, close, low order.
         String[] mfields = {high, close, low};

         createElement(7, mfields, null);

         // add measure fields to y measure list
         ymeasures.add(high);
         ymeasures.add(close);
         ymeasures.add(low);

         // Whether the scale is logarithmic depends only on the low field, and the one scale
         // object is shared by all three so they plot on a single axis.
         LinearScale mscale = isLogScale(low) ?
            new LogScale(mfields) : new LinearScale(mfields);
         scales.put(low, mscale);
         scales.put(high, mscale);
         scales.put(close, mscale);

         // fix measure scale
         fixMScale(low, 7);
         fixMScale(high, 7);
         fixMScale(close, 7);

         // fix dimension scale
         Scale dscale = null;

         // Only the last x dimension drives the dimension scale.
         if(xdims.size() > 0) {
            String name = xdims.get(xdims.size() - 1) + "";
            VSChartRef ref = getVSChartRef(name);
            // The scale is fixed only for a date-time dimension that is also a time series.
            boolean fix = ((VSChartDimensionRef) ref).isDateTime() &&
               ((VSChartDimensionRef) ref).isTimeSeries();

            if(ref instanceof VSChartDimensionRef) {
               fixDScale(name, fix, 7);
            }

            dscale = scales.get(name);
         }

         if(dscale instanceof TimeScale) {
            ((TimeScale)dscale).setFill(false);
         }

         // create coord system
         RectCoord coord = new RectCoord(dscale, scales.get(low));
         fixCoordProperties(coord);
         Coordinate c = createCoord(coord, 7);
         graph.setCoordinate(c);
      }
      else {
         createFakeEGraph();
      }
   }

   /**
    * Get the current axis descriptor.
    */
   protected AxisDescriptor getAxisDescriptor(String name) {
      // An unknown name gets a new default descriptor; dimensions keep their own descriptor, while
      // every measure, including low, high and close, uses the chart-level one.
      VSChartRef vRef = getVSChartRef(name);

      if(vRef == null) {
         return new AxisDescriptor();
      }

      return vRef instanceof VSChartDimensionRef ?
         vRef.getAxisDescriptor() : info.getAxisDescriptor();
   }

   /**
    * Find the ref with specified full name in the chart, also checking the
    * runtime low/high/close fields.
    * @param name the specified full name.
    * @param existing true to match by full name, false to match by ref name.
    * @return the ref with specified full name if found, null otherwise.
    */
   protected VSChartRef getVSChartRef(String name, boolean existing) {
      // The parent lookup comes first; only when it finds nothing are the runtime low, high and
      // close fields tried, in that order, and the first match wins.
      VSChartRef vref = super.getVSChartRef(name, existing);

      if(vref != null) {
         return vref;
      }

      StockVSChartInfo stockinfo = (StockVSChartInfo) info;
      DataRef low = stockinfo.getRTLowField();
      DataRef high = stockinfo.getRTHighField();
      DataRef close = stockinfo.getRTCloseField();

      // Since && binds tighter than ||, existing compares full names through GraphUtil and
      // otherwise compares plain ref names on a non-null field.
      if(existing && GraphUtil.equalsName(low, name) ||
         !existing && low != null && name.equals(low.getName()))
      {
         return (VSChartRef) low;
      }
      else if(existing && GraphUtil.equalsName(high, name) ||
         !existing && high != null && name.equals(high.getName()))
      {
         return (VSChartRef) high;
      }

      if(existing && GraphUtil.equalsName(close, name) ||
         !existing && close != null && name.equals(close.getName()))
      {
         return (VSChartRef) close;
      }

      return null;
   }

   /*
    * Create a fake stock graph.
    */
   private void createFakeEGraph() {
      // create fake data first.
      createFakeData();

      StockVSChartInfo stockinfo = (StockVSChartInfo) info;
      String xfield;

      // When dimContained is true, isValid has shown that the last runtime x field is a dimension,
      // so the loop ends with a non-null ref.
      if(dimContained) {
         VSChartRef[] rtxs = info.getRTXFields();
         VSChartDimensionRef xdim = null;

         // The loop keeps overwriting xdim, so the last dimension among the runtime x fields is
         // used.
         for(int i = 0; i < rtxs.length; i++) {
            if(rtxs[i] instanceof VSChartDimensionRef) {
               xdim = (VSChartDimensionRef) rtxs[i];
            }
         }

         xfield = GraphUtil.getName(xdim);

      }
      else {
         xfield = "Fake";
      }

      // add x dimension
      xdims.add(xfield);
      // The x field always gets a categorical scale here, even for a date dimension.
      scales.put(xfield, new CategoricalScale(xfield));

      VSChartAggregateRef rlow = (VSChartAggregateRef)
         stockinfo.getRTLowField();
      VSChartAggregateRef rhigh = (VSChartAggregateRef)
         stockinfo.getRTHighField();
      VSChartAggregateRef rclose = (VSChartAggregateRef)
         stockinfo.getRTCloseField();

      // Missing runtime fields fall back to the column names that createFakeData adds.
      String low = rlow == null ? "Low" : GraphUtil.getName(rlow);
      String high = rhigh == null ? "High" : GraphUtil.getName(rhigh);
      String close = rclose == null ? "Close" : GraphUtil.getName(rclose);
      String[] mfields = {high, close, low};

      // The element is built directly instead of through createElement so it can carry the
      // non-editable and fake hints and a fixed gray color and size of 10.
      SchemaElement element = new SchemaElement(new StockPainter());
      element.addDim(xdims.get(0));

      for(int i = 0; i < mfields.length; i++) {
         element.addVar(mfields[i]);
      }

      element.setHint("editable", "false");
      element.setHint("_fake_", "true");
      StaticColorFrame scf = new StaticColorFrame();
      scf.setColor(Color.gray);
      StaticSizeFrame ssf = new StaticSizeFrame();
      ssf.setSize(10d);
      element.setColorFrame(scf);
      element.setSizeFrame(ssf);
      graph.addElement(element);

      // add measure fields to y measure list
      ymeasures.add(low);
      ymeasures.add(high);
      ymeasures.add(close);
      // One scale shared by all three measures, as in the real path.
      LinearScale mscale = isLogScale(low) ?
         new LogScale(mfields) : new LinearScale(mfields);
      scales.put(low, mscale);
      scales.put(high, mscale);
      scales.put(close, mscale);

      // adjust x scale
      Scale xscale = null;

      // xdims is non-empty at this point because the x field was just added, so its last entry is
      // the categorical scale's field.
      if(xdims.size() > 0) {
         String name = xdims.get(xdims.size() - 1) + "";
         xscale = scales.get(name);
      }

      // create coord system
      RectCoord coord = new RectCoord(xscale, scales.get(low));
      fixCoordProperties(coord);
      Coordinate c = createCoord(coord, 7);
      graph.setCoordinate(c);
   }

   /**
    * Check whether the dimension is consumed.
    * @param level dimension level.
    * @return true if it is consumed, false otherwise.
    */
   protected boolean isXConsumed(int level) {
      // The level is ignored; the x dimension counts as consumed once any x dimension has been
      // added.
      return xdims.size() > 0;

   }

   /**
    * Check whether the dimension is consumed.
    * @param level dimension level.
    * @return true if it is consumed, false otherwise.
    */
   protected boolean isYConsumed(int level) {
      // The y side is never treated as consumed.
      return false;
   }

   /**
    * The four contained flags start true and are cleared only by isValid.
    */
   private boolean dimContained = true;
   private boolean lowContained = true;
   private boolean highContained = true;
   private boolean closeContained = true;
}
