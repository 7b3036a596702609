package fendato.report.io.viewsheet.excel;

import fendato.graph.VGraph;
import fendato.graph.Visualizable;
import fendato.graph.data.DataSet;
import fendato.graph.visual.GraphVO;
import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.design.viewsheet.VSImage;
import fendato.report.internal.Common;
import fendato.report.io.excel.BiffElementsHolder;
import fendato.report.io.excel.OBJBiffElement;
import fendato.report.io.viewsheet.AbstractVSExporter;
import fendato.report.io.viewsheet.VSFontHelper;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CheckBoxVSAssembly;
import fendato.uql.viewsheet.ComboBoxVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.CylinderVSAssembly;
import fendato.uql.viewsheet.DrillBoxVSAssembly;
import fendato.uql.viewsheet.FormatInfo;
import fendato.uql.viewsheet.GaugeVSAssembly;
import fendato.uql.viewsheet.ImageVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.RadioButtonVSAssembly;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SliderVSAssembly;
import fendato.uql.viewsheet.SlidingScaleVSAssembly;
import fendato.uql.viewsheet.SpinnerVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.ThermometerVSAssembly;
import fendato.uql.viewsheet.TimeSliderVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.CalendarVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.CheckBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ComboBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.DrillBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.FloatableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ImageVSAssemblyInfo;
import fendato.uql.viewsheet.internal.RadioButtonVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SliderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SpinnerVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TimeSliderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.uql.viewsheet.internal.ViewsheetVSAssemblyInfo;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

/**
 * Export the viewsheet to xls format.
 */
public class ExcelVSExporter extends AbstractVSExporter {
   /**
    * Constructor.
    * @param ec the excel context providing the workbook and color helper.
    */
   public ExcelVSExporter(ExcelContext ec) {
      super();

      // The context's workbook must be an AdvHSSFWorkbook, or this cast throws ClassCastException.
      this.book = (AdvHSSFWorkbook) ec.getWorkbook();
      this.colorHelper = ec.getColorHelper();
      this.ec = ec;
   }

   /**
    * Set up a sheet.
    */
   private void setUpSheet(String name) {
      try {
         sheetName = name;
         sheet = book.createSheet(getSheetName(name));
         // The patriarch belongs to this sheet and every picture written later is drawn through
         // it. It is replaced on each new sheet.
         patriarch = sheet.createDrawingPatriarch();
         // Charts are tracked per sheet, so the list starts empty for each new sheet.
         chartList = new Vector();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         throw new RuntimeException(ex);
      }
   }

   /**
    * Write current object to output stream.
    * @param os output stream.
    */
   public void write(OutputStream os) throws IOException {
      book.write(os);
      // The caller's stream is closed here, so nothing more can be written to it afterwards.
      os.close();
   }

   @Override
   protected void prepareSheet(Viewsheet vs, String name, ViewsheetSandbox box)
      throws Exception
   {
      super.prepareSheet(vs, name, box);

      setUpSheet(name);
      TreeSet hset = new TreeSet();
      TreeSet wset = new TreeSet();
      // The TreeSets sort and deduplicate every grid line of this viewsheet and its nested ones.
      // That leaves rows and cols as strictly ascending pixel boundaries. split reads the
      // inherited viewsheet field set up by the super call, not the vs parameter.
      split(this.viewsheet, hset, wset);

      rows = new ArrayList(hset);
      cols = new ArrayList(wset);

      for(int i = 0; i < cols.size() - 1; i++) {
         // Each column spans two consecutive boundaries, so n boundaries make n - 1 columns. The
         // width is the pixel gap times 36.57 in POI width units: a 70 pixel gap gives (int) (70 *
         // 36.57) = 2559.
         sheet.setColumnWidth((short) i, (short) (int)
            ((((Integer) cols.get(i + 1)).intValue() -
             ((Integer) cols.get(i)).intValue()) * 36.57));
      }

      for(int i = 0; i < rows.size() - 1; i++) {
         HSSFRow row = sheet.createRow((short) i);
         // POI row height is in twentieths of a point, and each pixel of gap counts as 15. An 18
         // pixel gap gives 270.
         row.setHeight((short) ((((Integer) rows.get(i + 1)).intValue() -
            ((Integer) rows.get(i)).intValue()) * 15));
      }
   }

   /**
    * Prepare for assembly export.
    */
   protected void prepareAssembly(VSAssembly assembly) {
      super.prepareAssembly(assembly);
      // Assemblies inside embedded viewsheets map positions through their own viewsheet.
      // getAnchorPosition and getRowCol(Point) read this field.
      vs = assembly.getViewsheet();
   }

   /**
    * Split the page to make the regions to hold different viewsheet
    * assemblies.
    *
    * @param vs the viewsheet to be split.
    * @param hset the set used to save the number rows of this vs.
    * @param wset the set used to save the number columns of this vs.
    */
   private void split(Viewsheet vs, TreeSet hset, TreeSet wset) {
      ViewsheetVSAssemblyInfo vinfo =
         vs.getInfo();
      Rectangle dim;

      // An embedded viewsheet contributes only the grid lines covering its assembly bounds, offset
      // by their x and y.
      if(vs.isEmbedded()) {
         dim = vinfo.getAssemblyBounds();
      }
      else {
         dim = new Rectangle(0, 0, vs.getSize().width, vs.getSize().height);
      }

      // Inclusive bound so the closing edge is kept: a width of w grid units adds w + 1
      // boundaries, which is w columns.
      for(int i = 0; i <= dim.width; i++) {
         wset.add(new Integer(vs.getPixelPosition(new Point(i + dim.x, 0)).x));
      }

      for(int i = 0; i <= dim.height; i++) {
         hset.add(new Integer(vs.getPixelPosition(new Point(0, i + dim.y)).y));
      }

      Assembly[] assemblies = vs.getAssemblies();

      for(int k = 0; k < assemblies.length; k++) {
         Assembly assembly = assemblies[k];

         // Recurse so nested viewsheet grid lines are merged in, letting their assemblies also
         // land on cell boundaries.
         if(assembly instanceof Viewsheet) {
            split((Viewsheet) assembly, hset, wset);
         }
      }
   }

   /**
    * Write the <tt>ImageVSAssembly</tt> instance to the sheet.
    * @param assembly the image assembly.
    */
   protected void writeImageAssembly(ImageVSAssembly assembly) {
      ImageVSAssemblyInfo info = (ImageVSAssemblyInfo) assembly.getVSAssemblyInfo();

      // Background images are not exported as pictures.
      if(info == null || assembly.isAsBackground()) {
         return;
      }

      try {
         VSImage vs = new VSImage(info.getViewsheet());
         vs.setTheme(theme);
         vs.setAssemblyInfo(info);

         String val = info.getImage();

         // nothing to export when no image is set
         if(val == null) {
            return;
         }

         // Loaded at the content size with the assembly format. getImage is read only after
         // setRawImage, so the picture written comes from this loaded image.
         BufferedImage img = VSUtil.getVSImage(val, assembly.getViewsheet(),
            vs.getContentWidth(), vs.getContentHeight(), vs.getAssemblyInfo().getFormat());
         vs.setRawImage(img);

         img = (BufferedImage) vs.getImage();

         writePicture(img, getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>GaugeVSAssembly</tt> instance to the sheet.
    * @param assembly the gauge assembly.
    */
   protected void writeGauge(GaugeVSAssembly assembly) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      // Exported as a picture at the assembly's anchor. Any failure is logged and the rest of the
      // export goes on.
      try {
         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>ThermometerVSAssembly</tt> instance to the sheet.
    * @param assembly the thermometer assembly.
    */
   protected void writeThermometer(ThermometerVSAssembly assembly) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      try {
         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>CylinderVSAssembly</tt> instance to the sheet.
    * @param assembly the cylinder assembly.
    */
   protected void writeCylinder(CylinderVSAssembly assembly) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      try {
         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>SlidingScaleVSAssembly</tt> instance to the sheet.
    * @param assembly the sliding scale assembly.
    */
   protected void writeSlidingScale(SlidingScaleVSAssembly assembly) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      try {
         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>RadioButtonVSAssembly</tt> instance to the sheet.
    * @param assembly the radiobutton assembly.
    */
   protected void writeRadioButton(RadioButtonVSAssembly assembly) {
      try {
         RadioButtonVSAssemblyInfo info =
            (RadioButtonVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>CheckBoxVSAssembly</tt> instance to the sheet.
    * @param assembly the checkbox assembly.
    */
   protected void writeCheckBox(CheckBoxVSAssembly assembly) {
      try {
         CheckBoxVSAssemblyInfo info =
            (CheckBoxVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>SliderVSAssembly</tt> instance to the sheet.
    * @param assembly the slider assembly.
    */
   protected void writeSlider(SliderVSAssembly assembly) {
      SliderVSAssemblyInfo info = (SliderVSAssemblyInfo) assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      try {
         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>SpinnerVSAssembly</tt> instance to the sheet.
    * @param assembly the spinner assembly.
    */
   protected void writeSpinner(SpinnerVSAssembly assembly) {
      try {
         SpinnerVSAssemblyInfo info =
            (SpinnerVSAssemblyInfo) assembly.getVSAssemblyInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>ComboBoxVSAssembly</tt> instance to the sheet.
    * @param assembly the combobox assembly.
    */
   protected void writeComboBox(ComboBoxVSAssembly assembly) {
      try {
         ComboBoxVSAssemblyInfo info =
            (ComboBoxVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>SelectionListVSAssembly</tt> instance to the sheet.
    * @param assembly the selection list assembly.
    */
   protected void writeSelectionList(SelectionListVSAssembly assembly) {
      try {
         // A new helper per assembly, writing on the current sheet and workbook. Failures are
         // logged and do not stop the export.
         ExcelSelectionListHelper helper =
            new ExcelSelectionListHelper(colorHelper, book);
         helper.setExporter(this);
         helper.write(sheet, assembly);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>SelectionTreeVSAssembly</tt> instance to the sheet.
    * @param assembly the selection tree assembly.
    */
   protected void writeSelectionTree(SelectionTreeVSAssembly assembly) {
      try {
         ExcelSelectionTreeHelper helper =
            new ExcelSelectionTreeHelper(colorHelper, book);
         helper.setExporter(this);
         helper.write(sheet, assembly);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>text</tt> at the position of the assembly.
    * @param assembly a viewsheet assembly.
    * @param text the text to write.
    */
   @Override
   protected void writeText(VSAssembly assembly, String text) {
      try {
         VSAssemblyInfo info = assembly.getVSAssemblyInfo();

         if(info == null) {
            return;
         }

         HSSFClientAnchor anchor = getAnchorPosition(info);
         VSFormat format = getTextFormat(info);

         // Only whole cells from the anchor are used and in-cell offsets are dropped. The region
         // spans from the start cell up to, but not including, the end cell.
         Point loc = new Point(anchor.getCol1(), anchor.getRow1());
         Dimension size = new Dimension(anchor.getCol2() - anchor.getCol1(),
                                        anchor.getRow2() - anchor.getRow1());
         writeText(text, loc, size, format);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>text</tt> into a merged cell region.
    * @param text the text to write.
    * @param loc the location where ready to write.
    * @param size the size of the region in cells.
    * @param format the text format.
    */
   protected void writeText(String text, Point loc, Dimension size, VSFormat format) {
      try {
         // Null text writes nothing and merges no cells.
         if(text == null) {
            return;
         }

         // Merge first so borders and border colors cover the whole region. The value and style go
         // on the top-left cell, which is the one a merged region shows.
         Region reg = ExcelVSUtil.mergeRegion(loc, size, sheet);
         ExcelVSUtil.setRegionBorders(book, sheet, reg, format, ExcelVSUtil.CELL_H_HEADER);
         ExcelVSUtil.setRegionBorderColors(book, sheet, reg,
                                           format, colorHelper);
         HSSFRow row = ExcelVSUtil.getRow(loc.y, sheet);
         HSSFCell cell = ExcelVSUtil.getCell((short) loc.x, row);
         ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);

         HSSFRichTextString rstr = new HSSFRichTextString(text);
         ExcelVSUtil.setTextFormat(rstr, format, colorHelper, book, true);
         cell.setCellValue(rstr);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>TimeSliderVSAssembly</tt> instance to the sheet.
    * @param assembly the timeslider assembly.
    */
   protected void writeTimeSlider(TimeSliderVSAssembly assembly) {
      try {
         TimeSliderVSAssemblyInfo info =
            (TimeSliderVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>CalendarVSAssembly</tt> instance to the sheet.
    * @param assembly the calendar assembly.
    */
   protected void writeCalendar(CalendarVSAssembly assembly) {
      // show type 2 exports only the title text
      if(assembly.getShowType() == 2) {
         writeCalendarTitle(assembly);
         return;
      }

      try {
         CalendarVSAssemblyInfo info =
            (CalendarVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the title of the <tt>CalendarVSAssembly</tt> instance to the sheet.
    * @param assembly the calendar assembly.
    */
   private void writeCalendarTitle(CalendarVSAssembly assembly) {
      try {
         CalendarVSAssemblyInfo info =
            (CalendarVSAssemblyInfo) assembly.getVSAssemblyInfo();
         String title = info.getDisplayValue();

         if(info == null) {
            return;
         }

         VSFormat format = new VSFormat();
         FormatInfo formatInfo = ((VSAssemblyInfo)info).getFormatInfo();

         if(formatInfo != null) {
            format = formatInfo.getFormat(
               new TableDataPath(-1, TableDataPath.OBJECT));
         }

         // get normal assembly width/height
         Dimension size = info.getSize();
         // get Pixel size
         Dimension titleSize = calculateSizeInPixel((VSAssemblyInfo)info);
         // get title Pixel
         FontMetrics fm = Common.getFontMetrics(format.getFont() != null ? format.getFont() :
                                          VSFontHelper.getDefaultFont());
         // An empty title has zero width, so the full assembly width is used and exactly one row
         // is taken.
         int fontPixelWidth = fm.stringWidth(title) == 0 ? (int) titleSize.getWidth() :
            fm.stringWidth(title);
         // Rows needed is the title pixel width over the assembly pixel width, rounded up, then
         // capped at the assembly height in grid units. For example, a 250 pixel title in a 100
         // pixel wide, 2 unit high calendar gives ceil(2.5) = 3, capped to 2.
         double row = Math.ceil(fontPixelWidth / titleSize.getWidth());
         row = (row >= size.getHeight()) ? size.getHeight() : row;

         // set title row/col
         Dimension rowCol =
            new Dimension((int) size.getWidth(), (int) row);
         format.setWrapping(true);
         Point pos = getRowCol(((VSAssemblyInfo)info).getPosition());
         // The merged region runs from the assembly's start cell to the cell at its position plus
         // its full width and the computed row count, in grid units.
         Point position = getRowCol(new Point(((VSAssemblyInfo)info).getPosition().x
            + rowCol.width, ((VSAssemblyInfo)info).getPosition().y + rowCol.height));
         Region reg = ExcelVSUtil.mergeRegion(pos,
            new Dimension(position.x - pos.x, position.y - pos.y), sheet);
         ExcelVSUtil.setRegionBorders(book, sheet, reg, format, ExcelVSUtil.CELL_H_HEADER);
         ExcelVSUtil.setRegionBorderColors(book, sheet, reg,
                                           format, colorHelper);
         HSSFRow row0 = ExcelVSUtil.getRow(pos.y, sheet);
         HSSFCell cell = ExcelVSUtil.getCell((short) pos.x, row0);
         ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);

         HSSFRichTextString rstr = new HSSFRichTextString(title);
         ExcelVSUtil.setTextFormat(rstr, format, colorHelper, book, true);
         cell.setCellValue(rstr);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>TableVSAssembly</tt> instance to the sheet.
    * @param assembly the table assembly.
    * @param lens the specified table lens.
    */
   protected void writeTable(TableVSAssembly assembly, VSTableLens lens) {
      try {
         // The table helper writes cells onto the current sheet. It is built fresh for each
         // assembly with the shared color helper.
         ExcelTableHelper helper =
            new ExcelTableHelper(colorHelper, book, sheet);
         helper.setExporter(this);
         helper.write(assembly, lens);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>CrosstabVSAssembly</tt> instance to the sheet.
    * @param assembly the crosstab assembly.
    * @param lens the specified table lens.
    */
   protected void writeCrosstab(CrosstabVSAssembly assembly, VSTableLens lens) {
      try {
         ExcelCrosstabHelper helper =
            new ExcelCrosstabHelper(colorHelper, book, sheet);
         helper.setExporter(this);
         helper.write(assembly, lens);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>ChartVSAssembly</tt> instance to the sheet.
    * @param assembly the chart assembly.
    * @param graph the specified graph.
    * @param dset the specified dataset of graph.
    * @param img the specified image of chart.
    */
   protected void writeChart(ChartVSAssembly assembly, VGraph graph,
                             DataSet dset, BufferedImage img)
   {
      writeChartAsset(assembly, img);
      // The picture goes onto the current sheet at the assembly's anchor. The graph then goes onto
      // new sheets named after the current sheet and the assembly's absolute name.
      writeChart(assembly, graph, graph, dset, sheetName + "." +
         assembly.getAbsoluteName());
   }

   /**
    * Write the <tt>ChartVSAssembly</tt> instance to the sheet.
    * @param assembly the chart assembly whose graph is written.
    * @param vs the chart assembly whose image is written.
    * @param graph the specified graph.
    * @param dset the specified dataset of graph.
    * @param img the specified image of chart.
    * @param write true to write the graph into its own sheet.
    */
   protected void writeChart(ChartVSAssembly assembly, ChartVSAssembly vs,
                             VGraph graph, DataSet dset, BufferedImage img, boolean write)
   {
      // When write is false, only the picture of vs is added and no chart sheet is created.
      if(write) {
         writeChart(assembly, graph, graph, dset, sheetName + "." +
            assembly.getAbsoluteName());
      }

      writeChartAsset(vs, img);
   }

   /**
    * Write the chart asset to the sheet using the specified image.
    * @param assembly the chart assembly.
    * @param img the specified image of the specified assembly.
    */
   private void writeChartAsset(ChartVSAssembly assembly, BufferedImage img) {
      try{
         ChartVSAssemblyInfo info =
            (ChartVSAssemblyInfo) assembly.getVSAssemblyInfo();

         if(info == null) {
            return;
         }

         HSSFClientAnchor anchor = getAnchorPosition(info);

         writePicture(getImage(assembly, img), anchor);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>ChartVSAssembly</tt> instance as an excel chart.
    * @param vassembly the chart assembly.
    * @param graph the specified graph.
    * @param parent the parent of the specified graph.
    * @param dset the specified dataset of graph.
    * @param id the topic name of this graph.
    */
   protected void writeChart(ChartVSAssembly vassembly, VGraph graph,
                             VGraph parent, DataSet dset, String id)
   {
      boolean nested = false;

      try{
         // Each GraphVO holds a sub graph, which is written through recursion with id + "-" + its
         // index. Only graphs without sub graphs get a chart sheet of their own.
         for(int i = 0; i < graph.getVisualCount(); i++) {
            Visualizable data = graph.getVisual(i);

            if(data instanceof GraphVO) {
               nested = true;
               //write sub vgraph
               writeChart(vassembly, ((GraphVO)data).getVGraph(), graph,
                  dset, id + "-" + i);
            }
         }

         // A graph that held sub graphs is not written itself; its children already were.
         if(nested) {
            return;
         }

         // Fixed placement on the chart's own sheet, columns 1 to 7 and rows 1 to 21, regardless
         // of where the assembly sits in the viewsheet.
         HSSFClientAnchor anchor =
            new HSSFClientAnchor(0, 0, 0, 0, (short)1, 1, (short)7, 21);

         AdvHSSFSheet sheet = new AdvHSSFSheet(book.createSheet(getSheetName(id)));

         BiffElementsHolder holder =
               new BiffElementsHolder(new Vector());
            holder.getBlockElement();

            int height = viewsheet.getSize() != null ? viewsheet.getSize().height : 1;
            int width = viewsheet.getSize() != null ? viewsheet.getSize().width : 1;
            POIChartBiffElement8 xls =
               new POIChartBiffElement8(holder, vassembly,
                                        dset, graph, parent, ec);

            xls.setRowTop(anchor.getRow1());
            xls.setRowBottom(anchor.getRow2());
            xls.setColLeft(anchor.getCol1());
            xls.setColRight(anchor.getCol2());
            xls.setDxL(anchor.getDx1());
            xls.setDxR(anchor.getDx2());
            xls.setDyT(anchor.getDy1());
            xls.setDyB(anchor.getDy2());
            xls.setObjectType(OBJBiffElement.CHART);
            byte[] val = xls.getChartRecordsBytes();
            //remove record header
            byte[] cbytes = new byte[val.length - 4];
            System.arraycopy(val, 4, cbytes, 0, val.length - 4);

        ChartRecordsAggregate record = new ChartRecordsAggregate((short)0x5d,
           cbytes);
        sheet.addChart(record);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>MapVSAssembly</tt> instance to the sheet.
    * @param assembly the map assembly.
    * @param img the specified image of map.
    */
   protected void writeMap(MapVSAssembly assembly, BufferedImage img) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      try{
         writePicture(getImage(assembly, img), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>TabVSAssembly</tt> instance to the sheet.
    * @param assembly the tab assembly.
    */
   protected void writeVSTab(TabVSAssembly assembly) {
      try{
         TabVSAssemblyInfo info = (TabVSAssemblyInfo) assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the <tt>DrillBoxVSAssembly</tt> instance to the sheet.
    * @param assembly the drill box assembly.
    */
   protected void writeDrillBox(DrillBoxVSAssembly assembly) {
      try{
         DrillBoxVSAssemblyInfo info = (DrillBoxVSAssemblyInfo)assembly.getInfo();

         if(info == null) {
            return;
         }

         writePicture(getImage(assembly), getAnchorPosition(info));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Get the anchor position.
    * @param vsassemblyinfo the viewsheet assembly info.
    * @return HSSFClientAnchor instance.
    */
   public HSSFClientAnchor getAnchorPosition(VSAssemblyInfo vsassemblyinfo) {
      // Relies on vs, which prepareAssembly sets. Call prepareAssembly for the assembly first, or
      // positions are mapped through the wrong viewsheet grid.
      Point pos = vs.getPixelPosition(vsassemblyinfo.getPosition());
      Dimension dim = vs.getPixelSize(vsassemblyinfo.getPosition(),
                                      vsassemblyinfo.getSize());

      if(vsassemblyinfo instanceof FloatableVSAssemblyInfo) {
         Insets margin = ((FloatableVSAssemblyInfo) vsassemblyinfo).getMargin();

         // the negative margin moved object to the outside of it's
         // region, need to subtract the part of object outside when exporting.
         if(margin.top < 0) {
            pos.y += margin.top;
            dim.height -= margin.top;
         }

         if(margin.left < 0) {
            pos.x += margin.left;
            dim.width -= margin.left;
         }

         // A negative bottom or right margin only pushes the far edge out. Top and left above also
         // move the origin, e.g. top = -5 moves y up 5 and grows the height by 5.
         if(margin.bottom < 0) {
            dim.height -= margin.bottom;
         }

         if(margin.right < 0) {
            dim.width -= margin.right;
         }
      }

      Point temp1 = new Point();
      Point temp2 = new Point();
      // temp1 and temp2 receive the in-cell offsets that become dx1/dy1 and dx2/dy2 of the anchor.
      Point tp1 = getRowCol(pos.x, pos.y, temp1);
      Point tp2 = getRowCol(pos.x + dim.width, pos.y + dim.height, temp2);
      HSSFClientAnchor anchor =
         new HSSFClientAnchor(temp1.x, temp1.y, temp2.x, temp2.y,
                              (short)tp1.x, tp1.y, (short)tp2.x, tp2.y);

      // anchor type 2: move with cells but do not resize
      anchor.setAnchorType(2);
      return anchor;
   }

   /**
    * Find the cell of a grid position, x is the column, y is the row.
    * @param loc the grid position in viewsheet.
    * @return the cell containing loc, x is column, y is row.
    */
   public Point getRowCol(Point loc) {
      Point pos = vs.getPixelPosition(loc);
      return getRowCol(pos.x, pos.y, new Point());
   }

   /**
    * Find the cell of a pixel position, x is the column, y is the row.
    * @param col the pixel x of the point in viewsheet.
    * @param row the pixel y of the point in viewsheet.
    * @param offset receives the offset inside the cell, x in 1/1024 and
    * y in 1/256 of the cell size.
    * @return the cell containing the point, x is column, y is row.
    */
   public Point getRowCol(int col, int row, Point offset) {
      Point rowCol = new Point(0, 0);
      int r = 0;

      // Linear scan over the sorted boundaries. An exact match leaves offset as passed in, so
      // callers hand in a zeroed Point. A point before the first boundary keeps cell 0 with no
      // offset.
      for(; r < cols.size(); r++) {
         Integer value = (Integer)cols.get(r);

         if(value.intValue() == col) {
            rowCol.x = r;
            break;
         }
         else if(value.intValue() > col) {
            if(r != 0) {
               Integer prev = (Integer) cols.get(r - 1);
               rowCol.x = r - 1;
               offset.x = col - prev.intValue();
               // Scale the pixel offset into the 0 to 1023 range POI uses for anchor dx. For
               // example, boundaries at 100 and 150 and col 125 give column r - 1 and offset 25 *
               // 1023 / 50 = 511.
               offset.x = offset.x * 1023 /
                  (value.intValue() - prev.intValue());
            }

            break;
         }
      }

      for(r = 0; r < rows.size(); r++) {
         Integer value = (Integer)rows.get(r);

         if(value.intValue() == row) {
            rowCol.y = r;
            break;
         }
         else if(value.intValue() > row) {
            if(r != 0) {
               Integer prev = (Integer) rows.get(r - 1);
               rowCol.y = r - 1;
               offset.y = row - prev.intValue();
               // Scale the pixel offset into the 0 to 255 range POI uses for anchor dy. For
               // example, boundaries at 40 and 60 and row 50 give 10 * 255 / 20 = 127.
               offset.y = offset.y * 255 /
                  (value.intValue() - prev.intValue());
            }

            break;
         }
      }

      return rowCol;
   }

   /**
    * Write a image to the sheet.
    * @param image the spcified image.
    * @param anchor the position of the image.
    */
   private void writePicture(BufferedImage image, HSSFClientAnchor anchor)
      throws Exception {
      patriarch.createPicture(anchor, addImage(image));
   }

   /**
    * Add a image to the workbook.
    * @param image the specified image.
    * @return the index of the picture.
    * @exception Exception.
    */
   private int addImage(BufferedImage image) throws Exception {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      ImageIO.write(image, "png", os);
      byte[] data = os.toByteArray();
      // 6 is the png picture type
      return book.addPicture(data, 6);
   }

   /**
    * Write warning text.
    */
   @Override
   protected void writeWarningText(Assembly[] check, String text, VSFormat format) {
      Point loc = new Point(0, 0);

      for(int i = 0; i < check.length; i++) {
         VSAssembly assembly = (VSAssembly) check[i];
         // Sets vs so getRowCol maps through this assembly's own viewsheet.
         prepareAssembly(assembly);
         Dimension dim = assembly.getSize();
         Point pt = getRowCol(new Point(assembly.getPosition().x + dim.width,
            assembly.getPosition().y + dim.height));

         // Track the furthest bottom-right cell over all checked assemblies.
         loc.x = Math.max(pt.x, loc.x);
         loc.y = Math.max(pt.y, loc.y);
      }

      Dimension dim = new Dimension(5, 1);
      // Shift left so the 5 column region ends at that column, clamped at column 0. For example,
      // loc.x of 10 gives 5 and loc.x of 3 gives 0.
      loc.x -= Math.min(dim.width, loc.x);
      writeText(text, loc, dim, format);
   }

   /**
    * Get the valid sheet name.
    */
   private String getSheetName(String name) {
      //sheet name must <= 31 Char, and starts at the tail of name.
      if(name != null && name.length() > 31) {
         // Keeps the last 31 characters, so a 40 character name keeps characters 9 to 39. A null
         // name passes through unchanged.
         name = name.substring(name.length() - 31, name.length());
      }

      return name;
   }

   private Catalog catalog = Catalog.getCatalog();
   protected ExcelContext ec;
   protected AdvHSSFWorkbook book;
   private ExcelColorHelper colorHelper;

   protected HSSFSheet sheet;
   private HSSFPatriarch patriarch;
   protected Vector chartList;
   protected String sheetName;
   private ArrayList rows;
   private ArrayList cols;
   private Viewsheet vs;
}
