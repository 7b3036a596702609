package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RefreshChartAestheticCommand;
import fendato.analytic.composition.command.RefreshChartDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.schema.XSchema;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.VSAestheticRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.graph.aesthetic.LegendFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.LineFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.ShapeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticLineFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticShapeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticTextureFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.TextureFrameWrapper;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;
import fendato.report.composition.graph.GraphUtil;
import fendato.report.composition.graph.VSDataSet;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.graph.VSSelection;
import java.util.LinkedHashMap;
import java.util.Map;

import java.util.Arrays;

/**
 * ChartEvent is the base of the events that change the binding or the look
 * of a viewsheet chart.
 */
public abstract class ChartEvent extends ViewsheetEvent {
   /**
    * Create an event, to be read from XML.
    */
   public ChartEvent() {
      super();
   }

   /**
    * Create an event carrying the new info of a chart.
    * @param info the chart info.
    */
   public ChartEvent(ChartVSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * Tell the client what a change of a chart's binding changed: its data
    * when the fields of its axes, its groups, its aggregates or its type
    * changed; its aesthetics when its color, shape, size or text field
    * changed (the data too, as those fields are data of the chart).
    * @param oinfo the chart info before the change.
    * @param ninfo the chart info after the change.
    * @param command the command that receives the replies.
    * @return 1 if the data of the chart changed, else 0.
    */
   public static int createCommands(ChartVSAssemblyInfo oinfo,
                                    ChartVSAssemblyInfo ninfo,
                                    AssetCommand command)
   {
      VSChartInfo ocinfo = oinfo == null ? null : oinfo.getVSChartInfo();
      VSChartInfo ncinfo = ninfo == null ? null : ninfo.getVSChartInfo();

      if(ocinfo == null || ncinfo == null) {
         if(ocinfo == ncinfo) {
            return 0;
         }

         command.addCommand(new RefreshChartDataCommand());
         return 1;
      }

      boolean aesthetic =
         !Tool.equalsContent(ocinfo.getColorField(), ncinfo.getColorField()) ||
         !Tool.equalsContent(ocinfo.getShapeField(), ncinfo.getShapeField()) ||
         !Tool.equalsContent(ocinfo.getSizeField(), ncinfo.getSizeField()) ||
         !Tool.equalsContent(ocinfo.getTextField(), ncinfo.getTextField());
      boolean data = aesthetic ||
         !Arrays.equals(ocinfo.getXFields(), ncinfo.getXFields()) ||
         !Arrays.equals(ocinfo.getYFields(), ncinfo.getYFields()) ||
         !Arrays.equals(ocinfo.getGroupFields(), ncinfo.getGroupFields()) ||
         !Tool.equals(ocinfo.getAggregateInfo(), ncinfo.getAggregateInfo()) ||
         ocinfo.getChartType() != ncinfo.getChartType();

      if(data) {
         command.addCommand(new RefreshChartDataCommand());
      }

      if(aesthetic) {
         command.addCommand(new RefreshChartAestheticCommand());
      }

      return data ? 1 : 0;
   }

   /**
    * Give a chart bound to a worksheet table the aggregate info it is
    * summarized by, if it has none: each column of the table is a group,
    * a number column an aggregate (a sum). A column the chart had before
    * keeps its former group or aggregate.
    * @param info the chart info.
    * @param vs the viewsheet of the chart.
    * @param oinfo the aggregate info the chart had before, or null.
    */
   protected void fixAggregateInfo(ChartVSAssemblyInfo info, Viewsheet vs,
                                   AggregateInfo oinfo)
   {
      VSChartInfo cinfo = info == null ? null : info.getVSChartInfo();

      if(cinfo == null || cinfo.getAggregateInfo() != null &&
         !cinfo.getAggregateInfo().isEmpty())
      {
         return;
      }

      TableAssembly table = getTableAssembly(info.getSourceInfo(), vs);

      if(table == null) {
         return;
      }

      AggregateInfo ainfo = new AggregateInfo();
      ColumnSelection cols = table.getColumnSelection(true);

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         ColumnRef col = VSUtil.getVSColumnRef((ColumnRef) cols.getAttribute(i));

         if(oinfo != null && oinfo.getAggregate(col) != null) {
            ainfo.addAggregate(oinfo.getAggregate(col));
         }
         else if(oinfo != null && oinfo.getGroup(col) != null) {
            ainfo.addGroup(oinfo.getGroup(col));
         }
         else if(XSchema.isNumberType(col.getDataType())) {
            ainfo.addAggregate(new AggregateRef(col, AggregateFormula.SUM));
         }
         else {
            ainfo.addGroup(new GroupRef(col));
         }
      }

      cinfo.setAggregateInfo(ainfo);
   }

   /**
    * Get the points of a chart a client selected: the rows of the chart's
    * data set, named by their indexes ("2,5"); a range selection names its
    * first and last row ("2-5") and takes those between. A point holds the
    * values, as text, of the chart's dimensions at its row.
    * @param selected the selected rows, none if null or empty.
    * @param data the rows the chart shows.
    * @param fulldata all the rows of the chart, read if it shows none.
    * @param range true for a range selection.
    * @param info the chart's binding.
    */
   public static VSSelection getVSSelection(String selected, VSDataSet data,
                                            VSDataSet fulldata, boolean range,
                                            VSChartInfo info)
   {
      VSSelection sel = new VSSelection();
      data = data == null ? fulldata : data;

      if(selected == null || selected.length() == 0 || data == null) {
         return sel;
      }

      String[] names = Tool.split(selected, range ? '-' : ',');
      int first = Integer.parseInt(names[0].trim());
      int last = Integer.parseInt(names[names.length - 1].trim());
      VSDataRef[] refs = info.getRTFields();

      for(int i = 0; i < (range ? last - first + 1 : names.length); i++) {
         int r = range ? first + i : Integer.parseInt(names[i].trim());
         Map point = new LinkedHashMap();

         for(int j = 0; r < data.getRowCount() && j < refs.length; j++) {
            if(refs[j] instanceof VSDimensionRef) {
               String name = GraphUtil.getName(refs[j]);
               point.put(name, Tool.toString(data.getData(name, r)));
            }
         }

         if(!point.isEmpty()) {
            sel.addPoint(point);
         }
      }

      return sel;
   }

   /**
    * Check if a chart field is bound to the column of a name.
    * @param name the column name.
    * @param ref the field.
    */
   protected static boolean equalsFieldName(String name, VSChartRef ref) {
      return ref != null && Tool.equals(name, ref.getName());
   }

   /**
    * Get the worksheet table a source names in the base worksheet of a
    * viewsheet.
    * @return the table, null if there is none.
    */
   protected static TableAssembly getTableAssembly(SourceInfo sinfo,
                                                   Viewsheet vs)
   {
      Worksheet ws = vs == null ? null : vs.getBaseWorksheet();

      if(ws == null || sinfo == null || sinfo.isEmpty()) {
         return null;
      }

      Assembly assembly = ws.getAssembly(sinfo.getSource());
      return assembly instanceof TableAssembly ? (TableAssembly) assembly : null;
   }

   /**
    * Give the shape field of a chart the kind of frame its chart type
    * draws shapes with: lines for a line chart, textures for a bar, area,
    * pie or radar fill, point shapes else.
    * @param cinfo the chart info.
    * @param type the runtime chart type.
    */
   protected void fixShapeField(VSChartInfo cinfo, int type) {
      VSAestheticRef shape = cinfo == null ? null : cinfo.getShapeField();

      if(shape == null) {
         return;
      }

      LegendFrameWrapper frame = shape.getLegendFrameWrapper();
      int base = type & ~GraphTypes.STACK;

      if(GraphTypes.isLine(type)) {
         if(!(frame instanceof LineFrameWrapper)) {
            shape.setLegendFrameWrapper(new StaticLineFrameWrapper());
         }
      }
      else if(base == GraphTypes.CHART_BAR || base == GraphTypes.CHART_3D_BAR ||
              GraphTypes.isArea(type) || GraphTypes.isPie(type) ||
              base == GraphTypes.CHART_FILL_RADAR)
      {
         if(!(frame instanceof TextureFrameWrapper)) {
            shape.setLegendFrameWrapper(new StaticTextureFrameWrapper());
         }
      }
      else if(!(frame instanceof ShapeFrameWrapper)) {
         shape.setLegendFrameWrapper(new StaticShapeFrameWrapper());
      }
   }
}
