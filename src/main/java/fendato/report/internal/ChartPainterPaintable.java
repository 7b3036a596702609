/*
 * Wraps a chart painter as a positioned report item that can attach hyperlinks to chart shapes,
 * map a point to a data cell, and save itself to XML and load itself back. getChartShapes and
 * processHyperlink both need the painter to have been painted once, into an EmptyGraphics if
 * needed, so that painter.getShapes(i, j) returns the drawn areas for dataset i at x label j.
 * writeXML emits a ChartElement holding a ChartDescriptor element of formatting attributes, then a
 * Chart element whose CDATA body lists dataset labels, x labels and data rows separated by '|'.
 * parseXML reads that layout back into a DefaultChartLens and ChartDescriptor, builds a new
 * ChartPainter, and paints once. All methods share the inherited elem, painter and x/y fields.
 */
package fendato.report.internal;

import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.Hyperlink;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.filter.CrossTabFilter;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.RotatedTableLens;
import fendato.report.lens.TableChartLens;
import fendato.uql.DrillPath;
import fendato.uql.XDrillInfo;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.io.PrintWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds on the linked shape paintable, whose setHyperlink(shape, link) and
 * setDrillHyperlinks(shape, links) let links be tied to single chart shapes, not only to the whole
 * item.
 */
public class ChartPainterPaintable extends LinkedShapePainterPaintable {
   /**
    * Used when the item will be loaded from XML; parseXML assigns a new ChartElementDef of its own
    * and builds the painter, so this element is only a placeholder until then.
    */
   public ChartPainterPaintable() {
      super(new ChartElementDef());
   }

   /**
    * Create a chart painter paintable.
    */
   public ChartPainterPaintable(float x, float y, float width, float height,
                                Dimension size, int top, int bottom,
                                ReportElement elem, Painter painter,
                                int halign, int valign, int f)
   {
      // The painter is cast to ChartPainter here, so any other Painter fails at construction;
      // every later method casts this.painter back to ChartPainter and relies on that.
      super(x, y, width, height, size, top, bottom, elem,
            (ChartPainter) painter, halign, valign, f);
   }

   /**
    * Get the chart shape enumeration. The returned objects are instance of
    * ChartShapeHolder.
    */
   public Enumeration getChartShapes() {
      // Shapes are read from the painter while labels come from the element's chart lens, so both
      // must describe the same data.
      ChartLens chart = ((ChartElement) elem).getChart();
      ChartPainter painter = (ChartPainter) this.painter;

      // With data present but no shapes yet for the first cell, nothing has been drawn; painting
      // into a graphics that draws nothing fills the painter's shape table. An empty chart skips
      // the paint and simply yields no holders.
      if(chart.getDatasetCount() > 0 && chart.getDatasetSize() > 0) {
         if(painter.getShapes(0, 0).length == 0) {
            // shapes are created by painting
            paint(new EmptyGraphics());
         }
      }

      ArrayList list = new ArrayList();

      for(int i = 0; i < chart.getDatasetCount(); i++) {
         // With one dataset the dataset label is left null; with, say, three datasets each holder
         // carries its own dataset label.
         String ds = (chart.getDatasetCount() == 1) ? null :
            chart.getDatasetLabel(i);

         for(int j = 0; j < chart.getDatasetSize(); j++) {
            Shape[] shapes = painter.getShapes(i, j);

            // One holder per cell in dataset-major order: 2 datasets with 3 x labels give 6
            // holders, the first three for dataset 0. A cell may carry an empty shape array.
            list.add(new ChartShapeHolder(ds, chart.getLabel(j), shapes));
         }
      }

      return new IteratorEnumeration(list.iterator());
   }

   /**
    * Process hyperlink.
    */
   @Override
   protected void processHyperlink() {
      // The superclass handles its own links first; the chart-level hyperlink from the element
      // definition is then copied onto the item and onto every shape of each cell.
      super.processHyperlink();

      Hyperlink hyperlink = ((ChartElementDef) elem).getHyperlink();
      boolean painted = false;
      boolean hashlink = hyperlink != null;

      // The whole item gets one reference built from the chart hyperlink, apart from the per-shape
      // references made below.
      if(hashlink) {
         setHyperlink(new Hyperlink.Ref(hyperlink));
      }

      ChartLens chart = ((ChartElement) elem).getChart();
      ChartPainter painter = (ChartPainter) this.painter;
      TableChartLens tableLens = null;
      CrossTabFilter crosstab = null;
      TableLens table = null;
      XDrillInfo drillInfo = null;

      // Only charts built on a table lens get a source table; for any other lens, table and
      // crosstab stay null, so no drill links and no crosstab parameters are produced.
      if(chart instanceof TableChartLens) {
         tableLens = (TableChartLens) chart;
         // When a crosstab filter is found under the chart's table, its data table is used and its
         // key-value pairs supply link parameters; otherwise a table filter is unwrapped to its
         // data table.
         crosstab = Util.getCrosstab(tableLens.getTable());

         if(crosstab == null) {
            table = tableLens.getTable();
            table = table instanceof TableFilter ?
               Util.getDataTable((TableFilter) table) : table;
         }
         else {
            table = Util.getDataTable(crosstab);
         }
      }

      for(int i = 0; i < chart.getDatasetCount(); i++) {
         for(int j = 0; j < chart.getDatasetSize(); j++) {
            // A new reference per cell keeps parameters set for one cell from appearing on another
            // cell's shapes.
            Hyperlink.Ref hlink = hashlink ? new Hyperlink.Ref(hyperlink) : null;
            Hyperlink.Ref[] drillLinks = null;
            // Chart indices become table cell coordinates by skipping header rows and columns:
            // with one header row, one header column, dataset i=0 and label j=2, the cell is row
            // 1, column 3.
            int r = table != null ? i + table.getHeaderRowCount() : i;
            int c = table != null ? j + table.getHeaderColCount() : j;

            if(crosstab != null) {
               // The crosstab returns the grouping values that identify this cell; setParameters
               // copies them into the link using the chart hyperlink's parameter settings.
               Map values = crosstab.getKeyValuePairs(r, c, null);

               if(hashlink) {
                  hlink.setParameters(values, hyperlink);
               }

               // Drill info is taken from whichever source exists; with no table it stays null and
               // no drill links are built.
               drillInfo = crosstab.getXDrillInfo(r, c);
            }
            else if(table != null) {
               drillInfo = table.getXDrillInfo(r, c);
            }

            // One drill link per drill path. A path count of zero yields an empty but non-null
            // array, which still enters the block below but attaches no drill links.
            if(drillInfo != null && table != null) {
               int size = drillInfo.getDrillPathCount();
               drillLinks = new Hyperlink.Ref[size];

               for(int k = 0; k < size; k++) {
                  DrillPath path = drillInfo.getDrillPath(k);
                  drillLinks[k] = new Hyperlink.Ref(path, table, r, c);

                  // Drill paths that carry a query also receive the cell's own value under the
                  // sub-query parameter name.
                  if(path.getQuery() != null) {
                     drillLinks[k].setParameter(
                        SubQueryParameter, table.getObject(r, c));
                  }
               }
            }

            if(hashlink || drillLinks != null) {
               // Without a chart hyperlink there are no parameter names to fill, and only drill
               // links are attached.
               Enumeration lnames = hashlink ? hyperlink.getParameterNames() :
                  Tool.emptyEnumeration();

               while(lnames.hasMoreElements()) {
                  String lname = (String) lnames.nextElement();
                  // The field tells which data a parameter takes: a name in the table, or one of
                  // the two special label names handled by getLabelValue.
                  String field = hyperlink.getParameterField(lname);

                  // special case for a rotated table when no crosstab is used
                  if(crosstab == null && table instanceof RotatedTableLens) {
                     // match with x field
                     if(Tool.equals(field, table.getObject(r, 0))) {
                        hlink.setParameter(lname, table.getObject(r, c));
                     }
                  }

                  // A value from getLabelValue is set after the rotated-table value, so for the
                  // special label fields it replaces whatever was set above.
                  Object value = getLabelValue(
                     chart, tableLens, field, i, j);

                  if(value != null) {
                     hlink.setParameter(lname, value);
                  }
               }

               // The first cell that needs links triggers one paint so the shapes exist; later
               // cells reuse them, and a chart with no links is never painted here.
               if(!painted) {
                  paint(new EmptyGraphics());
                  painted = true;
               }

               // Util.updateLink is given the filled reference before it is handed to the shapes.
               Util.updateLink(hlink);
               Shape[] shapes = painter.getShapes(i, j);

               // Each shape of the cell gets the same reference objects, so a bar drawn in several
               // pieces links to one target.
               for(int k = 0; k < shapes.length; k++) {
                  if(hashlink) {
                     setHyperlink(shapes[k], hlink);
                  }

                  if(drillLinks != null && drillLinks.length > 0) {
                     setDrillHyperlinks(shapes[k], drillLinks);
                  }
               }
            }
         }
      }
   }

   /**
    * Only the names X_LABEL and DATASET_LABEL give a value; any other field returns null, so the
    * caller sets no parameter. With a table lens the raw label objects are used rather than the
    * chart's display labels, keeping their original types.
    */
   private Object getLabelValue(ChartLens chart, TableChartLens tableLens,
      String field, int dindex, int cindex) {
      if(field.equals("X_LABEL")) {
         return tableLens != null ?
            tableLens.getLabelObject(cindex) : chart.getLabel(cindex);
      }
      else if(field.equals("DATASET_LABEL")) {
         return tableLens != null ?
            tableLens.getDatasetObject(dindex) : chart.getDatasetLabel(dindex);
      }

      return null;
   }

   /**
    * Paint the element onto a graphics context.
    * @param g the specified graphics context.
    * @param comp the specified painter.
    * @param x x position of the specified graphics context.
    * @param y y position of the specified graphics context.
    */
   @Override
   protected void paint(Graphics g, Painter comp, float x, float y) {
      // Only the foreground is painted; this item draws no separate background here.
      paintFg(g, comp, x, y);
   }

   /**
    * Get the point information corresponding to the given point.
    */
   public Point locate(int ox, int oy) {
      // Page coordinates are turned into painter-local ones by subtracting the item's position and
      // truncating: ox=150 with x=100.5 gives (int) 49.5 = 49.
      int bx = (int) (ox - this.x);
      int by = (int) (oy - this.y);
      ChartPainter cp = (ChartPainter) this.painter;

      // The painter finds the data point at the local position; its result is returned as is.
      return cp.locate(bx, by);
   }

   /**
    * Write out the XML description of chart elements.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      // Output order: element attributes, properties, hyperlink, then descriptor and data;
      // parseXML looks up the ChartDescriptor and Chart children by tag name.
      ChartPainter cp = (ChartPainter) painter;
      ChartLens chartLens = ((ChartPainter)this.painter).getChartLens();

      writer.print("<ChartElement ");
      writeAttributes(writer);
      writeProperties(writer);
      writeHyperlink(writer);

      ChartDescriptor desc = cp.getChartDescriptor();
      CoordDescriptor coord = desc.getCoordDescriptor();
      PlotDescriptor plot = desc.getPlotDescriptor();

      if(desc != null) {
         writer.print("<ChartDescriptor");
         // Each format is written as a type and pattern pair so Common.getFormat can rebuild it;
         // parseXML assumes the decimal type when the type is missing.
         Format fmt = plot.getValueFormat();

         if(fmt != null) {
            String format = Common.getFormatType(fmt);
            writer.print(" ValueFormatType=\"" + escape(format) + "\"");
            format = Common.getFormatPattern(fmt);
            writer.print(" ValueFormat=\"" + escape(format) + "\"");
         }

         fmt = coord.getYAxisFormat();

         if(fmt != null) {
            writer.print(" YAxisFormatType=\"" +
               escape(Common.getFormatType(fmt)) + "\"");
            String format = Common.getFormatPattern(fmt);
            writer.print(" YAxisFormat=\"" + escape(format) + "\"");
         }

         fmt = coord.getSecondaryYAxisFormat();

         if(fmt != null) {
            writer.print(" SecondaryYAxisFormatType=\"" +
               escape(Common.getFormatType(fmt)) + "\"");
            String format = Common.getFormatPattern(fmt);
            writer.print(" SecondaryYAxisFormat=\"" + escape(format) + "\"");
         }

         fmt = coord.getXAxisFormat();

         if(fmt != null) {
            writer.print(" XAxisFormatType=\"" +
               escape(Common.getFormatType(fmt)) + "\"");
            String format = Common.getFormatPattern(fmt);
            writer.print(" XAxisFormat=\"" + escape(format) + "\"");
         }

         fmt = desc.getDatasetLabelFormat();

         if(fmt != null) {
            writer.print(" DatasetLabelFormatType=\"" +
               escape(Common.getFormatType(fmt)) + "\"");
            String format = Common.getFormatPattern(fmt);
            writer.print(" DatasetLabelFormat=\"" + escape(format) +
                         "\"");
         }

         // Exactly 8 line styles are written as a comma list; parseXML assigns however many
         // entries it finds, by position.
         writer.print(" LineStyle=\"");

         for(int i = 0; i < 8; i++) {
            if(i > 0) {
               writer.print(",");
            }

            writer.print(plot.getLineStyle(i));
         }

         writer.print("\"");
         writer.print(" PointStyle=\"");

         for(int i = 0; i < 8; i++) {
            if(i > 0) {
               writer.print(",");
            }

            writer.print(plot.getPointStyle(i));
         }

         writer.print("\"");
         writer.print(" UniquePointStyles=\"" +
                      plot.isUniquePointStyles() + "\"");
         writer.print(" LineWidth=\"");

         // Line widths are written for 9 indices, one more than line and point styles.
         for(int i = 0; i < 9; i++) {
            if(i > 0) {
               writer.print(",");
            }

            writer.print(plot.getLineWidth(i));
         }

         writer.print("\"");
         writer.print(" FirstDatasetOfSecondaryAxis=\"" +
                      coord.getFirstDatasetOfSecondaryAxis() + "\"");
         writer.print(" VerticalGridStyle=\"" + plot.getVerticalGridStyle() +
                      "\"");
         writer.print(" VerticalGridColor=\"" +
                      plot.getVerticalGridColor().getRGB() + "\"");
         writer.print(" LogarithmicXScale=\"" +
                      coord.isLogarithmicXScale() + "\"");
         writer.print(" LogarithmicYScale=\"" +
                      coord.isLogarithmicYScale() + "\"");
         writer.print(" SecondaryLogarithmicYScale=\"" +
                      coord.isSecondaryLogarithmicYScale() + "\"");
         writer.print(" LegendBorder=\"" + desc.getLegendBorder() + "\"");
         writer.print(" BackgroundPlotOnly=\"" +
                      plot.isBackgroundPlotOnly() + "\"");

         // Optional axis bounds and increments are written only when set, so a missing attribute
         // on reading leaves the descriptor's default.
         if(coord.getSecondaryMaximum() != null) {
            writer.print(" SecondaryMaximum=\"" + coord.getSecondaryMaximum() + "\"");
         }

         if(coord.getSecondaryMinimum() != null) {
            writer.print(" SecondaryMinimum=\"" + coord.getSecondaryMinimum() + "\"");
         }

         if(coord.getSecondaryIncrement() != null) {
            writer.print(" SecondaryIncrement=\"" +
                         coord.getSecondaryIncrement() + "\"");
         }

         if(coord.getSecondaryMinorIncrement() != null) {
            writer.print(" SecondaryMinorIncrement=\"" +
                         coord.getSecondaryMinorIncrement() + "\"");
         }

         if(coord.getXMaximum() != null) {
            writer.print(" XMaximum=\"" + coord.getXMaximum() + "\"");
         }

         if(coord.getXMinimum() != null) {
            writer.print(" XMinimum=\"" + coord.getXMinimum() + "\"");
         }

         if(coord.getXIncrement() != null) {
            writer.print(" XIncrement=\"" + coord.getXIncrement() + "\"");
         }

         if(coord.getXMinorIncrement() != null) {
            writer.print(" XMinorIncrement=\"" + coord.getXMinorIncrement() +
                         "\"");
         }

         if(coord.getXAxisAt() != null) {
            writer.print(" XAxisAt=\"" + coord.getXAxisAt() + "\"");
         }

         if(coord.getXAxisLabelAt() != null) {
            writer.print(" XAxisLabelAt=\"" + coord.getXAxisLabelAt() + "\"");
         }

         if(desc.getSecondaryYTitle() != null) {
            writer.print(" SecondaryYTitle=\"" +
               escape(desc.getSecondaryYTitle()) + "\"");
         }

         // One trendline value per descriptor entry, comma separated, in the same order parseXML
         // uses with setTrendline.
         writer.print(" Trendlines=\"");

         for(int i = 0; i < desc.getSize(); i++) {
            if(i > 0) {
               writer.print(",");
            }

            writer.print(plot.getTrendline(i));
         }

         writer.print("\"");

         // The size is written as width, 'x', height, for example "400x300"; parseXML splits at
         // the first 'x'.
         if(coord.getPreferredSize() != null) {
            writer.print(" PreferredSize=\"" +
               coord.getPreferredSize().width + "x" +
               coord.getPreferredSize().height + "\"");
         }

         if(coord.getXLabelRotation() != null) {
            writer.print(" XLabelRotation=\"" + coord.getXLabelRotation() + "\"");
         }

         // This final batch of attributes also closes the ChartDescriptor start tag with ">".
         writer.println(" applyEffect=\"" + desc.isApplyEffect() +
                        "\" PointSize=\"" + plot.getPointSize() +
                        "\" LeaderLineUsed=\"" + plot.isLeaderLine() +
                        "\" PieExploded=\"" + plot.getPieExploded() +
                        "\" XAxisTicked=\"" + coord.isXAxisTick() +
                        "\" HideXLabels=\"" + coord.isHideXLabels() +
                        "\" HideOverlappedXLabels=\"" +
                        coord.isHideOverlappedXLabels() +
                        "\" HideYLabels=\"" + coord.isHideYLabels() +
                        "\" HideSecondaryYLabels=\"" + coord.isHideSecondaryYLabels() +
                        "\" YAxisTicked=\"" + coord.isYAxisTick() +
                        "\" Y2AxisTicked=\"" + coord.isSecondaryYAxisTick() +
                        "\" XTitleRotation=\"" +
                        desc.getXTitleRotation() +
                        "\" YLabelRotation=\"" +
                        coord.getYLabelRotation() +
                        "\" YTitleRotation=\"" +
                        desc.getYTitleRotation() +
                        "\" SecondaryYLabelRotation=\"" +
                        coord.getSecondaryYLabelRotation() +
                        "\" SecondaryYTitleRotation=\"" +
                        desc.getSecondaryYTitleRotation() +
                        "\" GroupBarGap=\"" + plot.getGroupBarGap() +
                        "\" XAxisLeftGap=\"" + coord.getXAxisLeftGap() +
                        "\" XAxisRightGap=\"" + coord.getXAxisRightGap() +
                        "\" PieBorderLineStyle=\"" + plot.getPieBorderLineStyle() +
                        "\" ShowPieLabels=\"" + plot.isShowPieLabels() +
                        "\" ShowLinePoints=\"" + plot.isShowLinePoints() +
                        "\" PieBorderColor=\"" + plot.getPieBorderColor().getRGB() +
                        "\" ValueLabelOffset=\"" + plot.getValueLabelOffset() +
                        "\" BarBorder=\"" + plot.isBarBorder() +
                        "\" MaxBarWidth=\"" + plot.getMaxBarWidth() +
                        "\" ShowPercentage=\"" + plot.isShowPercentage() +
                        "\" BarAsOneDataset=\"" + plot.isBarAsOneDataset() +
                        "\" PlotAreaBorder=\"" + plot.isPlotAreaBorder() +
                        "\" FullXLabels=\"" + coord.isShowFullXLabels() +
                        "\" AxisLineStyle=\"" + coord.getAxisLineStyle() +
                        "\" SpeedometerFull=\"" + plot.isSpeedometerFull() +
                        "\">");

         // chart styles 1 to 7 may have bar images
         if(desc.getChartStyle() == 1 ||
            desc.getChartStyle() == 2 ||
            desc.getChartStyle() == 3 ||
            desc.getChartStyle() == 4 ||
            desc.getChartStyle() == 5 ||
            desc.getChartStyle() == 6 ||
            desc.getChartStyle() == 7)
         {
            // One bar image slot per dataset, or per x label when there is a single dataset: 1
            // dataset of 5 points writes 5 slots.
            int len = chartLens.getDatasetCount();

            if(len == 1) {
               len = chartLens.getDatasetSize();
            }

            writer.print("<BarImages>");

            for(int i = 0; i < len; i++) {
               if(plot.getBarImage(i) != null) {
                  writeImage(writer, plot.getBarImage(i));
               }
               else {
                  // Missing images are written as empty Image elements so later images keep their
                  // positions, since parseXML assigns bar images by order.
                  writer.print("<Image></Image>");
               }
            }

            writer.print("</BarImages>");
         }

         // The background image is written as a direct Image child of ChartDescriptor; parseXML
         // takes the first such child as the background.
         if(desc.getBackgroundImage() != null) {
            writeImage(writer, desc.getBackgroundImage());
         }

         // Each target writes value, style, color and an optional fill color as attributes and its
         // label as CDATA, with a null label written as empty text.
         for(int i = 0; i < plot.getTargetCount(); i++) {
            ChartTarget target = plot.getTargetAt(i);

            writer.print("<ChartTarget value=\"");
            writer.print(target.getValue());
            writer.print("\" style=\"");
            writer.print(target.getStyle());
            writer.print("\" color=\"");
            writer.print(target.getColor().getRGB());

            if(target.getFillColor() != null) {
               writer.print("\" fillColor=\"");
               writer.print(target.getFillColor().getRGB());
            }

            writer.println("\">");
            writer.print("<![CDATA[");
            writer.print(target.getLabel() == null ? "" : target.getLabel());
            writer.println("]]>");
            writer.println("</ChartTarget>");
         }

         // The custom object writes its own XML inside a wrapper element; parseXML rebuilds it
         // from the class attribute of the wrapper's first child.
         XMLSerializable obj = coord.getCustomCoordObject();

         if(obj != null) {
            writer.println("<CustomCoordObject>");
            obj.writeXML(writer);
            writer.println("</CustomCoordObject>");
         }

         writer.println("</ChartDescriptor>");

         // The Chart element carries the dataset count and size that parseXML requires before it
         // reads labels and data.
         writer.print("<Chart Datasets=\"" + chartLens.getDatasetCount() + "\"");
         writer.print(" Size=\"" + chartLens.getDatasetSize() + "\"");
         writer.print(" Style=\"" + desc.getChartStyle() + "\"");

         if(coord.getMaximum() != null) {
            writer.print(" Maximum=\"" + coord.getMaximum() + "\"");
         }

         if(coord.getMinimum() != null) {
            writer.print(" Minimum=\"" + coord.getMinimum() + "\"");
         }

         if(coord.getIncrement() != null) {
            writer.print(" Increment=\"" + coord.getIncrement() + "\"");
         }

         if(coord.getMinorIncrement() != null) {
            writer.print(" MinorIncrement=\"" +
                         coord.getMinorIncrement() + "\"");
         }

         writer.print(" Gap=\"" + plot.getGap() + "\"");

         if(desc.getXTitle() != null) {
            writer.print(" XTitle=\"" +
               escape(desc.getXTitle()) + '"');
         }

         if(desc.getYTitle() != null) {
            writer.print(" YTitle=\"" +
               escape(desc.getYTitle()) + '"');
         }

         if(desc.getTitleFont() != null) {
            writer.print(" TitleFont=\"" +
                         StyleFont.toString(desc.getTitleFont()) + "\"");
         }

         // One chart style per descriptor entry, comma separated; parseXML applies them with
         // setChartStyle(i, style).
         writer.print(" Styles=\"");

         for(int i = 0; i < desc.getSize(); i++) {
            if(i > 0) {
               writer.print(",");
            }

            writer.print(desc.getChartStyle(i));
         }

         writer.print("\"");
         writer.print(" Colors=\"");

         // Colors are written for at most 50 datasets. A Color becomes its RGB int, which can be
         // negative because the alpha byte is included; any other paint is matched against the
         // first 28 Tool.getPaint entries and written as "p" plus its index, for example "p3", or
         // "p0" when none match.
         for(int i = 0; i < Math.min(50, chartLens.getDatasetCount()); i++) {
            if(i > 0) {
               writer.print(",");
            }

            Object color = plot.getColor(i);

            if(color instanceof Color) {
               writer.print(((Color) color).getRGB());
            }
            else { // a Paint object
               int idx = -1;

               for(int j = 0; j < 28; j++) {
                  if(color.equals(Tool.getPaint(j))) {
                     idx = j;
                     break;
                  }
               }

               if(idx >= 0) {
                  // p<index> is used to save patterns. the index can be used
                  // as an index to Tool.getPaint().
                  writer.print("p" + idx);
               }
               else {
                  writer.print("p0");
               }
            }
         }

         writer.print("\"");
         writer.print(" GridStyle=\"" + plot.getGridStyle() + "\"");
         writer.print(" GridColor=\"" + plot.getGridColor().getRGB() + "\"");
         writer.print(" BorderStyle=\"" +
                      desc.getBorderStyle() + "\"");
         writer.print(" ShowValue=\"" + plot.isShowValue() + "\"");
         writer.print(" ValueRotation=\"" +
                      plot.getValueRotation() + "\"");
         writer.print(" Precision=\"" +
                      coord.getPrecision() + "\"");

         // The border color is written only when one is set.
         Color bcolor = desc.getBorderColor();

         if(bcolor != null) {
            writer.println(" BorderColor=\"" + bcolor.getRGB() + "\"");
         }

         writer.print(" LegendPosition=\"" +
                      desc.getLegendPosition() + "\"");

         writer.println(">");

         // Legend labels are written as separate elements keyed by Index and only for non-null
         // labels, so gaps keep their index on reading.
         for(int i = 0; i < chartLens.getDatasetSize(); i++) {
            if(desc != null && desc.getLegendLabel(i) != null) {
               writer.print("<LegendLabel Index=\"" + i + "\">");
               writer.print("<![CDATA[");
               writer.print(desc.getLegendLabel(i));
               writer.println("]]></LegendLabel>");
            }
         }

         // The CDATA body has three parts: dataset labels each followed by '|', x labels the same
         // way, then one line of values per dataset. Two datasets A and B over labels Q1 and Q2
         // give "A|B|", "Q1|Q2|", "1.0|2.0", "3.0|4.0".
         writer.print("<![CDATA[");

         for(int i = 0; i < chartLens.getDatasetCount(); i++) {
            if(i > 0) {
               writer.print("|");
            }

            // Null labels are written as empty fields so the others keep their positions.
            if(chartLens.getDatasetLabel(i) == null) {
               writer.print("");
            }
            else {
               writer.print(chartLens.getDatasetLabel(i).toString());
            }
         }

         writer.println("|");

         for(int i = 0; i < chartLens.getDatasetSize(); i++) {
            if(i > 0) {
               writer.print("|");
            }

            Object label = chartLens.getLabelObject(i);

            if(label == null) {
               writer.print("");
            }
            else if(label instanceof Object[]) {
               Object[] arr = (Object[]) label;
               String temp = "";

               for(int h = 0; h < arr.length; h++) {
                  temp += arr[h] + (h == arr.length - 1 ? "" : "^");
               }

               writer.print(temp);
            }
            else {
               // A label that is neither null nor an array is written using the lens's label, not
               // the label object.
               writer.print(chartLens.getLabel(i).toString());
            }
         }

         writer.println("|");

         for(int i = 0; i < chartLens.getDatasetCount(); i++) {
            for(int j = 0; j < chartLens.getDatasetSize(); j++) {
               if(j > 0) {
                  writer.print("|");
               }

               // A null value is written as an empty field, which parseXML turns back into null.
               if(chartLens.getData(i, j) == null) {
                  writer.print("");
               }
               else {
                  writer.print(chartLens.getData(i, j).toString());
               }
            }

            writer.println("");
         }

         writer.println("]]></Chart>");
         writer.println("</ChartElement>");
      }
   }

   /**
    * Write hyperlink.
    */
   @Override
   protected void writeHyperlink(PrintWriter writer) {
      // The chart-level hyperlink is wrapped in a lower-case hyperlink element, which is the
      // element parseHyperlink looks for before the superclass writes its own links.
      Hyperlink hyperlink = ((ChartElementDef) elem).getHyperlink();

      if(hyperlink != null) {
         writer.println("<hyperlink>");
         hyperlink.writeXML(writer);
         writer.println("</hyperlink>");
      }

      super.writeHyperlink(writer);
   }

   /**
    * Parse XML.
    */
   @Override
   public void parseXML(Element root) throws Exception {
      // A new definition is assigned so no state from an earlier load stays in the element.
      elem = new ChartElementDef();

      DefaultChartLens lens = new DefaultChartLens();
      ChartDescriptor desc = new ChartDescriptor();
      CoordDescriptor coord = desc.getCoordDescriptor();
      PlotDescriptor plot = desc.getPlotDescriptor();
      String attr = null;

      // Attributes are applied here and again after the new painter has been built, near the end
      // of the method.
      parseAttributes(root);

      NodeList cnl = Tool.getChildNodesByTagName(root, "ChartDescriptor");
      // This local elem hides the field of the same name; writes to the item's element below go
      // through this.elem.
      Element elem = null;

      if(cnl.getLength() > 0) {
         elem = (Element) cnl.item(0);
      }

      if(elem != null) {
         // Every format attribute uses the same rule: the pattern is required, and the type falls
         // back to the decimal format type.
         if((attr = Tool.getAttribute(elem, "ValueFormat")) != null) {
            String ftype;

            if((ftype = Tool.getAttribute(elem, "ValueFormatType")) == null) {
               ftype = Common.DECIMALFORMAT;
            }

            plot.setValueFormat(Common.getFormat(ftype, attr));
         }

         if((attr = Tool.getAttribute(elem, "YAxisFormat")) != null) {
            String ftype;

            if((ftype = Tool.getAttribute(elem, "YAxisFormatType")) == null) {
               ftype = Common.DECIMALFORMAT;
            }

            coord.setYAxisFormat(Common.getFormat(ftype, attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryYAxisFormat")) != null) {
            String ftype;

            if((ftype = Tool.getAttribute(elem, "SecondaryYAxisFormatType"))
                  == null) {
               ftype = Common.DECIMALFORMAT;
            }

            coord.setSecondaryYAxisFormat(Common.getFormat(ftype, attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisFormat")) != null) {
            String ftype;

            if((ftype = Tool.getAttribute(elem, "XAxisFormatType")) == null) {
               ftype = Common.DECIMALFORMAT;
            }

            coord.setXAxisFormat(Common.getFormat(ftype, attr));
         }

         if((attr = Tool.getAttribute(elem, "DatasetLabelFormat")) != null) {
            String ftype;

            if((ftype = Tool.getAttribute(elem, "DatasetLabelFormatType"))
                  == null) {
               ftype = Common.DECIMALFORMAT;
            }

            desc.setDatasetLabelFormat(Common.getFormat(ftype, attr));
         }

         if((attr = Tool.getAttribute(elem, "BackgroundPlotOnly")) != null) {
            // Boolean attributes are read in three ways: equals("true") treats any other text as
            // false, !equals("false") treats any other text, such as "yes", as true, and
            // Boolean.valueOf accepts "true" in any case.
            plot.setBackgroundPlotOnly(attr.equals("true"));
         }

         if((attr = Tool.getAttribute(elem, "PointSize")) != null) {
            // Numeric attributes are parsed without a guard, so a malformed number throws out of
            // parseXML; only PreferredSize below catches its own errors.
            plot.setPointSize(Float.valueOf(attr).floatValue());
         }

         // Both FullXLabels and ShowFullXLabels set the same flag; if both are present,
         // ShowFullXLabels is read later and wins.
         if((attr = Tool.getAttribute(elem, "FullXLabels")) != null) {
            coord.setShowFullXLabels("true".equals(attr));
         }

         if((attr = Tool.getAttribute(elem, "XLabelRotation")) != null) {
            coord.setXLabelRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "AxisLineStyle")) != null) {
            coord.setAxisLineStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "YLabelRotation")) != null) {
            coord.setYLabelRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryYLabelRotation")) != null)
         {
            coord.setSecondaryYLabelRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisLeftGap")) != null) {
            coord.setXAxisLeftGap(Float.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "GroupBarGap")) != null) {
            plot.setGroupBarGap(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisRightGap")) != null) {
            coord.setXAxisRightGap(Float.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "BarBorder")) != null) {
            plot.setBarBorder(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "MaxBarWidth")) != null) {
            plot.setMaxBarWidth(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "ShowPercentage")) != null) {
            plot.setShowPercentage(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "PieBorderLineStyle")) != null) {
            plot.setPieBorderLineStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "ShowPieLabels")) != null) {
            plot.setShowPieLabels(!attr.equals("false"));
         }

         if((attr = Tool.getAttribute(elem, "ShowLinePoints")) != null) {
            plot.setShowLinePoints(!attr.equals("false"));
         }

         if((attr = Tool.getAttribute(elem, "PieBorderColor")) != null) {
            plot.setPieBorderColor(new Color(Integer.parseInt(attr)));
         }

         if((attr = Tool.getAttribute(elem, "LineStyle")) != null) {
            // Comma lists are applied by position, so a shorter list leaves the later entries at
            // their defaults.
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               plot.setLineStyle(i, Integer.parseInt(arr[i]));
            }
         }

         if((attr = Tool.getAttribute(elem, "PointStyle")) != null) {
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               plot.setPointStyle(i, Integer.parseInt(arr[i]));
            }
         }

         if((attr = Tool.getAttribute(elem, "UniquePointStyles")) != null) {
            plot.setUniquePointStyles(!attr.equals("false"));
         }

         if((attr = Tool.getAttribute(elem, "BarAsOneDataset")) != null) {
            plot.setBarAsOneDataset(!attr.equals("false"));
         }

         if((attr = Tool.getAttribute(elem, "LineWidth")) != null) {
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               plot.setLineWidth(i, Float.valueOf(arr[i]).floatValue());
            }
         }

         if((attr = Tool.getAttribute(elem, "FirstDatasetOfSecondaryAxis")) !=
            null)
         {
            coord.setFirstDatasetOfSecondaryAxis(
               Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "VerticalGridStyle")) != null) {
            plot.setVerticalGridStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "VerticalGridColor")) != null) {
            plot.setVerticalGridColor(new Color(Integer.parseInt(attr)));
         }

         if((attr = Tool.getAttribute(elem, "LogarithmicXScale")) != null) {
            coord.setLogarithmicXScale(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "LogarithmicYScale")) != null) {
            coord.setLogarithmicYScale(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryLogarithmicYScale")) != null) {
            coord.setSecondaryLogarithmicYScale(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryMaximum")) != null) {
            coord.setSecondaryMaximum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryMinimum")) != null) {
            coord.setSecondaryMinimum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryIncrement")) != null) {
            coord.setSecondaryIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryMinorIncrement"))
               != null) {
            coord.setSecondaryMinorIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XMaximum")) != null) {
            coord.setXMaximum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XMinimum")) != null) {
            coord.setXMinimum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XIncrement")) != null) {
            coord.setXIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XMinorIncrement")) != null) {
            coord.setXMinorIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisTicked")) != null) {
            coord.setXAxisTick(new Boolean(attr));
         }

         if((attr = Tool.getAttribute(elem, "HideXLabels")) != null) {
            coord.setHideXLabels(attr.equals("true"));
         }

         if((attr = Tool.getAttribute(elem, "HideOverlappedXLabels")) != null) {
            coord.setHideOverlappedXLabels(attr.equals("true"));
         }

         if((attr = Tool.getAttribute(elem, "HideYLabels")) != null) {
            coord.setHideYLabels(attr.equals("true"));
         }

         if((attr = Tool.getAttribute(elem, "HideSecondaryYLabels")) != null) {
            coord.setHideSecondaryYLabels(attr.equals("true"));
         }

         if((attr = Tool.getAttribute(elem, "ShowFullXLabels")) != null) {
            coord.setShowFullXLabels(attr.equals("true"));
         }


         if((attr = Tool.getAttribute(elem, "TimeSeries")) != null) {
            desc.setTimeSeries(attr.equals("true"));
         }


         if((attr = Tool.getAttribute(elem, "YAxisTicked")) != null) {
            coord.setYAxisTick(new Boolean(attr));
         }

         if((attr = Tool.getAttribute(elem, "Y2AxisTicked")) != null) {
            coord.setSecondaryYAxisTick(new Boolean(attr));
         }

         if((attr = Tool.getAttribute(elem, "LeaderLineUsed")) != null) {
            plot.setLeaderLine(new Boolean(attr));
         }

         if((attr = Tool.getAttribute(elem, "applyEffect")) != null) {
            desc.setApplyEffect(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "PieExploded")) != null) {
            plot.setPieExploded(new Integer(attr));
         }

         if((attr = Tool.getAttribute(elem, "SpeedometerFull")) != null) {
            plot.setSpeedometerFull(new Boolean(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryYTitle")) != null) {
            desc.setSecondaryYTitle(attr);
         }

         if((attr = Tool.getAttribute(elem, "Trendlines")) != null) {
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               plot.setTrendline(i, Integer.parseInt(arr[i]));
            }
         }

         // a malformed size is ignored so the remaining attributes are
         // still read
         if((attr = Tool.getAttribute(elem, "PreferredSize")) != null) {
            try {
               // The parts before and after the first 'x' are width and height; "400x300" gives
               // 400 by 300, while text without an 'x' throws and is ignored.
               coord.setPreferredSize(new Dimension(new Integer(
                  attr.substring(0, attr.indexOf('x'))).intValue(),
                  new Integer(attr.substring(attr.indexOf('x') + 1)).intValue()));
            }
            catch(Exception e) {
            }
         }

         if((attr = Tool.getAttribute(elem, "LegendBorder")) != null) {
            desc.setLegendBorder(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "ValueLabelOffset")) != null) {
            plot.setValueLabelOffset(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "PlotAreaBorder")) != null) {
            plot.setPlotAreaBorder(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "YTitleRotation")) != null) {
            desc.setYTitleRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XTitleRotation")) != null) {
            desc.setXTitleRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "SecondaryYTitleRotation")) != null)
         {
            desc.setSecondaryYTitleRotation(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisAt")) != null) {
            coord.setXAxisAt(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "XAxisLabelAt")) != null) {
            coord.setXAxisLabelAt(Double.valueOf(attr));
         }

         // The first Image child of ChartDescriptor becomes the background image; bar images are
         // found separately under BarImages.
         NodeList nl = Tool.getChildNodesByTagName(elem, "Image");

         if(nl.getLength() > 0) {
            desc.setBackgroundImage(parseImage((Element) nl.item(0)));
         }

         nl = Tool.getChildNodesByTagName(elem, "BarImages");

         if(nl.getLength() > 0) {
            NodeList nodes = Tool.getChildNodesByTagName(
               nl.item(0), "Image");

            // Bar images are assigned by position, matching the slot order writeXML uses,
            // including slots written as empty Image elements.
            for(int i = 0; i < nodes.getLength(); i++) {
               plot.setBarImage(i, parseImage((Element) nodes.item(i)));
            }
         }

         nl = Tool.getChildNodesByTagName(elem, "ChartTarget");

         for(int i = 0; nl != null && i < nl.getLength(); i++) {
            Element targetElem = (Element) nl.item(i);
            ChartTarget target = new ChartTarget();

            String value = Tool.getAttribute(targetElem, "value");
            // A missing value or the text "null" gives a target with no value; any other text must
            // parse as a float.
            target.setValue(value == null || value.equals("null") ? null : Float.valueOf(value));
            // Style and color must be present and numeric; a missing one throws out of parseXML.
            target.setStyle(
               Integer.parseInt(Tool.getAttribute(targetElem, "style")));
            target.setColor(
               new Color(Integer.parseInt(Tool.getAttribute(targetElem, "color"))));
            target.setLabel(Tool.getValue(targetElem));

            String str = Tool.getAttribute(targetElem, "fillColor");

            if(str != null) {
               target.setFillColor(new Color(Integer.parseInt(str)));
            }

            plot.addTarget(target);
         }
      }

      // The class name comes from the wrapper's first child, which is created with its no-argument
      // constructor and then parses itself; any failure is logged and the custom object is left
      // unset.
      elem = Tool.getChildNodeByTagName(elem, "CustomCoordObject");

      if(elem != null) {
         elem = Tool.getFirstChildNode(elem);
         String clsName = elem.getAttribute("class");

         try {
            Class cls = Class.forName(clsName);
            XMLSerializable obj = (XMLSerializable) cls.newInstance();

            obj.parseXML(elem);
            coord.setCustomCoordObject(obj);
         }
         catch(Exception ex) {
            ReportLog.print("Unable to update custom coord object: " + ex, ReportLog.ERROR);
         }
      }

      cnl = Tool.getChildNodesByTagName(root, "Chart");
      elem = null;

      if(cnl.getLength() > 0) {
         elem = (Element) cnl.item(0);
      }

      if(elem != null) {
         // Dataset count and size must be set first, since the label loops below stop at these
         // counts.
         lens.setDatasetCount(Integer.parseInt(elem.getAttribute("Datasets")));
         lens.setDatasetSize(Integer.parseInt(Tool.getAttribute(elem, "Size")));

         if((attr = Tool.getAttribute(elem, "Style")) != null) {
            desc.setChartStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "Styles")) != null) {
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               desc.setChartStyle(i, Integer.parseInt(arr[i]));
            }
         }

         if((attr = Tool.getAttribute(elem, "Colors")) != null) {
            String[] arr = Tool.split(attr, ',');

            for(int i = 0; i < arr.length; i++) {
               // Entries starting with "p" are indexes into Tool.getPaint, as writeXML encodes
               // patterns; all others are RGB ints.
               if(arr[i].startsWith("p")) {
                  // p<index>
                  plot.setColor(i, Tool.getPaint(Integer.parseInt(
                     arr[i].substring(1))));
               }
               else {
                  plot.setColor(i, new Color(Integer.parseInt(arr[i])));
               }
            }
         }

         if((attr = Tool.getAttribute(elem, "Maximum")) != null) {
            coord.setMaximum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "Minimum")) != null) {
            coord.setMinimum(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "Increment")) != null) {
            coord.setIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "MinorIncrement")) != null) {
            coord.setMinorIncrement(Double.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "Gap")) != null) {
            plot.setGap(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "XTitle")) != null) {
            desc.setXTitle(attr);
         }

         if((attr = Tool.getAttribute(elem, "YTitle")) != null) {
            desc.setYTitle(attr);
         }

         if((attr = Tool.getAttribute(elem, "TitleFont")) != null) {
            desc.setTitleFont(StyleFont.decode(attr));
         }

         if((attr = Tool.getAttribute(elem, "GridStyle")) != null) {
            plot.setGridStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "GridColor")) != null) {
            plot.setGridColor(new Color(Integer.parseInt(attr)));
         }

         if((attr = Tool.getAttribute(elem, "BorderStyle")) != null) {
            desc.setBorderStyle(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "BorderColor")) != null) {
            desc.setBorderColor(new Color(Integer.parseInt(attr)));
         }

         if((attr = Tool.getAttribute(elem, "ShowValue")) != null) {
            plot.setShowValue(Boolean.valueOf(attr));
         }

         if((attr = Tool.getAttribute(elem, "ValueRotation")) != null) {
            plot.setValueRotation(Double.parseDouble(attr));
         }

         if((attr = Tool.getAttribute(elem, "Precision")) != null) {
            coord.setPrecision(Integer.parseInt(attr));
         }

         if((attr = Tool.getAttribute(elem, "LegendPosition")) != null) {
            desc.setLegendPosition(Integer.parseInt(attr));
         }

         if(Tool.getValue(elem) != null) {
            // The text is split with the line-break characters: part 0 holds dataset labels, part
            // 1 x labels, and each later part the values for one dataset.
            String[] arr = Tool.split(Tool.getValue(elem), "\n\r");
            int row = 0;
            String[] larr = Tool.split(arr[row], '|');

            // Extra fields, such as the one after the trailing '|', are skipped because the loop
            // stops at the dataset count.
            for(int i = 0; i < larr.length && i < lens.getDatasetCount(); i++) {
               lens.setDatasetLabel(i, larr[i]);
            }

            larr = Tool.split(arr[++row], '|');

            for(int i = 0; i < larr.length && i < lens.getDatasetSize(); i++) {
               lens.setLabel(i, larr[i]);
            }

            for(int i = row + 1, r = 0; i < arr.length; i++, r++) {
               larr = Tool.split(arr[i], '|');

               for(int j = 0; j < larr.length; j++) {
                  if(larr[j].equals("")) {
                     lens.setData(r, j, null);
                  }
                  else {
                     try {
                        // Values are read as doubles whatever their original type, and text that
                        // does not parse becomes null.
                        lens.setData(r, j, Double.valueOf(larr[j]));
                     }
                     catch(Exception e) {
                        // if can't parse into double, just set null
                        lens.setData(r, j, null);
                     }
                  }
               }
            }
         }

         NodeList nodes = Tool.getChildNodesByTagName(elem, "LegendLabel");
         Element el = null;

         // Each legend label is placed at its Index attribute, which must be a number.
         for(int i = 0; i < nodes.getLength(); i++) {
            if((el = (Element) nodes.item(i)) != null) {
               int index = Integer.parseInt(el.getAttribute("Index"));
               String text = Tool.getValue(el);

               if(text != null) {
                  desc.setLegendLabel(index, text);
               }
            }
         }
      }

      cnl = Tool.getChildNodesByTagName(root, "BarGap");
      elem = null;

      if(cnl.getLength() > 0) {
         elem = (Element) cnl.item(0);
      }

      if(elem != null) {
         // read but not used
         Integer.parseInt(elem.getAttribute("Index"));
         Tool.getValue(elem);
      }

      ((ChartElement) this.elem).setChartDescriptor(desc);
      ((ChartElement) this.elem).setChart(lens);
      // The painter is built from the parsed lens, the new element and the descriptor, replacing
      // any earlier painter.
      painter = new ChartPainter(lens, (ChartElement) this.elem, desc);

      parseHyperlink(root);
      parseAttributes(root);
      // One paint at the end builds the painter's shapes, so shape lookups work right after
      // loading.
      paint(new EmptyGraphics());
   }

   /**
    * Parse hyperlink.
    */
   @Override
   protected void parseHyperlink(Element root) throws Exception {
      // The expected layout is a lower-case hyperlink element wrapping a Hyperlink element, as
      // writeHyperlink produces.
      Element elem = Tool.getChildNodeByTagName(root, "hyperlink");

      if(elem != null) {
         Hyperlink hyperlink = new Hyperlink();
         hyperlink.parseXML(Tool.getChildNodeByTagName(elem, "Hyperlink"));

         if(this.elem instanceof ChartElement) {
            ((ChartElement) this.elem).setHyperlink(hyperlink);
         }
      }

      super.parseHyperlink(root);
   }

   /**
    * ChartShapeHolder holds the following chart info:
    *   1. Dataset label.
    *   2. X label.
    *   3. Shapes.
    */
   public class ChartShapeHolder {
      /**
       * Each holder keeps the given array itself, not a copy, along with the dataset and x labels
       * of one chart cell.
       */
      public ChartShapeHolder(String dataset, String label, Shape[] shapes) {
         this.dataset = dataset;
         this.label = label;
         this.shapes = shapes;
      }

      public String getDatasetLabel() {
         return dataset;
      }

      public String getXLabel() {
         return label;
      }

      public Shape[] getShapes() {
         return shapes;
      }

      private String dataset;
      private String label;
      private Shape[] shapes;
   }

   /**
    * The parameter name under which a drill path with a query receives the clicked cell's value.
    */
   private static final String SubQueryParameter = "sub_query_param";
}
