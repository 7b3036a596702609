/*
 * Serializes a report sheet into template XML by streaming text through one PrintWriter. prolog
 * opens the Report tag and writes the sheet-wide settings, each write method emits one element's
 * tag, page and element headers are bracketed by startHeader and endHeader, and end closes the
 * Report tag and flushes. Every element tag follows the same order: startElement opens it with the
 * shared attributes, the element's kind adds its own, then the start tag is closed and
 * writeProperties, nested data and text follow. isEmbedData decides which table and chart data are
 * written; ReportFormatter overrides it to embed all of it. Calls must start with prolog and
 * finish with end, or the XML is left unclosed.
 */
package fendato.report.io;

import fendato.report.AreaBreakElement;
import fendato.report.BeanElement;
import fendato.report.ButtonElement;
import fendato.report.CheckBoxElement;
import fendato.report.ChartElement;
import fendato.report.CubeElement;
import fendato.report.ChartLens;
import fendato.report.CompositeElement;
import fendato.report.CondPageBreakElement;
import fendato.report.FormElement;
import fendato.report.HeadingElement;
import fendato.report.Margin;
import fendato.report.MapElement;
import fendato.report.NewlineElement;
import fendato.report.PageBreakElement;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.Painter;
import fendato.report.PainterElement;
import fendato.report.Position;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SeparatorElement;
import fendato.report.Size;
import fendato.report.SpaceElement;
import fendato.report.StyleFont;
import fendato.report.TOCElement;
import fendato.report.TabElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BindableElement;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.internal.CondPageBreakElementDef;
import fendato.report.internal.FieldElementDef;
import fendato.report.internal.ImageElementDef;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.NewlineElementDef;
import fendato.report.internal.PainterElementDef;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.SeparatorElementDef;
import fendato.report.internal.SpaceElementDef;
import fendato.report.internal.TabElementDef;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TextFieldElementDef;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.painter.BulletPainter;
import fendato.report.painter.HTMLSource;
import fendato.report.style.TableStyle;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes a report sheet as a report template (.srt), in the XML that
 * TemplateParser and the helpers in fendato.report.io.helper read: a Report
 * tag with the sheet attributes, the Version, the page size and orientation
 * as ReportProperty tags, the report scripts, a Header tag for each page
 * header and footer region and each element header, and the elements. A
 * tabular sheet writes its cells in a Grid tag.
 */
public class TemplateFormatter extends BaseFormatter {
   /**
    * Create a formatter writing to a stream (UTF-8).
    */
   public TemplateFormatter(OutputStream out) {
      // The writer encodes characters as UTF-8 so that non-ASCII text in the CDATA sections and
      // attributes keeps its value when read back.
      try {
         writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      }
      catch(java.io.UnsupportedEncodingException ex) {
         // If the JVM rejects the UTF-8 name, the writer falls back to the platform's default
         // encoding instead of failing construction.
         writer = new PrintWriter(out);
      }
   }

   /**
    * Check if the data of all tables are written. A template writes the
    * data of the tables that hold their own data (not bound to a query).
    */
   protected boolean isEmbedData() {
      // Used by write(TableElement) and write(ChartElement). With false, only tables whose data is
      // a DefaultTableLens and charts whose lens is a DefaultChartLens have their rows written,
      // because the others get their data from a binding when loaded.
      return false;
   }

   /**
    * Write the Report tag, the version, page size and orientation, and the
    * report scripts.
    */
   @Override
   public void prolog(ReportSheet sheet) throws IOException {
      // prolog must be the first call, because the declaration has to come before the root Report
      // tag opened on the next line.
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // The Type attribute records whether the sheet is tabular, so the reader knows to expect a
      // Grid of cells rather than a flow of elements.
      writer.print("<Report Type=\"" + (sheet instanceof TabularSheet ?
         "TabularSheet" : "StyleSheet") + "\"");
      // The four margin values are written as separate attributes only when a margin is set; with
      // no margin the attributes are absent rather than zero.
      Margin margin = sheet.getMargin();

      if(margin != null) {
         writer.print(" Top=\"" + margin.top + "\" Left=\"" + margin.left +
            "\" Bottom=\"" + margin.bottom + "\" Right=\"" + margin.right +
            "\"");
      }

      // These four sheet settings are always written, since they are primitives with no absent
      // state.
      writer.print(" HeaderFromEdge=\"" + sheet.getHeaderFromEdge() +
         "\" FooterFromEdge=\"" + sheet.getFooterFromEdge() +
         "\" HorizontalWrap=\"" + sheet.isHorizontalWrap() +
         "\" PageNumberingStart=\"" + sheet.getPageNumberingStart() + "\"");

      // Only a Color background is written, as its packed ARGB int (opaque red gives -65536); a
      // background of any other type is left out of the template.
      if(sheet.getBackground() instanceof Color) {
         writer.print(" Background=\"" +
            ((Color) sheet.getBackground()).getRGB() + "\"");
      }

      // This closes the Report start tag. Everything written after it, up to end, becomes a child
      // of Report.
      writer.println(">");
      writer.println("<Version>" + VERSION + "</Version>");

      // PageSize and Orientation are placed at the head of the list so they come before the other
      // properties; the sheet's own property names are appended after them.
      Vector names = new Vector(Arrays.asList(PROPS));
      names.addAll(Collections.list(sheet.getPropertyNames()));

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.get(i);
         String val = sheet.getProperty(name);

         // A name whose value is null is skipped, so a missing page size or orientation writes no
         // tag.
         if(val != null) {
            // The name is escaped as an attribute value, while the value goes into a CDATA section
            // so it can hold markup characters.
            writer.println("<ReportProperty Name=\"" + Tool.escape(name) + "\">" +
               cdata(val) + "</ReportProperty>");
         }
      }

      // The burst settings serialize themselves into the same writer, so they appear as children
      // of Report after the properties.
      if(sheet.getBurstInfo() != null) {
         sheet.getBurstInfo().writeXML(writer);
      }

      // The four report scripts are written in a fixed order, each as its own tag, and only when
      // set.
      writeScript("OnInit", sheet.getOnInit());
      writeScript("OnLoad", sheet.getOnLoad());
      writeScript("OnPrint", sheet.getOnPrint());
      writeScript("OnPageBreak", sheet.getOnPageBreak());
   }

   /**
    * Start a page header or footer region.
    */
   @Override
   public void startHeader(int type) {
      // type is written as a raw int that identifies which page header or footer region follows;
      // the matching endHeader call must come before the next header starts.
      writer.println("<Header Type=\"" + type + "\">");
   }

   /**
    * Start the header or footer of an element.
    */
   @Override
   public void startHeader(String id, boolean header) {
      // An element header is keyed by the element ID, escaped for the attribute, and the boolean
      // tells a header from a footer.
      writer.println("<Header ID=\"" + Tool.escape(id) + "\" Header=\"" +
                     header + "\">");
   }

   /**
    * End a header or footer.
    */
   @Override
   public void endHeader() {
      // Used for both kinds of header, so startHeader and endHeader calls must be paired for the
      // Header tags to nest.
      writer.println("</Header>");
   }

   /**
    * End the Report tag and flush the output.
    */
   @Override
   public void end() throws IOException {
      // Closes the root tag opened in prolog. Nothing may be written after this call.
      writer.println("</Report>");
      writer.flush();

      // PrintWriter swallows I/O errors, so checkError, which also flushes, is the only way a
      // failed write surfaces; here it is turned into an IOException.
      if(writer.checkError()) {
         throw new IOException("Failed to write the template");
      }
   }

   /**
    * Grid, Row and Cell tags are emitted by these hooks only for a tabular sheet; the caller must
    * balance each start call with its end call.
    */
   @Override
   protected void startGrid(int rowCount, int colCount) {
      writer.println("<Grid Rows=\"" + rowCount + "\" Cols=\"" + colCount +
                     "\">");
   }

   @Override
   protected void endGrid() {
      writer.println("</Grid>");
   }

   /**
    * The row index is not written, so rows are identified on reading only by their order inside
    * the Grid.
    */
   @Override
   protected void startRow(TabularSheet sheet, int row) {
      writer.println("<Row>");
   }

   @Override
   protected void endRow() {
      writer.println("</Row>");
   }

   /**
    * Each optional cell setting becomes an attribute only when present, so a plain cell is a bare
    * Cell tag.
    */
   @Override
   protected void startCell(TabularSheet sheet, int row, int col, Object bg,
                            Insets borders, Color bcolor, Rectangle span,
                            String autosize, boolean repeat)
   {
      // The cell's background argument is not written as an attribute by this formatter.
      writer.print("<Cell");

      if(borders != null) {
         // Borders are written in the order top, left, bottom, right, the same order used for
         // Padding and Margin elsewhere in this class.
         writer.print(" Borders=\"" + borders.top + "," + borders.left + "," +
                      borders.bottom + "," + borders.right + "\"");
      }

      if(bcolor != null) {
         writer.print(" BorderColor=\"" + bcolor.getRGB() + "\"");
      }

      // a merged area is written at its first cell
      if(span != null && span.x == 0 && span.y == 0 &&
         (span.width > 1 || span.height > 1))
      {
         // Span is written as rows x columns: a span 3 wide and 2 high at its origin gives "2x3".
         // Cells inside the area have a nonzero x or y and carry no Span.
         writer.print(" Span=\"" + span.height + "x" + span.width + "\"");
      }

      if(autosize != null) {
         // The autosize string is stored as the cell's Width attribute, escaped because it is free
         // text.
         writer.print(" Width=\"" + Tool.escape(autosize) + "\"");
      }

      writer.println(">");
   }

   @Override
   protected void endCell() {
      writer.println("</Cell>");
   }

   /**
    * Section bands are written with their section.
    */
   @Override
   protected void writeSectionBand(SectionBand band) {
   }

   /**
    * The shapes of a tabular sheet are not part of its cells.
    */
   @Override
   protected void writeShapes(PageLayout.Shape[] shapes) {
   }

   /**
    * The text elements share one pattern: common attributes, then the text attributes, then the
    * text as CDATA inside the element.
    */
   @Override
   public void write(TextElement elem) {
      startElement("TextElement", elem);
      writeTextAttributes(elem);
      endElement("TextElement", elem, elem.getText());
   }

   @Override
   public void write(HeadingElement elem) {
      startElement("HeadingElement", elem);
      writeTextAttributes(elem);
      // A heading adds its level and numbering flags after the text attributes, all inside the
      // still-open start tag.
      writer.print(" Level=\"" + elem.getLevel() + "\" ShowNumber=\"" +
         elem.isShowNumber() + "\" ShowPageNumber=\"" +
         elem.isShowPageNumber() + "\"");
      endElement("HeadingElement", elem, elem.getText());
   }

   @Override
   public void write(TextBoxElement elem) {
      startElement("TextBoxElement", elem);
      writeTextAttributes(elem);
      endElement("TextBoxElement", elem, elem.getText());
   }

   /**
    * Write a table: its style (the name and a Style tag with the flags, as
    * TableElementHelper reads them), its layout, padding, widths and flags,
    * its table data and data view attributes, column matching and freehand
    * layout, and the data of a table that
    * holds its own data (not bound to a query), a styled table's under its
    * style.
    */
   @Override
   public void write(TableElement elem) {
      // The casts require the element to be a TableElementDef with a TableElementInfo; any other
      // TableElement implementation would throw ClassCastException here.
      TableElementDef def = (TableElementDef) elem;
      TableElementInfo info = (TableElementInfo) def.getElementInfo();
      TableStyle style = def.getStyle();
      Insets padding = def.getPadding();

      startElement("TableElement", elem);
      // Only the style name goes on the tag; the style's apply and format flags are written later
      // as a nested Style tag.
      writeAttribute("Style", style == null ? null : style.getName());
      writer.print(" Layout=\"" + def.getLayout() + "\" TableAdvance=\"" +
         def.getTableAdvance() + "\" MaxColWidth=\"" + def.getMaxColWidth() +
         "\" KeepSpanTogether=\"" + info.isKeepSpanTogether() + "\" KeepGroupTogether=\"" +
         info.isKeepGroupTogether() + "\" OrphanControl=\"" + def.isOrphanControl() +
         "\" FillPage=\"" + info.isFillPage() + "\" MultiColumn=\"" + def.getMultiColumn() +
         "\" EmbedWidth=\"" + info.isEmbedWidth() + "\" AdhocEnabled=\"" +
         def.isAdhocEnabled() + "\" TableWidth=\"" + def.getTableWidth() + "\"");
      // Padding is joined in the order top, left, bottom, right and omitted when no padding is
      // set.
      writeAttribute("Padding", padding == null ? null : padding.top + "," + padding.left +
         "," + padding.bottom + "," + padding.right);
      writeAttribute("FixedWidths", def.getFixedWidths() == null ? null :
         Tool.arrayToString(def.getFixedWidths()));
      // The start tag is closed here directly rather than through endElement, because the table's
      // nested parts follow the properties before the closing tag.
      writer.print(">");
      writeProperties(elem);
      // Data attributes are always written; the data view, column matching and freehand layout are
      // written only when present.
      info.getDataAttr().writeXML(writer);

      if(def.getDataViewAttr() != null) {
         def.getDataViewAttr().writeXML(writer);
      }

      if(def.getColumnMatching() != null) {
         def.getColumnMatching().writeXML(writer);
      }

      if(def.getFreehandLayout() != null) {
         def.getFreehandLayout().writeXML(writer);
      }

      TableLens table = elem.getTable();
      // A styled table wraps its data in a TableStyle, so it is unwrapped to test where the rows
      // come from. The rows themselves are written from the styled lens.
      TableLens data = table instanceof TableStyle ? ((TableStyle) table).getTable() : table;

      // The Style tag records which parts of the style are applied and which edge rows and columns
      // get special formatting, so the reader can rebuild the style settings.
      if(style != null) {
         writer.print("<Style RowBorderC=\"" + style.isApplyRowBorderColor() +
            "\" ColBorderC=\"" + style.isApplyColBorderColor() + "\" RowBorder=\"" +
            style.isApplyRowBorder() + "\" ColBorder=\"" + style.isApplyColBorder() +
            "\" Insets=\"" + style.isApplyInsets() + "\" Alignment=\"" +
            style.isApplyAlignment() + "\" Font=\"" + style.isApplyFont() + "\" LineWrap=\"" +
            style.isApplyLineWrap() + "\" Foreground=\"" + style.isApplyForeground() +
            "\" Background=\"" + style.isApplyBackground() + "\" FirstRow=\"" +
            style.isFormatFirstRow() + "\" FirstCol=\"" + style.isFormatFirstCol() +
            "\" LastRow=\"" + style.isFormatLastRow() + "\" LastCol=\"" +
            style.isFormatLastCol() + "\"/>");
      }

      // Rows are embedded when every table's data is wanted or when the data is a DefaultTableLens
      // held by the element itself; a query-bound table is written without rows.
      if(table != null && (isEmbedData() || data instanceof DefaultTableLens)) {
         writeTable(table);
      }

      writer.println("</TableElement>");
   }

   /**
    * Break and spacing elements write only their own small attributes, with no text passed to
    * endElement.
    */
   @Override
   public void write(SpaceElement elem) {
      startElement("SpaceElement", elem);
      writer.print(" Space=\"" + ((SpaceElementDef) elem).getSpace() + "\"");
      endElement("SpaceElement", elem, null);
   }

   @Override
   public void write(NewlineElement elem) {
      NewlineElementDef def = (NewlineElementDef) elem;

      startElement("NewlineElement", elem);
      // Count and Break come from the NewlineElementDef; the cast requires the element to be one.
      writer.print(" Count=\"" + def.getCount() + "\" Break=\"" +
                   def.isBreak() + "\"");
      endElement("NewlineElement", elem, null);
   }

   @Override
   public void write(PageBreakElement elem) {
      startElement("PageBreakElement", elem);
      endElement("PageBreakElement", elem, null);
   }

   @Override
   public void write(AreaBreakElement elem) {
      startElement("AreaBreakElement", elem);
      endElement("AreaBreakElement", elem, null);
   }

   @Override
   public void write(CondPageBreakElement elem) {
      startElement("CondPageBreakElement", elem);
      writer.print(" CondHeight=\"" +
         ((CondPageBreakElementDef) elem).getCondHeight() + "\"");
      endElement("CondPageBreakElement", elem, null);
   }

   @Override
   public void write(SeparatorElement elem) {
      SeparatorElementDef def = (SeparatorElementDef) elem;

      startElement("SeparatorElement", elem);
      writer.print(" Style=\"" + def.getStyle() + "\" SeparatorAdvance=\"" +
                   def.getSeparatorAdvance() + "\"");
      endElement("SeparatorElement", elem, null);
   }

   @Override
   public void write(TabElement elem) {
      startElement("TabElement", elem);
      writer.print(" RightTab=\"" + ((TabElementDef) elem).isRightTab() +
                   "\"");
      endElement("TabElement", elem, null);
   }

   /**
    * Forms and sections are written with only the common attributes and properties through
    * writeElement.
    */
   @Override
   public void write(FormElement elem) {
      writeElement("FormElement", elem);
   }

   @Override
   public void write(SectionElement elem) {
      writeElement("SectionElement", elem);
   }

   /**
    * Write a cube element as CubeElementHelper reads it: its display type,
    * with its table and its chart inside.
    */
   @Override
   public void write(CubeElement elem) {
      // The display type ends the start tag, then the cube's table and chart are written in full
      // through their own write methods, nested inside CubeElement.
      startElement("CubeElement", elem);
      writer.print(" DisplayType=\"" + elem.getDisplayType() + "\">");
      writeProperties(elem);
      write(elem.getTableElement());
      write(elem.getChartElement());
      writer.println("</CubeElement>");
   }

   /**
    * Write a chart in what ChartElementHelper reads: the painter settings,
    * the chart descriptor, and a Chart tag with the styles, colors, axes and
    * the data of a chart that holds its own data.
    */
   @Override
   public void write(ChartElement elem) {
      // The chart descriptor and its coordinate and plot descriptors are used without a null
      // check, so a chart must have all three. A null lens is treated as zero datasets of size
      // zero.
      ChartElementDef chart = (ChartElementDef) elem;
      ChartDescriptor desc = chart.getChartDescriptor();
      CoordDescriptor coord = desc.getCoordDescriptor();
      PlotDescriptor plot = desc.getPlotDescriptor();
      ChartLens lens = chart.getChart();
      int count = lens == null ? 0 : lens.getDatasetCount();
      int size = lens == null ? 0 : lens.getDatasetSize();

      startElement("ChartElement", elem);
      // Painter settings come first, then the three title text IDs, each written only when
      // non-null.
      writePainterAttributes(chart);
      writer.print(" AdhocEnabled=\"" + chart.isAdhocEnabled() + "\"");
      writeAttribute("XTextID", chart.getTextID(0));
      writeAttribute("YTextID", chart.getTextID(1));
      writeAttribute("Y2TextID", chart.getTextID(2));
      writer.print(">");
      writeProperties(elem);

      writer.print("<ChartDescriptor");
      // Each format produces two attributes, a type and a pattern, written only for formats that
      // are set.
      writeFormat("DatasetLabelFormat", desc.getDatasetLabelFormat());
      writeFormat("ValueFormat", plot.getValueFormat());
      writeFormat("YAxisFormat", coord.getYAxisFormat());
      writeFormat("SecondaryYAxisFormat", coord.getSecondaryYAxisFormat());
      writeFormat("XAxisFormat", coord.getXAxisFormat());
      // names[i] is written with the value vals[i], so the two arrays must stay the same length
      // and in matching order; an entry added to one array alone shifts every later attribute.
      String[] names = {"PointSize", "XLabelRotation", "SecondaryYLabelRotation",
         "YLabelRotation", "XAxisLeftGap", "XAxisRightGap", "BarBorder", "MaxBarWidth",
         "PieBorderLineStyle", "ShowPieLabels", "ShowLinePoints", "PieBorderColor",
         "PlotAreaBorder", "ShowPercentage", "UniquePointStyles", "FirstDatasetOfSecondaryAxis",
         "VerticalGridStyle", "VerticalGridColor", "LogarithmicXScale", "LogarithmicYScale",
         "LogarithmicZScale", "SecondaryLogarithmicYScale", "SecondaryMaximum",
         "SecondaryMinimum", "SecondaryIncrement", "SecondaryMinorIncrement", "XMaximum",
         "XMinimum", "XIncrement", "XMinorIncrement", "XAxisTicked", "HideXLabels",
         "HideOverlappedXLabels", "HideYLabels", "HideSecondaryYLabels", "ShowFullXLabels",
         "TimeSeries", "BarAsOneDataset", "YAxisTicked", "Y2AxisTicked", "XAxisLabelBottom",
         "XAxisBottom", "LeaderLineUsed", "applyEffect", "PieExploded", "SpeedometerFull",
         "SecondaryYTitle", "LegendBorder", "BackgroundPlotOnly", "ValueLabelOffset",
         "XTitleRotation", "YTitleRotation", "SecondaryYTitleRotation", "XAxisAt",
         "XAxisLabelAt", "GroupBarGap"};
      // Primitive getters are autoboxed and so always written, while colors go through rgb and are
      // left out when null.
      Object[] vals = {plot.getPointSize(), coord.getXLabelRotation(),
         coord.getSecondaryYLabelRotation(), coord.getYLabelRotation(), coord.getXAxisLeftGap(),
         coord.getXAxisRightGap(), plot.isBarBorder(), plot.getMaxBarWidth(),
         plot.getPieBorderLineStyle(), plot.isShowPieLabels(), plot.isShowLinePoints(),
         rgb(plot.getPieBorderColor()), plot.isPlotAreaBorder(), plot.isShowPercentage(),
         plot.isUniquePointStyles(), coord.getFirstDatasetOfSecondaryAxis(),
         plot.getVerticalGridStyle(), rgb(plot.getVerticalGridColor()),
         coord.isLogarithmicXScale(), coord.isLogarithmicYScale(), coord.isLogarithmicZScale(),
         coord.isSecondaryLogarithmicYScale(), coord.getSecondaryMaximum(),
         coord.getSecondaryMinimum(), coord.getSecondaryIncrement(),
         coord.getSecondaryMinorIncrement(), coord.getXMaximum(), coord.getXMinimum(),
         coord.getXIncrement(), coord.getXMinorIncrement(), coord.isXAxisTick(),
         coord.isHideXLabels(), coord.isHideOverlappedXLabels(), coord.isHideYLabels(),
         coord.isHideSecondaryYLabels(), coord.isShowFullXLabels(), desc.isTimeSeries(),
         plot.isBarAsOneDataset(), coord.isYAxisTick(), coord.isSecondaryYAxisTick(),
         coord.isXAxisLabelBottom(), coord.isXAxisBottom(), plot.isLeaderLine(),
         desc.isApplyEffect(), plot.getPieExploded(), plot.isSpeedometerFull(),
         desc.getSecondaryYTitle(), desc.getLegendBorder(), plot.isBackgroundPlotOnly(),
         plot.getValueLabelOffset(), desc.getXTitleRotation(), desc.getYTitleRotation(),
         desc.getSecondaryYTitleRotation(), coord.getXAxisAt(), coord.getXAxisLabelAt(),
         plot.getGroupBarGap()};

      // writeAttribute skips null values, so absent objects produce no attribute rather than an
      // empty one.
      for(int i = 0; i < names.length; i++) {
         writeAttribute(names[i], vals[i]);
      }

      StringBuffer points = new StringBuffer();
      StringBuffer widths = new StringBuffer();
      StringBuffer trends = new StringBuffer();
      StringBuffer styles = new StringBuffer();
      StringBuffer colors = new StringBuffer();

      // The per-dataset lists run to the larger of the data count and the descriptor's size, so
      // styles set for datasets beyond the current data are kept: with count 2 and size 4, each
      // list holds four comma-joined entries.
      for(int i = 0; i < Math.max(count, desc.getSize()); i++) {
         String sep = i > 0 ? "," : "";
         points.append(sep).append(plot.getPointStyle(i));
         widths.append(sep).append(plot.getLineWidth(i));
         trends.append(sep).append(plot.getTrendline(i));
         styles.append(sep).append(desc.getChartStyle(i));
         Object color = plot.getColor(i);
         int pattern = 0;

         // a fill pattern is written as its index of Tool.getPaint
         while(pattern < 27 && color != null && !color.equals(Tool.getPaint(pattern))) {
            pattern++;
         }

         // A plain Color is written as its ARGB int, a missing color as the word null, and any
         // other paint as Pattern followed by its index.
         colors.append(sep).append(color == null ? "null" : color instanceof Color ?
            "" + ((Color) color).getRGB() : "Pattern" + pattern);
      }

      // The buffers are passed as objects, so their text is written even when empty; a chart with
      // no datasets gets empty PointStyle, LineWidth and Trendlines attributes.
      writeAttribute("PointStyle", points);
      writeAttribute("LineWidth", widths);
      writeAttribute("Trendlines", trends);

      // The preferred size is written as width x height, in the same form as the painter Size
      // attribute.
      if(coord.getPreferredSize() != null) {
         writer.print(" PreferredSize=\"" + coord.getPreferredSize().width + "x" +
            coord.getPreferredSize().height + "\"");
      }

      writer.print(">");

      // Each target line or band becomes a ChartTarget child holding its value, style and color.
      // The fill color is optional, and the label is written as CDATA, empty when null.
      for(int i = 0; i < plot.getTargetCount(); i++) {
         ChartTarget target = plot.getTargetAt(i);

         writer.print("<ChartTarget value=\"" + target.getValue() + "\" style=\"" +
            target.getStyle() + "\" color=\"" + target.getColor().getRGB() + "\"");
         writeAttribute("fillColor", rgb(target.getFillColor()));
         writer.print(">" + cdata(target.getLabel() == null ? "" : target.getLabel()) +
            "</ChartTarget>");
      }

      // A custom coordinate object serializes itself inside its own wrapper tag so the reader can
      // find it.
      if(coord.getCustomCoordObject() != null) {
         writer.print("<CustomCoordObject>");
         coord.getCustomCoordObject().writeXML(writer);
         writer.print("</CustomCoordObject>");
      }

      writer.println("</ChartDescriptor>");

      // The background image is written only when it has a path, giving its path type and embed
      // flag as attributes and the path as CDATA.
      if(chart.getBackgroundImageLocation() != null &&
         chart.getBackgroundImageLocation().getPath() != null)
      {
         ImageLocation loc = chart.getBackgroundImageLocation();

         writer.print("<Background PathType=\"" + loc.getPathType() + "\" Embedded=\"" +
            loc.isEmbedded() + "\">" + cdata(loc.getPath()) + "</Background>");
      }

      // Datasets and Size give the data's dimensions, which the reader needs to parse the embedded
      // data block below.
      writer.print("<Chart Datasets=\"" + count + "\" Size=\"" + size + "\" Style=\"" +
         desc.getChartStyle() + "\"");
      // Styles and Colors go on the Chart tag, while point styles, line widths and trendlines went
      // on ChartDescriptor.
      writeAttribute("Styles", styles);
      writeAttribute("Colors", colors);
      String[] names2 = {"Maximum", "Minimum", "Increment", "MinorIncrement", "Gap", "XTitle",
         "YTitle", "GridStyle", "GridColor", "BorderStyle", "BorderColor", "ShowValue",
         "ValueRotation", "Precision", "LegendPosition"};
      Object[] vals2 = {coord.getMaximum(), coord.getMinimum(), coord.getIncrement(),
         coord.getMinorIncrement(), plot.getGap(), desc.getXTitle(), desc.getYTitle(),
         plot.getGridStyle(), rgb(plot.getGridColor()), desc.getBorderStyle(),
         rgb(desc.getBorderColor()), plot.isShowValue(), plot.getValueRotation(),
         coord.getPrecision(), desc.getLegendPosition()};

      for(int i = 0; i < names2.length; i++) {
         writeAttribute(names2[i], vals2[i]);
      }

      if(desc.getTitleFont() != null) {
         writeAttribute("TitleFont", StyleFont.toString(desc.getTitleFont()));
      }

      writer.print(">");

      // Legend labels carry their index, so only the non-null ones need to be written and gaps are
      // kept.
      for(int i = 0; i < Math.max(count, size); i++) {
         if(desc.getLegendLabel(i) != null) {
            writer.print("<LegendLabel Index=\"" + i + "\">" + cdata(desc.getLegendLabel(i)) +
               "</LegendLabel>");
         }
      }

      // the data of a chart that holds its own data (not bound to a query)
      if(lens != null && (isEmbedData() || lens instanceof DefaultChartLens)) {
         // The data block is plain text: line one holds the dataset labels, line two the category
         // labels, then one line per dataset, with cells joined by "|". Two datasets A and B over
         // x, y, z give "A|B", "x|y|z", "1|2|3", "4|5|6".
         StringBuffer data = new StringBuffer();

         for(int i = 0; i < count; i++) {
            // Null labels and values become empty strings through nvl, so every line keeps its
            // full number of separators.
            data.append(i > 0 ? "|" : "").append(nvl(lens.getDatasetLabel(i)));
         }

         data.append("\n");

         for(int j = 0; j < size; j++) {
            data.append(j > 0 ? "|" : "").append(nvl(lens.getLabel(j)));
         }

         for(int i = 0; i < count; i++) {
            data.append("\n");

            for(int j = 0; j < size; j++) {
               data.append(j > 0 ? "|" : "").append(nvl(lens.getData(i, j)));
            }
         }

         writer.print(cdata(data.toString()));
      }

      // Closes both the Chart tag and the ChartElement tag, which was opened before the
      // descriptor.
      writer.println("</Chart></ChartElement>");
   }

   /**
    * Write the size, layout, wrapping, anchor and margin of a painter.
    */
   private void writePainterAttributes(PainterElementDef elem) {
      // Size is written as WxH, anchor as x,y and margin as top,left,bottom,right; each is omitted
      // when null, while Layout and Wrapping are always written.
      Size size = elem.getSize();
      Position anchor = elem.getAnchor();
      Insets margin = elem.getMargin();

      writer.print(" Layout=\"" + elem.getLayout() + "\" Wrapping=\"" + elem.getWrapping() +
         "\"");

      if(size != null) {
         writer.print(" Size=\"" + size.width + "x" + size.height + "\"");
      }

      if(anchor != null) {
         writer.print(" Anchor=\"" + anchor.x + "," + anchor.y + "\"");
      }

      if(margin != null) {
         writer.print(" Margin=\"" + margin.top + "," + margin.left + "," + margin.bottom +
            "," + margin.right + "\"");
      }
   }

   /**
    * Write a format as its type and pattern attributes.
    */
   private void writeFormat(String name, Format fmt) {
      if(fmt != null) {
         // For a format named ValueFormat this writes ValueFormatType and ValueFormat, the type
         // and pattern computed by Common.
         writeAttribute(name + "Type", Common.getFormatType(fmt));
         writeAttribute(name, Common.getFormatPattern(fmt));
      }
   }

   private static Object rgb(Color color) {
      // Returning null rather than a sentinel lets writeAttribute drop the attribute for an unset
      // color.
      return color == null ? null : Integer.valueOf(color.getRGB());
   }

   /**
    * Turns null into an empty string for the "|"-separated chart data and the HTML text, where a
    * missing value must still take up a slot.
    */
   private static String nvl(Object val) {
      return val == null ? "" : val.toString();
   }

   /**
    * Write a map as MapElementHelper reads it: the painter settings, the
    * map's flags, legend and value format, its binding, data view and
    * highlights.
    */
   @Override
   public void write(MapElement elem) {
      // The map shares the painter settings with charts and images, then adds its display flags
      // and legend settings as attributes.
      MapElementDef map = (MapElementDef) elem;
      Format fmt = map.getValueFormat();

      startElement("MapElement", elem);
      writePainterAttributes(map);
      writer.print(" AdhocEnabled=\"" + map.isAdhocEnabled() + "\" Embedded=\"" +
         map.isEmbedded() + "\" ShowLabels=\"" + map.isShowLabels() + "\" ShowValues=\"" +
         map.isShowValues() + "\" MaintainAspectRatio=\"" + map.isMaintainAspectRatio() +
         "\" AutomaticLabel=\"" + map.isAutomaticLabel() + "\" LegendPosition=\"" +
         map.getLegendPosition() + "\" LegendBorder=\"" + map.getLegendBorder() + "\"");
      writeAttribute("FeatureBackground", rgb(map.getFeatureBackground()));
      // Only a DecimalFormat value format is stored, as its pattern; any other Format writes no
      // ValueFormat attribute.
      writeAttribute("ValueFormat", fmt instanceof DecimalFormat ?
         ((DecimalFormat) fmt).toPattern() : null);
      writer.print(">");
      writeProperties(elem);

      // Data view and highlight group are optional and write their own XML inside the MapElement
      // tag.
      if(map.getDataViewAttr() != null) {
         map.getDataViewAttr().writeXML(writer);
      }

      if(map.getHighlightGroup() != null) {
         map.getHighlightGroup().writeXML(writer);
      }

      writer.println("</MapElement>");
   }

   /**
    * Write a painter as PainterElementHelper reads it: the painter settings
    * and a bullet or HTML painter (with its HTML), or a form control, or an
    * image as ImageElementHelper reads it: the painter settings, the path,
    * its type and an embedded image.
    */
   @Override
   public void write(PainterElement elem) {
      // The order of these tests matters: form controls and images are painter elements too, so
      // they must be caught before the generic painter branch, which casts to PainterElementDef.
      if(elem instanceof FieldElementDef) {
         writeField((FieldElementDef) elem);
      }
      else if(elem instanceof ImageElementDef) {
         ImageElementDef image = (ImageElementDef) elem;

         startElement("ImageElement", elem);
         writePainterAttributes(image);
         writer.print(" PathType=\"" + image.getPathType() + "\" Embedded=\"" +
            image.isEmbedded() + "\"");
         writeAttribute("Path", image.getPath());
         writer.print(">");
         writeProperties(elem);

         // The image bytes are written inside the tag only when the image is marked embedded and
         // has been loaded; otherwise the Path attribute alone locates it.
         if(image.isEmbedded() && image.getImage() != null) {
            new PainterPaintable().writeImage(writer, image.getImage());
         }

         writer.println("</ImageElement>");
      }
      else {
         Painter painter = ((PainterElementDef) elem).getPainter();

         startElement("PainterElement", elem);
         writePainterAttributes((PainterElementDef) elem);
         // The Painter attribute names the painter's kind only for bullet and HTML painters; other
         // painters write no attribute and are not saved.
         writeAttribute("Painter", painter instanceof BulletPainter ? "bullet" :
            painter instanceof HTMLSource ? "html" : null);
         writer.print(">");

         // Here the HTML text comes before the properties, unlike the image branch, where
         // properties come before the image data.
         if(painter instanceof HTMLSource) {
            writer.print("<html_text>" + cdata(nvl(((HTMLSource) painter).getHTML())) +
               "</html_text>");
         }

         writeProperties(elem);
         writer.println("</PainterElement>");
      }
   }

   /**
    * Write a form control under the tag of its kind (ButtonElement,
    * CheckBoxElement ...), which the helper of that tag reads: its name,
    * form, text, selection and group, flags and scripts.
    */
   private void writeField(FieldElementDef elem) {
      // The tag is derived from the control's type, so a control whose type is Button is written
      // as ButtonElement.
      String tag = elem.getType() + "Element";
      // Text is taken from buttons, check boxes and text fields; other controls get null, and the
      // Text attribute is then omitted.
      String text = elem instanceof ButtonElement ?
         ((ButtonElement) elem).getText() : elem instanceof CheckBoxElement ?
         ((CheckBoxElement) elem).getText() : elem instanceof TextFieldElementDef ?
         ((TextFieldElementDef) elem).getText() : null;

      startElement(tag, elem);
      writer.print(" SubmitOnChange=\"" + elem.isSubmitOnChange() +
         "\" Enabled=\"" + elem.isEnabled() + "\"");
      writeAttribute("Name", elem.getName());
      writeAttribute("Form", elem.getForm());
      writeAttribute("Text", text);

      // Selected and Group are written only for the kinds that have them, and both go on the start
      // tag before it is closed.
      if(elem instanceof CheckBoxElement) {
         writer.print(" Selected=\"" + ((CheckBoxElement) elem).isSelected() + "\"");
      }

      if(elem instanceof RadioButtonElement) {
         writeAttribute("Group", ((RadioButtonElement) elem).getGroup());
      }

      writer.print(">");
      writeProperties(elem);
      // The submit and mouse-down scripts follow the properties, each as its own tag and only when
      // set.
      writeScript("OnSubmit", elem.getOnSubmit());
      writeScript("OnMouseDown", elem.getOnMouseDown());
      writer.println("</" + tag + ">");
   }

   /**
    * Write an attribute of a tag where it has a value.
    */
   private void writeAttribute(String name, Object val) {
      // The value's toString text is escaped for an attribute; a null value writes nothing, which
      // is how optional settings stay out of the tag.
      if(val != null) {
         writer.print(" " + name + "=\"" + Tool.escape(val.toString()) + "\"");
      }
   }

   /**
    * These kinds write only the common attributes and properties, so their own settings are not
    * saved by this formatter.
    */
   @Override
   public void write(PageLayoutElement elem) {
      writeElement("PageLayoutElement", elem);
   }

   @Override
   public void write(TOCElement elem) {
      writeElement("TOCElement", elem);
   }

   @Override
   public void write(BeanElement elem) {
      writeElement("BeanElement", elem);
   }

   @Override
   public void write(CompositeElement elem) {
      writeElement("CompositeElement", elem);
   }

   /**
    * Write an element of a kind whose own settings this formatter does not
    * write: its element attributes and properties.
    */
   protected void writeElement(String tag, ReportElement elem) {
      // With null text, endElement writes no CDATA section, leaving the tag's children as just the
      // properties.
      startElement(tag, elem);
      endElement(tag, elem, null);
   }

   /**
    * Open the tag of an element and write the attributes all elements
    * share. The tag is left open for the attributes of the element's kind.
    */
   protected void startElement(String tag, ReportElement elem) {
      // The start tag is left open: callers add their own attributes next and must close it with
      // ">" themselves or through endElement.
      writer.print("<" + tag);

      // ID and FullName are optional and escaped; the layout attributes after them are always
      // written.
      if(elem.getID() != null) {
         writer.print(" ID=\"" + Tool.escape(elem.getID()) + "\"");
      }

      if(elem.getFullName() != null) {
         writer.print(" FullName=\"" + Tool.escape(elem.getFullName()) + "\"");
      }

      writer.print(" Alignment=\"" + elem.getAlignment() + "\" Indent=\"" +
         elem.getIndent() + "\" Spacing=\"" + elem.getSpacing() +
         "\" Visible=\"" + elem.isVisible() + "\" KeepWithNext=\"" +
         elem.isKeepWithNext() + "\"");

      // Hindent, Block and Continuation belong to BaseElement, so they are written only for
      // elements of that class.
      if(elem instanceof BaseElement) {
         BaseElement belem = (BaseElement) elem;

         writer.print(" Hindent=\"" + belem.getHindent() + "\" Block=\"" +
            belem.isBlock() + "\" Continuation=\"" + belem.isContinuation() +
            "\"");
      }

      // The font is written through StyleFont.toString and escaped, so the reader can parse it
      // back with the same format.
      Font font = elem.getFont();

      if(font != null) {
         writer.print(" Font=\"" + Tool.escape(StyleFont.toString(font)) + "\"");
      }

      // Foreground and background are written as packed ARGB ints, so opaque red is -65536.
      if(elem.getForeground() != null) {
         writer.print(" Foreground=\"" + elem.getForeground().getRGB() + "\"");
      }

      if(elem.getBackground() != null) {
         writer.print(" Background=\"" + elem.getBackground().getRGB() + "\"");
      }

      if(elem.getTarget() != null) {
         writer.print(" Target=\"" + Tool.escape(elem.getTarget()) + "\"");
      }
   }

   /**
    * Close the start tag of an element, write its properties and scripts
    * and its text, and end the tag.
    */
   protected void endElement(String tag, ReportElement elem, String text) {
      // Closes the start tag, then writes the children in a fixed order: properties, binding and
      // scripts, then the text.
      writer.print(">");
      writeProperties(elem);

      if(text != null) {
         writer.print(cdata(text));
      }

      writer.println("</" + tag + ">");
   }

   /**
    * Write the attributes of a text element.
    */
   private void writeTextAttributes(TextElement elem) {
      // These three text settings are always written, as they are primitives.
      writer.print(" Justify=\"" + elem.isJustify() + "\" Orphan=\"" +
         elem.isOrphanControl() + "\" TextAdvance=\"" +
         elem.getTextAdvance() + "\"");
   }

   /**
    * Write the properties, binding, script and onClick script of an element.
    */
   protected void writeProperties(ReportElement elem) {
      // Properties exist only on BaseElement; a property with a null value is skipped, and names
      // and values both go into CDATA.
      if(elem instanceof BaseElement) {
         BaseElement belem = (BaseElement) elem;
         Enumeration names = belem.getPropertyNames();

         while(names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = belem.getProperty(name);

            if(value != null) {
               writer.print("<property><name>" + cdata(name) +
                  "</name><value>" + cdata(value) + "</value></property>");
            }
         }
      }

      // the binding (query, groups ...) the element's reader takes
      if(elem instanceof BindableElement &&
         ((BindableElement) elem).getBindingAttr() != null)
      {
         ((BindableElement) elem).getBindingAttr().writeXML(writer);
      }

      // The element script and the onClick script follow the binding, each written only when set.
      if(elem.getScript() != null) {
         writer.print("<Script>" + cdata(elem.getScript()) + "</Script>");
      }

      if(elem.getOnClick() != null) {
         writer.print("<OnClick>" + cdata(elem.getOnClick()) + "</OnClick>");
      }
   }

   /**
    * Write the data of a table in a Table tag, a TR tag a row and a TD tag
    * a cell.
    */
   protected void writeTable(TableLens table) {
      // The row count must be known before the Table tag is written, so the rows are counted
      // first.
      int rows = 0;

      // count the rows, the table may load them as they are asked for
      while(table.moreRows(rows)) {
         // moreRows is probed with rising indexes until it returns false: true for 0, 1 and 2 and
         // false for 3 gives 3 rows.
         rows++;
      }

      int cols = table.getColCount();

      // Header and trailer counts are saved with the dimensions so the reader can rebuild which
      // rows and columns are headers.
      writer.print("<Table Rows=\"" + rows + "\" Cols=\"" + cols +
         "\" HeaderRow=\"" + table.getHeaderRowCount() + "\" HeaderCol=\"" +
         table.getHeaderColCount() + "\" TailRow=\"" +
         table.getTrailerRowCount() + "\" TailCol=\"" +
         table.getTrailerColCount() + "\">");

      for(int r = 0; r < rows; r++) {
         writer.print("<TR>");

         for(int c = 0; c < cols; c++) {
            Object val = table.getObject(r, c);

            // A null cell is marked Null="true" instead of being written empty, so on reading it
            // stays distinct from an empty string.
            if(val == null) {
               writer.print("<TD Null=\"true\"/>");
            }
            else {
               // A cell value is saved as its toString text in CDATA; its type is not recorded.
               writer.print("<TD>" + cdata(val.toString()) + "</TD>");
            }
         }

         writer.println("</TR>");
      }

      writer.println("</Table>");
   }

   /**
    * Scripts are written with println, so each script tag ends on its own line; a null script
    * writes nothing.
    */
   private void writeScript(String tag, String script) {
      if(script != null) {
         writer.println("<" + tag + ">" + cdata(script) + "</" + tag + ">");
      }
   }

   /**
    * Put a text in a CDATA section; the section end marker, which it can
    * not hold, is written escaped (Tool.decodeCDATA reads it back).
    */
   private static String cdata(String text) {
      // A text holding "a]]>b" becomes a CDATA section containing "a]]&gt;b", so the embedded
      // marker no longer ends the section early.
      return "<![CDATA[" + Tool.replaceAll(text, "]]>", "]]&gt;") + "]]>";
   }

   /**
    * The template version written, the one the port transformers bring
    * older templates to.
    */
   public static final String VERSION = "9.1";
   // the report properties kept as the page size and orientation, written
   // before the others
   private static final String[] PROPS = {"PageSize", "Orientation"};
   /**
    * The writer of the output.
    */
   protected PrintWriter writer;
}
