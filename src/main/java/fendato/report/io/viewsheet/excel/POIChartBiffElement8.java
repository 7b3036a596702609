/*
 * Serializes one viewsheet chart into the BIFF8 records of an Excel chart object: an OBJ header,
 * then a BOF/EOF substream holding the chart frame, series, axes, texts and legend, followed by
 * the series data cells. The constructor settles which data set to read, unwrapping brushed data
 * through Sub2, and then runs write once against a counting stream to fix the binary length. Every
 * write first calls initVar, which sorts runtime fields into dimension and aggregate column
 * indexes, picks a numeric chartStyle and builds ChartData. ChartData maps the data onto series
 * and points and records which graph element draws each point. The writer methods read that map
 * together with chartStyle and inverted, resolve colors through the context's color helper, and
 * register fonts and number formats both with the holder and with the POI workbook.
 */
package fendato.report.io.viewsheet.excel;

import fendato.graph.AxisSpec;
import fendato.graph.TextSpec;
import fendato.graph.VGraph;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.CompositeColorFrame;
import fendato.graph.aesthetic.GLine;
import fendato.graph.aesthetic.GShape;
import fendato.graph.aesthetic.GTexture;
import fendato.graph.data.DataSet;
import fendato.graph.data.DataSetFilter;
import fendato.graph.geometry.ElementGeometry;
import fendato.graph.guide.VTitle;
import fendato.graph.guide.axis.DefaultAxis;
import fendato.graph.guide.axis.VAxis;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.LogScale;
import fendato.graph.scale.Scale;
import fendato.graph.visual.AreaVO;
import fendato.graph.visual.Bar3DVO;
import fendato.graph.visual.BarVO;
import fendato.graph.visual.ElementVO;
import fendato.graph.visual.LineVO;
import fendato.graph.visual.Pie3DVO;
import fendato.graph.visual.PointVO;
import fendato.graph.visual.VOText;
import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.report.composition.graph.BrushDataSet;
import fendato.report.composition.graph.GraphUtil;
import fendato.report.io.excel.BiffElementsHolder;
import fendato.report.io.excel.CounterOutputStream;
import fendato.report.io.excel.DataOutputStreamLfirst;
import fendato.report.io.excel.ExcelUtil;
import fendato.report.io.excel.LabelBiffElement;
import fendato.report.io.excel.MultiBiffElement;
import fendato.report.io.excel.NumberBiffElement;
import fendato.report.io.excel.OBJBiffElement;
import fendato.report.io.excel.PaletteBiffElement;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.LegendsDescriptor;
import fendato.uql.viewsheet.graph.MergedVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.hssf.record.AxisParentRecord;
import org.apache.poi.hssf.record.ChartRecord;
import org.apache.poi.hssf.record.DataFormatRecord;
import org.apache.poi.hssf.record.FontIndexRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes a viewsheet chart as BIFF8 chart records of an Excel workbook,
 * using POI records where available.
 */

public class POIChartBiffElement8 extends OBJBiffElement {
   /**
    * pos2 becomes vgraph, whose visuals and coordinate data are written; pos1 becomes root, and
    * only its coordinate scales are read, by ChartData, when deciding whether to stack.
    */
   public POIChartBiffElement8(BiffElementsHolder holder,
                               ChartVSAssembly assembly,
                               DataSet set,
                               VGraph pos2,
                               VGraph pos1,
                               ExcelContext econtext)
   {
      // The OBJ record id and length given here are the same two values that writeOBJ writes
      // itself before the superclass head.
      super((short) 0x5d, (short) 0x3e);

      this.holder = holder;
      // odataset keeps the coordinate's data set as given, so getColor and ChartData can still
      // test whether it is a BrushDataSet and read its base row count after dataset is replaced
      // below.
      this.dataset = this.odataset = pos2.getCoordinate().getDataSet();
      BrushDataSet bset = getBrushDataSet(dataset);

      // When a brush is found anywhere in the filter chain, series are built from the data
      // returned by getDataSet(true) instead of from the brushed wrapper.
      if(bset != null) {
         isbrush = true;
         DataSet data = bset.getDataSet(true);

         if(bset == dataset) {
            dataset = data;
         }
         else {
            // A filter sitting over the brush is replaced by Sub2, which keeps only the filter
            // rows that trace to brush rows with a negative base row and reads their values from
            // the unbrushed data.
            dataset = new Sub2((DataSetFilter) dataset, data);
         }
      }

      this.vgraph = pos2;
      this.root = pos1;
      this.econtext = econtext;

      this.descriptor = assembly.getChartDescriptor();
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) assembly.getInfo();
      this.cinfo = info.getVSChartInfo();
      this.format = info.getFormat();
      // Null format and background fall back to an empty VSFormat and white, so later foreground,
      // border and background reads work on a real object.
      this.format = this.format == null ? new VSFormat() : this.format;
      this.bg = this.format.getBackground();
      this.bg = this.bg == null ? Color.white : bg;
      this.patte = holder.getPaletteBiffElement();
      // chelper turns each Color into the palette index stored in the records; it has to be set
      // before the measuring write below, which uses it throughout.
      this.chelper = econtext.getColorHelper();
      
      try {
         // If writing the chart fails, binaryLength stays -1 and getBinaryLength falls back to
         // the superclass.
         CounterOutputStream counter = new CounterOutputStream();
         write(counter);
         // The counter records only the byte count, which getBinaryLength then reports in place of
         // the superclass value.
         this.binaryLength = counter.size();
      }
      catch(Exception ex) {
      }
   }
   
   /**
    * Get the base brush dataset.
    */
   private BrushDataSet getBrushDataSet(DataSet dset) {
      // Recurses down DataSetFilter wrappers until a BrushDataSet turns up; any other data set at
      // the end of the chain gives null, which leaves isbrush false.
      if(dset instanceof BrushDataSet) {
         return (BrushDataSet) dset;
      }
      else if(dset instanceof DataSetFilter) {
         return getBrushDataSet(((DataSetFilter) dset).getDataSet());
      }
 
      return null;
   }

   /**
    * Write chart to binary byte stream.
    */
   public void write(DataOutput stream) throws IOException {
      // initVar runs before each write, so dimensions, aggregates and ChartData are rebuilt every
      // time; chartStyle and vo are only filled while still unset, so a repeated write keeps the
      // values from the first run.
      initVar();
      writeObject(stream);
   }
   
   /**
    * Get Chart Records Bytes.
    */
   public byte[] getChartRecordsBytes() {
      // On failure the exception is logged and the bytes written before it are returned, which may
      // be an incomplete record sequence.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStreamLfirst out = new DataOutputStreamLfirst(bout);
      
      try {
         write(out);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      
      return bout.toByteArray();
   }

   /**
    * Get the length of the binary data.
    */
   public int getBinaryLength() {
      // -1 means the constructor's measuring write threw, so the inherited length is used instead.
      if(binaryLength == -1) {
         return super.getBinaryLength();
      }
      return binaryLength;
   }

   // disable inherited functions
   public void setBackground(Color back) {
   }

   /**
    * Colors come from the chart's VSFormat; these overrides keep the inherited foreground and
    * background empty.
    */
   public Color getBackground() {
      return null;
   }

   public void setForeground(Color fore) {
   }

   public Color getForeground() {
      return null;
   }
   
   /**
    * Init chart data
    */
   private void initVar() {
      // Each runtime field whose name equals a data set header becomes a column index in
      // dimensions (non-aggregate refs) or aggregates (VSChartAggregateRef); both lists hold
      // Integer indexes, without duplicates, in field order.
      VSDataRef[] refs = cinfo.getRTFields();

      // A separated graph with a concrete runtime type takes that type directly, which skips the
      // per-aggregate and per-visual inference below.
      if(cinfo.isSeparatedGraph() && cinfo.getRTChartType() != GraphTypes.CHART_AUTO) {
         chartStyle = cinfo.getRTChartType();
      }

      this.dimensions = new ArrayList();
      this.aggregates = new ArrayList();

      for(int i = 0; i < refs.length; i++) {
         VSDataRef ref = refs[i];
         String col = GraphUtil.getName(ref);
         // Non-aggregate refs are always kept; an aggregate is kept only when some element's
         // measure name matches it, and a merged chart info keeps every ref.
         boolean aggr = !(ref instanceof VSChartAggregateRef);

         if(cinfo instanceof MergedVSChartInfo) {
            aggr = true;
         }

         // The scan also remembers the first ElementVO of the graph as this.vo; once aggr is true
         // it stops at the first element, since no further match is needed.
         for(int j = 0; j < vgraph.getVisualCount(); j++) {
            Visualizable vis = vgraph.getVisual(j);

            if(vis instanceof ElementVO) {
               ElementVO vo = (ElementVO) vis;

               if(this.vo == null) {
                  this.vo = vo;
               }

               if(aggr) {
                  break;
               }

               String name = ((ElementVO) vis).getMeasureName();

               // A null measure name, or one equal to the column name after removing the __all__
               // marker, counts as a match.
               if(name == null || 
                  name.replaceAll("__all__", "").equals(col))
               {
                  aggr = true;
               }
            }
         }

         if(!aggr) {
            continue;
         }

         // Only the first header equal to the field name is used; a field with no matching header
         // adds nothing to either list.
         for(int j = 0; j < dataset.getColCount(); j++) {
            if(col.equals(dataset.getHeader(j))) {
               Integer k = new Integer(j);

               if(refs[i] instanceof VSChartAggregateRef) {
                  if(!aggregates.contains(k)) {
                     aggregates.add(k);
                  }

                  // make sure to get the right chart style.
                  if(chartStyle == -1) {
                     // The first kept aggregate with a nonzero chart type sets the style, and
                     // later aggregates do not override it.
                     int type = ((VSChartAggregateRef) ref).getChartType();

                     if(type != 0) {
                        this.chartStyle = type;
                     }
                  }
               }
               else {
                  if(!dimensions.contains(k)) {
                     dimensions.add(k);
                  }
               }

               break;
            }
         }
      }

      VSChartRef[] xrefs = cinfo.getRTXFields();

      // inverted ends true only when some X field is an aggregate and no Y field is, e.g. a
      // measure on X with only dimensions on Y.
      for(int i = 0; i < xrefs.length; i++) {
         if(xrefs[i] instanceof VSChartAggregateRef) {
            this.inverted = true;
            break;
         }
      }

      if(inverted) {
         VSChartRef[] yrefs = cinfo.getRTYFields();

         for(int i = 0; i < yrefs.length; i++) {
            if(yrefs[i] instanceof VSChartAggregateRef) {
              this.inverted = false;
              break;
            }
         }
      }

      // set the chart style to same as viewsheet.
      if(this.chartStyle == -1) {
         for(int i = 0; i < vgraph.getVisualCount(); i++) {
            Visualizable vis = vgraph.getVisual(i);

            if(vis instanceof AreaVO) {
               this.chartStyle = 6;
            }
            else if(vis instanceof LineVO) {
               this.chartStyle = 5;
            }
            else if(vis instanceof Bar3DVO) {
               this.chartStyle = 2;
            }
            else if(vis instanceof BarVO) {
               this.chartStyle = 1;
            }
            else if(vis instanceof PointVO) {
               this.chartStyle = 8;
            }
            else if(vis instanceof Pie3DVO) {
               this.chartStyle = 4;
            }
            
            if(chartStyle != -1) {
               break;
            }
         }

         // A graph with no recognised element defaults to style 1.
         this.chartStyle = this.chartStyle == -1 ? 1 : 
            this.chartStyle;
      }

      // ChartData reads chartStyle, dimensions and aggregates in its constructor, so it has to be
      // created after they are settled.
      this.chart = new ChartData();
      // voColor is the first element's color at series 0, point 0, or white when the graph has no
      // element; it colors records that have no element of their own.
      this.voColor = getColor(this.vo, 0, 0);
   }

   /**
    * Write chart to binary object.
    */
   private void writeObject(DataOutput stream) throws IOException {
      // The OBJ record comes first, then one BOF/EOF substream holding the chart definition
      // followed by the data cells.
      writeOBJ(stream);
      ExcelUtil.writeBofHeader(stream);
      writeChart(stream);
      writeDimensions(stream);
      ExcelUtil.writeEofEnd(stream);
   }

   /**
    * Write chart OBJ record.
    */
   private void writeOBJ(DataOutput stream) throws IOException {
      // Record id and length go out before the superclass head, matching the values passed to the
      // super constructor.
      stream.writeShort(0x5d);
      stream.writeShort(0x3e);
      super.writeHeadBinary(stream);
   }

   /**
    * Write chart to binary object. This is the overall chart definition.
    */
   private void writeChart(DataOutput stream) throws IOException {
      // Everything up to the final writeEnd nests inside this begin/end pair; each writeBegin in
      // the helpers is matched by a writeEnd, and an unmatched one would shift the nesting of
      // every later record.
      stream.write(new ChartRecord().serialize());
      ExcelUtil.writeBegin(stream);

      // Only the top border's color and width are used for the whole chart frame; with no borders
      // the width is 0.
      Color c = format.getBorderColors() == null ? null : 
         format.getBorderColors().topColor;
      int w = format.getBorders() == null ? 0 : format.getBorders().top;
      writeFrame(stream, w, c, bg, format.getForeground());
      // Series records come before axes and texts; writeChartText links texts by the same series
      // and point numbers used in these records.
      writeSeries(stream);
      ExcelUtil.writeSheetProperties(stream, (short) 13);

      writeAxises(stream);
      writeChartText(stream);
      writeChartTitle(stream);
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Write chart frame
    */
   private void writeFrame(DataOutput stream, int width, Color border, Color 
                           back, Color front) throws IOException 
   {
      // Missing colors default to a black border, white fill and black foreground, so the legend
      // frame, which passes null fills, gets white.
      border = border == null ? Color.black : border;
      back = back == null ? Color.white : back;
      front = front == null ? Color.black : front;

      ExcelUtil.writeFrame(stream, (short) 0, (short) 3);
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writeLineFormat(stream, chelper.getIndex(border), width);
      ExcelUtil.writeAreaFormat(stream, (short) 1, (short) 0, chelper.getIndex(back), 
         chelper.getIndex(front));
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Write chart FONTX record.
    */
   private void writeFontX(DataOutput stream, Font font, Color color) 
      throws IOException
   {
      // Wraps the AWT font so both overloads share the StyleFont path.
      writeFontX(stream, new StyleFont(font), color);
   }
   
   private void writeFontX(DataOutput stream, StyleFont font, Color color) 
      throws IOException
   {
      // The font is registered with the holder's font series and separately converted to a POI
      // HSSFFont in the workbook; the written FontIndexRecord stores that workbook font's index.
      holder.getFontSeriesBiffElement().addFont(font, color, patte);
      
      final HSSFWorkbook wb = econtext.getWorkbook();
      final HSSFFont hSSFFont =
         ExcelVSUtil.translateFontStyle(font, chelper.getIndex(color), wb, false);
      final FontIndexRecord fontIndexRecord = new FontIndexRecord();
      fontIndexRecord.setFontIndex(hSSFFont.getIndex());
      stream.write(fontIndexRecord.serialize());
   }
   
   /**
    * Write the series labels as label cells.
    */
   private void writeLabel(DataOutput stream) throws IOException {
      // One label cell per point position i; a null label becomes an empty string.
      MultiBiffElement labels = new MultiBiffElement(0);
      
      String series[] = chart.getSeriesLabel();
      
      for(int i = 0; i < series.length; i++) {
         String txt = series[i];
         txt = txt == null ? "" : txt;
         labels.addElement(LabelBiffElement.createCellBiff(holder, i, 
            0, 0, txt));
      }
      
      labels.write(stream);
   }
   
   /**
    * Write records, like 
    * [DIMENSIONS][SERIESDATA]
    * try to write the data label out, use SERIESINDEX to change between label
    * and data.
    */
   private void writeDimensions(DataOutput stream) throws IOException {
      // Nothing is written when there are no series or no points, e.g. when no aggregate was kept.
      if(chart.getSeriesSize() == 0 || chart.getSeriesCount() == 0) {
         return;
      }
      
      // The dimensions record is sized from the point count and the series count.
      ExcelUtil.writeDimensions(stream, 0, chart.getSeriesSize(), (short) 0, 
         (short) chart.getSeriesCount());
      ExcelUtil.writeSeriesIndex(stream, (short) 2);
      writeLabel(stream);
      ExcelUtil.writeSeriesIndex(stream, (short) 1);
      
      // series values
      MultiBiffElement datas = new MultiBiffElement(0);
      
      // Each value cell is built from its point index i and series index j, so 2 series of 3
      // points yield six number cells.
      for(int j = 0; j < chart.getSeriesCount(); j++) {
         double data[] = chart.getSeriesData(j);
         
         for(int i = 0; i < data.length; i++) {
            datas.addElement(NumberBiffElement.createNumberBiffElement(i, j, 0, 
               data[i]));
         }
      }
      
      datas.write(stream);
      ExcelUtil.writeSeriesIndex(stream, (short) 3);
   }

   /**
    * Write SERIES records with their data formats.
    */
   private void writeSeries(DataOutput stream) throws IOException {
      // Every series record carries the same point count; its nested data formats take colors and
      // markers from the element mapped to it.
      for(short i = 0; i < chart.getSeriesCount(); i++) {
         ExcelUtil.writeSeries(stream, (short) 3, (short) 1, chart.getSeriesSize());
         ExcelUtil.writeBegin(stream);
         writeSeriesAI(stream, i);
         ExcelUtil.writeSeriesText(stream, chart.getSeriesText(i));

         // Styles 7 and 11 first get an element-less format, which writeSeriesDataFormat draws
         // with voColor and, for style 7 series 2, with marker shape 6.
         if(chartStyle == 7 || chartStyle == 11) {
            writeSeriesDataFormat(stream, i, (short) -1, null);
         }

         // Area charts add one series-level format from the first element, before the branches
         // below add more.
         if(chart.isarea) {
            writeSeriesDataFormat(stream, i, (short) -1, vo);
         }

         // For radar charts the k-th ElementVO of the graph formats series k, so element order in
         // the graph decides series colors.
         if(chart.isradar) {
            int k = -1;

            for(int j = 0; j < vgraph.getVisualCount(); j++) {
               Visualizable vis = vgraph.getVisual(j);

               if(!(vis instanceof ElementVO)) {
                  continue;
               }

               k++;

               if(k == i) {
                  writeSeriesDataFormat(stream, i, (short) -1, (ElementVO) vis);
               }
            }
         }
         else if(chartStyle == 4) {
            // Style 4 writes a series-level format and then one per data set row, all from the
            // first element; getColor picks each point's color for a Pie3DVO.
            writeSeriesDataFormat(stream, i, (short) -1, vo);

            for(short k = 0; k < dataset.getRowCount(); k++) {
               writeSeriesDataFormat(stream, i, k, vo);
            }
         }
         else {
            // Otherwise the elements ChartData mapped to this series supply the formats, and the
            // first one found also writes the series-level format at point -1; HashMap key order
            // is unspecified, so which element that is is not fixed.
            boolean first = false;

            for(ElementVO ovo : chart.index.keySet()) {
               Point p = chart.index.get(ovo);

               if(p.x == i) {
                  if(!first) {
                     writeSeriesDataFormat(stream, i, (short) -1, ovo);
                     first = true;
                  }

                  writeSeriesDataFormat(stream, i, (short) p.y, ovo);
               }
            }
         }

         ExcelUtil.writeEnd(stream);
      }
   }

   /**
    * Get the dataset column index of the dimension or aggregate at the given
    * position.
    */
   private int getCol(boolean dim, int index) {
      // index is a position in dimensions or aggregates, and the result is the data set column
      // stored there; a position past the list end throws IndexOutOfBoundsException.
      return (Integer) (dim ? dimensions.get(index) : aggregates.get(index));
   }

   /**
    * Write SERIES AI.
    */
   private void writeSeriesAI(DataOutput stream, int i) throws IOException {
      // Writes four fixed eight-byte records of the same type whose first byte runs from 0 to 3.
      int typeId = 0x1051;
      byte arr[] = {0, 1, 0, 0, 0, 0, 0, 0};

      for(int j = 0; j < 4; j++) {
         arr[0] = (byte) j;
         arr[1] = 1;
         arr[6] = 0;
         stream.writeShort(typeId);
         stream.writeShort(arr.length);
         stream.write(arr);
      }
   }

   /**
    * Write serial data format which includes area format and markers format.
    */
   private void writeSeriesDataFormat(DataOutput stream, short series, 
                                      short i, ElementVO vo) 
      throws IOException
   {
      // Point number -1 marks a series-level format; callers pass 0 and up to format one point.
      DataFormatRecord dformat = new DataFormatRecord();
      dformat.setPointNumber(i);
      dformat.setSeriesIndex(series);
      dformat.setSeriesNumber(series);
      stream.write(dformat.serialize());
      ExcelUtil.writeBegin(stream);

      // Without an element, a line format with color index -1 and a size-80 marker in voColor are
      // written; shape 6 is used only for style 7 series 2.
      if(vo == null) {
         short color = chelper.getIndex(voColor);
         ExcelUtil.writeLineFormat(stream, (short) -1, 0);
         int shape = chartStyle == 7 && series == 2 ? 6 : 0;
         ExcelUtil.writeMarkRecord(stream, shape, color, color, 80);
      }
      else {
         ElementGeometry geo = vo.getGeometry();
         GLine line = null;

         if(GraphTypes.isLine(chartStyle) && i != -1) {
            line = geo.getLine(i);
            line = line == null ? GLine.THIN_LINE : line;
         }
         else {
            line = geo.getLine(0);
         }
         
         VOText vt = vo.getVOText();
         // Shadows the field so the color depends on this series and point, e.g. a Pie3DVO takes
         // the color of point i.
         Color voColor = getColor(vo, series, i);
         GShape shape = geo.getShape(0);
         double size = geo.getSize(0);
         GTexture texture = geo.getTexture(0);

         short color = chelper.getIndex(voColor);

         if(line != null) {
            int kind = line.getID();
            // Styles 11, 7 and 8 always write line kind 0 whatever the element's line is.
            kind = (chartStyle == 11 || chartStyle == 7 || chartStyle == 8) ?
               0 : kind;
            ExcelUtil.writeLineFormat(stream, color, kind);
         }
         else {
            ExcelUtil.writeLineFormat(stream, color, 0);
         }

         ExcelUtil.writeAreaFormat(stream, (short) 1, (short) 0, color, color);

         // An element hinted as exploded adds a two-byte record whose first byte is 20.
         if("true".equals(vo.getHint("exploded"))) {
            byte[] values = new byte[2];
            values[0] = 20;
            stream.writeShort(4107);
            stream.writeShort(values.length);
            stream.write(values);
         }

         // Markers are sized at 40 per geometry size unit, e.g. size 2 gives 80; a shape whose
         // getID throws keeps kind 900.
         if(shape != null) {
            int kind = 900;

            try {
               kind = shape.getID();
            }
            catch(Exception e) {
               // keep the default marker
            }

            ExcelUtil.writeMarkRecord(stream, kind, color, color, 
               (int) (size * 40));
         }
         else if(texture == null || texture.getID() == -1 ||
             chartStyle == 11)
         {
            // With no usable texture, or for style 11, a gel fill is built only for the styles
            // listed below and only when the element has the shine hint; every other case gets a
            // plain size-40 marker.
            int[] mult = null;
            int[] brig = null;

            switch(chartStyle) {
            case 1:
            case 12:
            case 13:
            case 33:
               // Both the multiplier and brightness pairs change with inverted.
               mult = inverted ? new int[] {0x00, 0x00}: new int[] {0xa6, 0xff};
               brig = inverted ? new int[] {0xce, 0xff}: new int[] {0x32, 0x00};
               break;
            case 3:
            case 4:
               mult = new int[] {211, 0xff};
               brig = new int[] {0x00, 0x00};
               break;
            }

            boolean shine = "true".equals(vo.getHint("shine"));

            if(mult != null && shine) {
               ExcelUtil.writeChartGelframe(
                  stream, color, mult, brig, -1, chartStyle);
            }
            else {
               ExcelUtil.writeMarkRecord(stream, 0, color, color, 40);
            }
         }
         else {
            // A real texture id goes to the gel frame with no multiplier or brightness arrays.
            ExcelUtil.writeChartGelframe(stream, color, null, null, texture.getID(),
               chartStyle);
         }

         ExcelUtil.writeEnd(stream);

         // Each element-backed format then gets chart group index 0 and a LEGENDXN record; when
         // the element has a VOText, its nested text uses that text's color, rotation and font.
         ExcelUtil.writeSeriesChartGroupIndex(stream, (short) 0);
         // write LEGENDXN record
         byte[] id = new byte[] {(byte) 0xff, (byte) 0xff, 0x02, 0};
         stream.writeShort(4163);
         stream.writeShort(id.length);
         stream.write(id);
         ExcelUtil.writeBegin(stream);

         if(vt != null) {
            TextSpec tspec = vt.getTextSpec();
            ExcelUtil.writeText(stream, chelper.getIndex(tspec.getColor()), 
               tspec.getRotation());
            ExcelUtil.writeBegin(stream);
            ExcelUtil.writePos(stream);
            writeFontX(stream, tspec.getFont(), tspec.getColor());
            ExcelUtil.writeLinkedData(stream, (byte) 1);
            ExcelUtil.writeEnd(stream);
         }
      }

      ExcelUtil.writeEnd(stream);
   }

   /**
    * Get the color of given element on the specified series and point indices.
    */
   private Color getColor(ElementVO vo, int series, int point) {
      // No element gives white, which is what voColor becomes for a graph without ElementVOs.
      if(vo == null) {
         return Color.white;
      }

      // Negative points, as passed for series-level formats, read index 0.
      point = point < 0 ? 0 : point;
      ElementGeometry geo = vo.getGeometry();
      Color color = geo.getColor(0);

      if(vo instanceof Pie3DVO) {
         color = geo.getColor(point);
      }
      else if(vo instanceof LineVO || vo instanceof AreaVO) {
         // Line and area colors are read by series number; if the geometry throws for that index,
         // the first color stays.
         try {
            color = geo.getColor(series);
         }
         catch(Exception e) {
            // keep the first color
         }
      }

      ColorFrame cframe = geo.getVisualModel().getColorFrame();

      // In brushed charts a composite frame's second frame recolors the element from the unbrushed
      // data, looked up by the geometry's variable name and a row index p.
      if(isbrush && cframe instanceof CompositeColorFrame) {
         CompositeColorFrame frame = (CompositeColorFrame) cframe;

         if(frame.getFrameCount() > 1) {
            ColorFrame f = (ColorFrame) frame.getFrame(1);
            String col = geo.getVar();
            col = col == null ? col : col.replaceAll("__all__", "");
            int p = GraphTypes.isPie(chartStyle) ? point : 0;

            // Stacked charts use the element's own row: the row index for area and line, otherwise
            // the sub row index, reduced by the base row count when odataset is a BrushDataSet,
            // e.g. sub row 12 with 10 base rows gives 2.
            if(chart.stacked) {
               p = vo.getSubRowIndex();

               // use row index instead of sub row index for area and line.
               if(chart.isarea || GraphTypes.isLine(chartStyle)) {
                  p = vo.getRowIndex();
               }
               // for stack mode, subtract the base row count from the index
               else if(odataset instanceof BrushDataSet) {
                  int rcount = ((BrushDataSet) odataset).getDataSet().getRowCount();
                  p -= rcount;
               }
            }

            // Indexes below zero are clamped to 0 before the lookup.
            p = p < 0 ? 0 : p;
            color = f.getColor(dataset, col, p);
         }
      }

      return color;
   }

   /**
    * Write AXISPARENT. This is the overall axis definition.
    */
   private void writeAxises(DataOutput stream) throws IOException {
      // All axes go under one axis parent, and only axes 0, 2, 4 and so on of the graph are
      // written.
      ExcelUtil.writeAxisUsed(stream, (short) 1);
      AxisParentRecord axis = new AxisParentRecord();
      stream.write(axis.serialize());
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writePos(stream);

      // write every second axis
      for(int i = 0; i < vgraph.getAxisCount(); i += 2) {
         writeVAxis(stream, vgraph.getAxis(i));
      }

      // Axis titles follow the axes; missing or empty titles are skipped inside writeVtitle.
      writeVtitle(stream, vgraph.getXTitle());
      writeVtitle(stream, vgraph.getYTitle());
      writeChartFormat(stream);
      ExcelUtil.writeEnd(stream);
   }
   
   /**
    * Write CHARTFORMAT. This is the overall chart format. It is used to write
    * out the chart type and define the legend and some extra graphics.
    */
   private void writeChartFormat(DataOutput stream) throws IOException {
      // The record body is twenty zero bytes; the type, legend and, for styles 7 and 11, candle
      // records nest inside it.
      int chartFormatId = 4116;
      byte[] array = new byte[20];
      stream.writeShort(chartFormatId);
      stream.writeShort(array.length);
      stream.write(array);
      ExcelUtil.writeBegin(stream);
      writeChartType(stream);
      writeLegend(stream);
      
      if(this.chartStyle == 11 || chartStyle == 7) {
         writeCandleStock(stream);
      }

      ExcelUtil.writeEnd(stream);
   }
   
   /**
    * Write chart type.
    */
   private void writeChartType(DataOutput stream) throws IOException {
      // array is written after the type-specific record in every case except 34; bytes 6 and 8 are
      // its only nonzero bytes.
      int formatId = 4130;
      byte[] array = new byte[10];
      array[6] = 1;
      array[8] = 15;
      int displayUnit = 12;
      // stacked here depends on the style alone, unlike ChartData.stacked, which also needs two
      // dimensions.
      boolean stacked = GraphTypes.isStack(chartStyle);
      byte[] values;
   
      switch(chartStyle) {
      case 2:
         ExcelUtil.writeBar(stream, (short) displayUnit, (short) displayUnit, 
            inverted, stacked);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         // Style 2 follows the format with a 14-byte record; style 34 writes the same bytes except
         // that the last pair starts with 20 instead of 22.
         values = new byte[] {20, 0, 15, 0, 30, 0, 100, 0, 100, 0, 0, 0, 22, 0};
         stream.writeShort(4154);
         stream.writeShort(values.length);
         stream.write(values);
         break;
      case 3:
         // write pie type
         values = new byte[] {0x00, 0x00, 0x00, 0x00, 0x02, 0x00};
         stream.writeShort(4121);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 4:
         // write pie type
         values = new byte[] {0, 0, 0, 0, 2, 0};
         stream.writeShort(4121);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         // write 3D record
         values = new byte[] {90, 0, 30, 0, 30, 0, 72, 0, (byte) 200, 0, 
                 50, 0, 0, 0};
         stream.writeShort(4154);
         stream.writeShort(values.length);
         stream.write(values);
         break;
      case 5:
      case 35:
         values = new byte[]{0x00, 0x00};
         stream.writeShort(4120);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 6:
      case 36:
         ExcelUtil.writeArea(stream, stacked);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 7:
      case 11:
         values = new byte[]{0x00, 0x00};
         stream.writeShort(4120);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 8:
         // Style 8 writes the 4120 record with an empty body, while styles 5, 7, 11 and 35 give it
         // two zero bytes.
         values = new byte[] {};
         stream.writeShort(4120);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 9:
         values = new byte[] {1, 0};
         stream.writeShort(4158);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 10:
         values = new byte[] {1, 0};
         stream.writeShort(4160);
         stream.writeShort(values.length);
         stream.write(values);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      case 34:
         ExcelUtil.writeBar(stream, (short) displayUnit, (short) displayUnit, 
            inverted, stacked);
         values = new byte[] {20, 0, 15, 0, 30, 0, 100, 0, 100, 0, 0, 0, 20, 0};
         stream.writeShort(4154);
         stream.writeShort(values.length);
         stream.write(values);
         break;
      default:
         // Every other style, including 1, writes a bar record; stacked styles pass -100 as the
         // first value instead of 12.
         ExcelUtil.writeBar(stream, stacked ? (short) -100 : (short) displayUnit,
            (short) displayUnit, inverted, stacked);
         stream.writeShort(formatId);
         stream.writeShort(array.length);
         stream.write(array);
         break;
      }
   }

   /**
    * Write LEGEND.
    */
   private void writeLegend(DataOutput stream) throws IOException {
      LegendsDescriptor desc = descriptor.getLegendsDescriptor();
      int pos = 0;
      
      // Layout 0 writes no legend at all; layouts 1, 3 and 4 map to positions 8, 32 and 1, and
      // every other layout to 4.
      switch(desc.getLayout()) {
      case 0:
         return;
      case 1:
         pos = 8;
         break;
      case 3:
         pos = 32;
         break;
      case 4:
         pos = 1;
         break;
      default:
         pos = 4;
         break;
      }
      
      ExcelUtil.writeLegend(stream, pos);
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writePos(stream);
      stream.write(new TextRecord().serialize());
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writePos(stream);
      ExcelUtil.writeLinkedData(stream, (byte) 1);
      ExcelUtil.writeEnd(stream);
      // The legend frame uses the descriptor's border width and color, with the default white fill
      // and black foreground.
      writeFrame(stream, desc.getBorder(), desc.getBorderColor(), null, null);
      ExcelUtil.writeEnd(stream);
   }
      
   /**
    * If it is a candle stock, write extra records.
    */
   private void writeCandleStock(DataOutput stream) throws IOException {
      // Both candle styles draw with voColor, the first element's color.
      short color = chelper.getIndex(voColor);
      
      // Style 11 writes two of these records, the first filled white and the second filled with
      // voColor; styles 7 and 11 both end with the 4124 record and its line format.
      if(this.chartStyle == 11) {
         byte[] arr = new byte[] {(byte) 0x96, 0};
         //write [DROPBAR]
         stream.writeShort(4157);
         stream.writeShort(arr.length);
         stream.write(arr);
         ExcelUtil.writeBegin(stream);
         ExcelUtil.writeLineFormat(stream, color, 4097);
         ExcelUtil.writeAreaFormat(stream, (short) 1, (short) 0, 
            chelper.getIndex(Color.white), (short) -1);
         ExcelUtil.writeEnd(stream);
         stream.writeShort(4157);
         stream.writeShort(arr.length);
         stream.write(arr);
         ExcelUtil.writeBegin(stream);
         ExcelUtil.writeLineFormat(stream, color, 4097);
         ExcelUtil.writeAreaFormat(stream, (short) 1, (short) 0, color, (short) -1);
         ExcelUtil.writeEnd(stream);
      }
      
      byte arr[] = new byte[] {0x01, 0};
      stream.writeShort(4124);
      stream.writeShort(arr.length);
      stream.write(arr);
      ExcelUtil.writeLineFormat(stream, color, 4097);
   }
   
   /**
    * Write Chart Title
    */
   private void writeChartTitle(DataOutput stream) throws IOException {
      // Color index 0, rotation 0, and object link 1, where axis titles use 2 or 3.
      ExcelUtil.writeText(stream, (short) 0, 0.0);
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writePos(stream);
      ExcelUtil.writeLinkedData(stream, (byte) 1);
      ExcelUtil.writeObjectLink(stream, (short) 1);
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Write Chart text.
    */
   private void writeChartText(DataOutput stream) throws IOException {
      // HashMap does not define iteration order, so the order of text records follows the map's
      // internal order rather than series order.
      Iterator iter = chart.index.keySet().iterator();
      ArrayList list = new ArrayList();

      while(iter.hasNext()) {
         ElementVO vo = (ElementVO) iter.next();
         Point p = chart.index.get(vo);
         VOText vt = vo.getVOText();

         if(vt == null) {
            continue;
         }

         // write the series level text once per series.
         Integer s = new Integer(p.x);

         // The first element seen for a series also writes its series-level text at point -1; for
         // a LineVO that replaces the point text, so that element gets only the series text.
         if(!list.contains(s)) {
            writeChartText0(stream, vt, (short) p.x, (short) -1);
            list.add(s);

            if(vo instanceof LineVO) {
               continue;
            }
         }

         writeChartText0(stream, vt, (short) p.x, (short) p.y);
      }
   }

   /**
    * Write Chart text.
    */
   private void writeChartText0(DataOutput stream, VOText vt, short k, short j) 
      throws IOException
   {
      TextSpec spec = vt.getTextSpec();
      // Alignment codes are narrowed by getAlign, and the text's number format is registered so
      // that its index can be linked.
      ExcelUtil.writeText(stream, getAlign(vt.getAlignmentX()), 
         getAlign(vt.getAlignmentY()), true, chelper.getIndex(spec.getColor()), 
         spec.getRotation());
      ExcelUtil.writeBegin(stream);
      ExcelUtil.writePos(stream);
      writeFontX(stream, spec.getFont(), spec.getColor());
      ExcelUtil.writeLinkedData(stream, (byte) 1, (byte) 1, 
         getFormatIndex(spec.getFormat()));
      ObjectLinkRecord link = new ObjectLinkRecord();
      // link1 carries the series number and link2 the point number, -1 for series-level text,
      // matching the numbers in writeSeriesDataFormat.
      link.setAnchorId((short) 4);
      link.setLink1(k);
      link.setLink2(j);
      stream.write(link.serialize());
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Get the align type.
    */
   private byte getAlign(int align) {
      // Maps alignment constants in pairs: 1 or 4 give 1, 3 or 6 give 3, anything else 2, e.g. 5
      // gives 2.
      switch(align) {
      case 1:
      case 4:
         align = 1;
         break;
      case 3:
      case 6:
         align = 3;
         break;
      default:
         align = 2;
         break;
      }

      return (byte) align;
   }

   /**
    * Write Vtitle.
    */
   private void writeVtitle(DataOutput stream, VTitle vt) throws IOException {
      // Null titles, null labels and labels whose text is empty write no records at all.
      if(vt == null || vt.getLabel() == null || "".equals(vt.getLabel().toString()))
      {
         return;
      }

      TextSpec spec = vt.getTextSpec();
      Color color = spec.getColor();
      ExcelUtil.writeText(
         stream, getAlign(vt.getAlignmentX()),
         getAlign(vt.getAlignmentY()), chelper.getIndex(color), spec.getRotation());
      ExcelUtil.writeBegin(stream);
      stream.write(new ExcelUtil.PosRecord().serialize());
      writeFontX(stream, spec.getFont(), color);
      ExcelUtil.writeLinkedData(stream, (byte) 1);
      ExcelUtil.writeSeriesText(stream, vt.getLabel().toString());
      // The link target follows the axis type and is swapped when inverted: a y title links with 2
      // and an x title with 3, reversed for an inverted chart.
      boolean isy = "y".equals(vt.getAxisType());
      isy = inverted ? !isy : isy;
      ExcelUtil.writeObjectLink(stream, isy ? (short) 2 : (short) 3);
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Write VAxis
    */
   private void writeVAxis(DataOutput stream, VAxis vAxis) throws IOException {
      // Only DefaultAxis instances are written; any other axis adds no records.
      if(!(vAxis instanceof DefaultAxis)) {
         return;
      }

      DefaultAxis axis = (DefaultAxis) vAxis;
      AxisSpec spec = axis.getScale().getAxisSpec();
      TextSpec tspec = spec.getLabelSpec();
      // Every axis type other than x is written as a value axis with a value range; x axes get
      // category settings instead.
      boolean isv = !"x".equals(axis.getAxisType());
      ExcelUtil.writeAxis(stream, isv ? (short) 1 : (short) 0);
      ExcelUtil.writeBegin(stream);

      if(isv) {
         Scale scale = vAxis.getScale();
         boolean logscale = scale instanceof LogScale;
         double min = scale.getMin();
         double max = scale.getMax();
         double inc = 0.0D;
         double minor = 0.0D;

         if(scale instanceof LinearScale) {
            LinearScale lscale = (LinearScale) scale;

            inc = lscale.getIncrement() == null ? 0.0D : 
               lscale.getIncrement().doubleValue();
            minor = lscale.getMinorInc() == null ? 0.0D : 
               lscale.getMinorInc().doubleValue();
         }

         // opt sets one bit for each range value that is zero: min 1 (skipped for log scales), max
         // 2, major increment 4, minor increment 8; e.g. a linear scale from 0 to 100 with no set
         // increments gives 1 + 4 + 8 = 13.
         int opt = 0;

         if(min == 0 && !logscale) {
            opt += 1;
         }

         if(max == 0) {
            opt += 2;
         }

         if(inc == 0) {
            opt += 4;
         }

         if(minor == 0) {
            opt += 8;
         }

         ExcelUtil.writeValueRange(stream, min, max, inc, minor, 0.0D, 
            (short) opt, logscale);
      }
      else {
         ExcelUtil.writeCategorySeriesAxis(stream, (short) 1, (short) 1, (short) 1, 
            (short) 1);
         ExcelUtil.writeAxisOptions(stream);
      }

      // Tick label format, color, rotation and font come from the axis label spec; axis line and
      // grid come from the axis spec; the fill uses the chart background and foreground.
      ExcelUtil.writeNumberFormatIndex(stream, getFormatIndex(tspec.getFormat()));
      byte major = (byte) 0x00;
      byte minor = (byte) 3;
      Color color = tspec.getColor();
      double rotation = tspec.getRotation();
      ExcelUtil.writeTick(stream, major, minor, chelper.getIndex(color), rotation);
      writeFontX(stream, tspec.getFont(), color);
      // Axis line format 0 precedes the axis line's color and format 1 precedes the grid color and
      // style.
      ExcelUtil.writeAxisLineFormat(stream, (short) 0);
      ExcelUtil.writeLineFormat(stream, 
         chelper.getIndex(spec.getLineColor()), 4097);
      ExcelUtil.writeAxisLineFormat(stream, (short) 1);
      ExcelUtil.writeLineFormat(
         stream, chelper.getIndex(spec.getGridColor()), spec.getGridStyle());
      ExcelUtil.writeAreaFormat(stream, (short) 1, (short) 0,
         chelper.getIndex(bg), chelper.getIndex(format.getForeground()));
      ExcelUtil.writeEnd(stream);
   }

   /**
    * Get the index for column name.
    */
   private int getColIndex(String col) {
      // Strips the __all__ marker and caches the first matching header index in colnames; a miss
      // is not cached, so an unknown name rescans the headers each time and returns -1.
      if(col == null) {
         return -1;
      }

      col = col.replaceAll("__all__", "");
      Object val = colnames.get(col);

      if(val == null) {
         for(int i = 0; i < dataset.getColCount(); i++) {
            if(col.equals(dataset.getHeader(i))) {
               val = new Integer(i);
               colnames.put(col, val);
               break;
            }
         }
      }

      return val == null ? -1 : ((Integer) val).intValue();
   }

   /**
    * Get a ID for a format. If the format is already not in the list, a
    * new ID is created for it.
    */
   private short getFormatIndex(java.text.Format format) {
      // The format is added to the holder's format series and analyzed into a format string that
      // POI's getFormat looks up, adding it to the workbook if absent; a null format returns 0.
      holder.getFormatSeriesBiffElement().addFormat(format);
      final HSSFDataFormat formatter = econtext.getWorkbook().createDataFormat();
      final ExcelChartFormatHelper helper = new ExcelChartFormatHelper();
      final String fmt = helper.analyze(format);
    
      return format == null ? (short) 0 : 
         formatter.getFormat(fmt);
   }

   /**
    * Data set holding the rows of the brushed data set that belong to the
    * full data.
    */
   private class Sub2 implements DataSet {
      /**
       * Keeps, in order, the positions of sub's rows that trace to a brush base row below zero;
       * e.g. if rows 0 and 2 qualify, Sub2 row 1 is sub row 2.
       */
      public Sub2(DataSetFilter sub, DataSet all) {
         this.sub = sub;
         this.all = all;

         for(int i = 0; i < sub.getRowCount(); i++) {
            if(isAllDataSetRow(sub, i)) {
               rows.add(new Integer(i));
            }
         }
      }

      /**
       * Maps the row down through each filter's getBaseRow; a negative row at any step, or
       * reaching a data set that is neither filter nor brush, counts as included.
       */
      private boolean isAllDataSetRow(DataSet dataSet, int row) {
         if(row < 0) {
            return true;
         }

         if(dataSet instanceof BrushDataSet) {
            return ((BrushDataSet) dataSet).getBaseRow(row) < 0;
         }
         else if(dataSet instanceof DataSetFilter) {
            DataSetFilter filter = (DataSetFilter) dataSet;
            row = ((DataSetFilter) dataSet).getBaseRow(row);
            return isAllDataSetRow(filter.getDataSet(), row);
         }

         return true;
      }

      /**
       * Column metadata comes from the unbrushed data; only the row count and row lookups use the
       * kept rows.
       */
      public int getColCount() {
         return all.getColCount();
      }

      public Comparator getComparator(String name) {
         return all.getComparator(name);
      }

      /**
       * Rows past the kept count, or rows that map to a negative row, read as null.
       */
      public Object getData(String col, int row) {
         row = getRow(row);

         if(row < 0) {
            return null;
         }

         return all.getData(col, row);
      }

      public Object getData(int col, int row) {
         row = getRow(row);

         if(row < 0) {
            return null;
         }

         return all.getData(col, row);
      }

      /**
       * Translates a Sub2 row into a row of all: first to the kept sub row, then down the filter
       * chain.
       */
      private int getRow(int row) {
         if(row >= rows.size()) {
            return -1;
         }

         row = ((Integer) rows.get(row)).intValue();
         return getRow0(sub, row);
      }

      /**
       * At the brush level, the brush row minus the row count of the brush's getDataSet() gives
       * the row in all, e.g. brush row 13 with 10 inner rows gives 3; a chain that never reaches a
       * brush gives -1.
       */
      private int getRow0(DataSetFilter dataSet, int row) {
         DataSet base = dataSet.getDataSet();
         int baseRow = dataSet.getBaseRow(row);

         if(base instanceof BrushDataSet) {
            return baseRow - ((BrushDataSet) base).getDataSet().getRowCount();
         }
         else if(base instanceof DataSetFilter) {
            return getRow0((DataSetFilter) base, baseRow);
         }

         return -1;
      }

      public String getHeader(int col) {
         return all.getHeader(col);
      }

      public int getRowCount() {
         return rows.size();
      }

      public Class getType(String col) {
         return all.getType(col);
      }

      public int indexOfHeader(String col) {
         return all.indexOfHeader(col);
      }

      public boolean isAggregate(String col) {
         return all.isAggregate(col);
      }

      public boolean isDimension(String col) {
         return all.isDimension(col);
      }

      public boolean isMeasure(String col) {
         return all.isMeasure(col);
      }

      private DataSetFilter sub;
      private DataSet all;
      private ArrayList rows = new ArrayList();
   }

   /**
    * Class which generate the definition of basic chart type.
    */
   private class ChartData {
      /**
       * Stacking needs a stack style, at least two dimensions, and at least one dimension not used
       * by any scale of the root coordinate; otherwise the plain layout is used.
       */
      public ChartData() {
         stacked = GraphTypes.isStack(chartStyle);
         stacked = stacked ? dimensions.size() >= 2 : stacked;

         if(stacked) {
            ArrayList arr = new ArrayList();

            for(int i = 0; i < dimensions.size(); i++) {
               arr.add(dataset.getHeader(getCol(true, i)));
            }

            Scale[] scales = root.getCoordinate().getScales();

            for(int i = 0; i < scales.length; i++) {
               String cols[] = scales[i].getFields();

               for(int j = 0; j < cols.length; j++) {
                  arr.remove(cols[j]);
               }
            }

            stacked = arr.size() > 0;
         }

         // Collects distinct values in first-seen order: primary from the last dimension,
         // secondary from the one before it; e.g. last-dimension values A, B, A over rows whose
         // other values are P, Q, R give primary [A, B] and secondary [P, Q, R], that is 2 series
         // of 3 points.
         if(stacked) {
            for(int i = 0; i < dataset.getRowCount(); i++) {
               Object pval = 
                  dataset.getData(getCol(true, dimensions.size() - 1), i);

               if(!primaryValues.contains(pval)) {
                  primaryValues.add(pval);
               }

               Object sval = 
                  dataset.getData(getCol(true, dimensions.size() - 2), i);

               if(!secondaryValues.contains(sval)) {
                  secondaryValues.add(sval);
               }
            }
         }

         // isradar and isarea have to be set before the loop below, because getSeriesCount reads
         // isradar.
         isradar = GraphTypes.isRadar(chartStyle);
         isarea = GraphTypes.isArea(chartStyle);

         for(int i = 0; i < getSeriesCount(); i++) {
            for(int j = 0; j < vgraph.getVisualCount(); j++) {
               Visualizable vis = vgraph.getVisual(j);

               if(!(vis instanceof ElementVO)) {
                  continue;
               }

               ElementVO vo = (ElementVO) vis;

               // ignore lines.
               if(chartStyle == 13 && vo instanceof LineVO) {
                  continue;
               }

               // Elements whose measure name has no data set column are left out of index.
               String col = vo.getMeasureName();
               int idx = getColIndex(col);

               if(idx < 0) {
                  continue;
               }

               // Stacked: the element's row must hold series i's primary value, and its secondary
               // value picks the point; rows outside the data set are skipped.
               if(stacked) {
                  int p = vo.getRowIndex();

                  // for stack mode, subtract the base row count from the index
                  if(!(isarea || GraphTypes.isLine(chartStyle)) &&
                     odataset instanceof BrushDataSet)
                  {
                     int rcount = ((BrushDataSet) odataset).getDataSet().getRowCount();
                     p -= rcount;
                  }

                  if(p < 0 || p >= dataset.getRowCount()) {
                     continue;
                  }

                  Object o1 = 
                     dataset.getData(getCol(true, dimensions.size() - 1), p);
                  Object o2 =  
                     dataset.getData(getCol(true, dimensions.size() - 2), p);

                  if(!Tool.equals(primaryValues.get(i), o1)) {
                     continue;
                  }

                  for(int k = 0; k < secondaryValues.size(); k++) {
                     if(Tool.equals(secondaryValues.get(k), o2)) {
                        index.put(vo, new Point(i, k));
                        break;
                     }
                  }
               }
               else if(isradar || getCol(false, i) == idx) {
                  // Plain layout: an element belongs to series i when its measure is aggregate i,
                  // or always for radar, and its sub row index becomes the point when it is a
                  // valid row; for radar each later series replaces the element's entry.
                  for(int k = 0; k < dataset.getRowCount(); k++) {
                     if(vo.getSubRowIndex() == k) {
                        index.put(vo, new Point(i, k));
                        break;
                     }
                  }
               }
            }
         }
      }

      /**
       * Get the series count.
       */
      private int getSeriesCount() {
         // Stacked charts take primary values as series and secondary values as points; radar
         // takes rows as series and aggregates as points; the plain layout takes aggregates as
         // series and rows as points.
         return stacked ? primaryValues.size() :
            (isradar ? dataset.getRowCount() : aggregates.size());
      }

      /**
       * Get the series size.
       */
      private short getSeriesSize() {
         // The short cast truncates point counts above 32767.
         return (short) (stacked ? secondaryValues.size() :
            (isradar ? aggregates.size() : dataset.getRowCount()));
      }

      /**
       * Get the series label.
       */
      private String[] getSeriesLabel() {
         String[] arr = new String[getSeriesSize()];

         for(int i = 0; i < arr.length; i++) {
            String txt = " ";

            // Radar labels are aggregate headers, stacked labels are secondary values, and plain
            // labels join the row's dimension values with colons, e.g. East and 5 give East:5; a
            // null value is left out and a row with no values keeps a single space.
            if(isradar) {
               txt = dataset.getHeader(getCol(false, i));
            }
            else if(stacked) {
               Object t = secondaryValues.get(i);
               txt = t == null ? "" : t.toString();
            }
            else {
               StringBuffer buf = new StringBuffer();

               for(int j = 0; j < dimensions.size(); j++) {
                  Object val = dataset.getData(getCol(true, j), i);
                  buf.append(val == null ? "" : val + ":");
               }

               if(buf.length() > 0) {
                  txt = buf.substring(0, buf.length() - 1);
               }
            }

            arr[i] = txt;
         }

         return arr;
      }

      /**
       * Get the series data.
       */
      private double[] getSeriesData(int index) {
         double[] arr = new double[getSeriesSize()];

         for(int i = 0; i < arr.length; i++) {
            Object val = null;

            if(isradar) {
               val = dataset.getData(getCol(false, i), index);
            }
            else if(stacked) {
               // Stacked values come from the first aggregate column at the row holding this
               // series' primary value and this point's secondary value; with no such row the
               // value stays 0.
               int row = getRowIndex(index, i);

               if(row != -1) {
                  val = dataset.getData(getCol(false, 0), row);
               }
            }
            else {
               val = dataset.getData(getCol(false, index), i);
            }

            double d = 0;

            if(val instanceof Number) {
               d = ((Number) val).doubleValue();
            }
            else {
               // A null value makes toString throw inside this try, so null and unparsable values
               // both give 0.
               try {
                  d = Double.parseDouble(val.toString());
               }
               catch(Exception e) {
                  // not a number, use 0
               }
            }

            arr[i] = d;
         }

         return arr;
      }
      
      private int getRowIndex(int series, int i) {
         // Returns the first row matching both values, or -1 when no row matches or when there are
         // no aggregates.
         for(int j = 0; j < dataset.getRowCount(); j++) {
            Object v1 = 
               dataset.getData(getCol(true, dimensions.size() - 1), j);
            Object v2 =  
               dataset.getData(getCol(true, dimensions.size() - 2), j);

            if(!Tool.equals(v2, secondaryValues.get(i))) {
               continue;
            }

            if(!Tool.equals(v1, primaryValues.get(series))) {
               continue;
            }

            if(aggregates.size() > 0) {
               return j;
            }
         }
         
         return -1;
      }

      /**
       * Get the series text.
       */
      private String getSeriesText(int series) {
         if(isradar) {
            StringBuffer buf = new StringBuffer();

            // Radar series text joins the row's values from every column except the last three
            // with hyphens; with nothing joined it falls back to the series number.
            for(int i = 0; i < dataset.getColCount() - 3; i++) {
               Object val = dataset.getData(i, series);
               buf.append(val == null ? "" : val + "-");
            }

            return buf.length() > 0 ? buf.substring(0, buf.length() - 1) : "" + series;
         }
         else {
            // Stacked series are named by their primary value and plain series by their aggregate
            // header; a null primary value becomes the text null.
            Object txt = stacked ? primaryValues.get(series) :
               dataset.getHeader(getCol(false, series));
            return "" + txt;
         }
      }

      boolean isradar, isarea;
      boolean stacked;
      ArrayList secondaryValues = new ArrayList();
      ArrayList primaryValues = new ArrayList();
      /**
       * Maps each element to Point(series, point); writeSeries and writeChartText read it.
       */
      HashMap<ElementVO, Point> index = new HashMap<>();
   }

   protected ExcelColorHelper chelper = null;
   protected ExcelContext econtext;
   PaletteBiffElement patte;
   /**
    * Stays -1 unless the constructor's measuring write succeeds.
    */
   private int binaryLength = -1;
   private BiffElementsHolder holder;
   /**
    * Data that series are built from; this may be the brush's data or a Sub2 view instead of the
    * graph's own data set.
    */
   private DataSet dataset;
   private DataSet odataset;
   private VGraph vgraph;
   /**
    * Root graph; only its coordinate scales are read, to keep scaled dimensions out of stacking.
    */
   private VGraph root;
   private Color voColor;
   /**
    * First ElementVO found in vgraph by initVar; null when the graph has none.
    */
   private ElementVO vo;
   private ChartDescriptor descriptor;
   private VSFormat format;
   private Color bg;
   /**
    * Cache from stripped column name to Integer header index, used by getColIndex.
    */
   private HashMap colnames = new HashMap();
   /**
    * -1 until initVar chooses a style; once set it is kept for later writes.
    */
   private int chartStyle = -1;
   private VSChartInfo cinfo;
   /**
    * True when aggregates are on X but not on Y; it is passed to bar records and changes title
    * links and gel colors.
    */
   private boolean inverted = false;
   /**
    * Integer data set column indexes, rebuilt by every initVar.
    */
   private ArrayList dimensions = new ArrayList();
   private ArrayList aggregates = new ArrayList();
   private ChartData chart;
   private boolean isbrush;

   /**
    * Chart record type ids of the BIFF8 format.
    */
   public static final short CHART = 0x1002;
   public static final short LEGEND = 0x1015;
   public static final short PLOTAREA = 0x1035;
   public static final short SERIES = 0x1003;
   public static final short FONTX = 0x1026;
   public static final short CHARTFORMAT = 0x1014;
   public static final short SERTOCRT = 0x1045;
   public static final short AREA = 0x101a;
   public static final short BAR = 0x1017;
   public static final short CHARTLINE = 0x101c;
   public static final short DROPBAR = 0x103d;
   public static final short D3D = 0x103a;
   public static final short DATAFORMAT = 0x1006;
   public static final short LEGENDXN = 0x1043;
   public static final short CHARTFORMATLINK = 0x1022;
   public static final short AXCEXT = 0x1062;
   public static final short AXESUSED = 0x1046;
   public static final short SERFMT = 0x105d;
   public static final short DEFAULTTEXT = 0x1024;
   public static final short RADAR = 0x103e;
   public static final short RADARAREA = 0x1040;
   public static final short AI = 0x1051;
   public static final short POS = 0x104f;
   public static final short LINE = 0x1018;
   public static final short PIE = 0x1019;
   public static final short SCATTER = 0x101b;
   public static final short ATTACHEDLABEL = 0x100c;
}
