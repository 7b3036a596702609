/*
 * Exports a viewsheet to a PowerPoint slide show, one slide for each call to prepareSheet. Text,
 * selection lists and table or crosstab cells become text boxes through PPTValueHelper. Charts,
 * maps, images and the other assemblies are rendered to images and added as PNG pictures. The
 * fields show, slide and coordinationHelper are shared by every write method, and
 * coordinationHelper turns grid positions into slide rectangles. Each view must be prepared before
 * its assemblies are written, because slide holds the target slide, and write is called last.
 */
package fendato.report.io.viewsheet.ppt;

import fendato.graph.VGraph;
import fendato.graph.data.DataSet;
import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.design.viewsheet.VSImage;
import fendato.report.io.viewsheet.AbstractVSExporter;
import fendato.report.io.viewsheet.VSCrosstabHelper;
import fendato.report.io.viewsheet.VSTableDataHelper;
import fendato.report.io.viewsheet.VSTableHelper;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CheckBoxVSAssembly;
import fendato.uql.viewsheet.ComboBoxVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.CylinderVSAssembly;
import fendato.uql.viewsheet.DrillBoxVSAssembly;
import fendato.uql.viewsheet.GaugeVSAssembly;
import fendato.uql.viewsheet.ImageVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.RadioButtonVSAssembly;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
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
import fendato.uql.viewsheet.internal.ImageVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Export the viewsheet to ppt format: each exported view is a slide, as
 * large as the largest view. Texts, tables and selections are text boxes,
 * the other assemblies pictures.
 */
public class PPTVSExporter extends AbstractVSExporter {
   /**
    * Constructor.
    * @param context the ppt context providing the slide show.
    */
   public PPTVSExporter(PPTContext context) {
      // The slide show comes from the context once; every slide and picture of the export is added
      // to it.
      this.show = context.getSlideShow();
   }

   /**
    * Start a slide for a view.
    */
   @Override
   protected void prepareSheet(Viewsheet vs, String name, ViewsheetSandbox box)
      throws Exception
   {
      super.prepareSheet(vs, name, box);
      // Each view gets a fresh slide, and all writes go onto it until the next prepareSheet.
      slide = show.createSlide();
      // The helper is pointed at this view so that getPPTSize and the later getBounds calls use
      // its grid.
      coordinationHelper.setViewsheet(vs);
      Dimension size = coordinationHelper.getPPTSize(vs.getViewSize());
      Dimension page = show.getPageSize();
      // The slide show has one page size, so it only grows: a page of 720x540 and a view of
      // 800x400 give 800x540, the largest width and height prepared so far.
      show.setPageSize(new Dimension(Math.max(size.width, page.width),
                                     Math.max(size.height, page.height)));
   }

   /**
    * Assemblies of embedded viewsheets are placed on their own grid.
    */
   @Override
   protected void prepareAssembly(VSAssembly assembly) {
      // The helper stays on this assembly's viewsheet until the next setViewsheet call, so the
      // bounds of the writes that follow are computed on that grid.
      coordinationHelper.setViewsheet(assembly.getViewsheet());
   }

   /**
    * Write the slide show to the stream and close the stream.
    */
   public void write(OutputStream out) throws IOException {
      // The caller's stream is closed here, so nothing more can be written to it afterwards.
      show.write(out);
      out.close();
   }

   @Override
   protected void writeImageAssembly(ImageVSAssembly assembly) {
      ImageVSAssemblyInfo info = (ImageVSAssemblyInfo) assembly.getVSAssemblyInfo();

      // Images used as the background, and images without image data, produce no picture.
      if(info == null || assembly.isAsBackground() || info.getImage() == null) {
         return;
      }

      try {
         // The raw image is scaled to the content size of the box and rendered with the theme and
         // format before it is written as a picture.
         VSImage image = new VSImage(info.getViewsheet());
         image.setTheme(theme);
         image.setAssemblyInfo(info);
         image.setRawImage(VSUtil.getVSImage(info.getImage(),
            assembly.getViewsheet(), image.getContentWidth(),
            image.getContentHeight(), info.getFormat()));
         writePicture((BufferedImage) image.getImage(), info);
      }
      catch(Exception ex) {
         // A failure is logged, so the export goes on with the other assemblies.
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void writeGauge(GaugeVSAssembly assembly) {
      // Gauges and the other input or container assemblies below are all written as pictures from
      // their rendered image.
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeThermometer(ThermometerVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeCylinder(CylinderVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeSlidingScale(SlidingScaleVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeRadioButton(RadioButtonVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeCheckBox(CheckBoxVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeSlider(SliderVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeSpinner(SpinnerVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeComboBox(ComboBoxVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeTimeSlider(TimeSliderVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeCalendar(CalendarVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeVSTab(TabVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   @Override
   protected void writeDrillBox(DrillBoxVSAssembly assembly) {
      writeAssemblyPicture(assembly);
   }

   /**
    * Write a selection list: its title row and a row for each value that
    * is selected or included and not excluded, as many as the rows hold.
    */
   @Override
   protected void writeSelectionList(SelectionListVSAssembly assembly) {
      SelectionListVSAssemblyInfo info =
         (SelectionListVSAssemblyInfo) assembly.getVSAssemblyInfo();

      if(info == null) {
         return;
      }

      Point pos = info.getPosition();
      Dimension size = info.getSize();
      // With show type 0 the title takes one row and the values go below it; with any other type
      // the title box covers the whole size and the loop does not run.
      boolean listed = info.getShowType() == 0;
      PPTValueHelper title = new PPTValueHelper(slide);
      title.setBounds(coordinationHelper.getBounds(pos,
         listed ? new Dimension(size.width, 1) : size));
      title.setFormat(info.getFormatInfo().getFormat(new TableDataPath(-1, TableDataPath.OBJECT)));
      title.setValue(info.getTitle());
      title.writeTextBox();

      SelectionList list = info.getSelectionList();
      // Row 0 holds the title, so values start at row 1. The loop stops when row reaches
      // size.height, so a list 5 rows high shows at most 4 values.
      int row = 1;

      for(int i = 0; listed && list != null &&
             i < list.getSelectionValueCount() && row < size.height; i++)
      {
         SelectionValue value = list.getSelectionValue(i);

         // A value is written only if it is not excluded and is either selected or included;
         // skipped values do not use up a row.
         if(value.isExcluded() || !(value.isSelected() || value.isIncluded())) {
            continue;
         }

         PPTValueHelper cell = new PPTValueHelper(slide);
         cell.setBounds(coordinationHelper.getBounds(
            new Point(pos.x, pos.y + row), new Dimension(size.width, 1)));
         // A value's own format wins over the format of the assembly.
         cell.setFormat(value.getFormat() == null ?
            info.getFormat() : value.getFormat());
         cell.setValue(value.getLabel());
         // The cell on the last grid row gets a bottom border. With a height of 5, the value on
         // row 4 is the tail.
         cell.setCellType(row == size.height - 1 ?
            PPTVSUtil.CELL_TAIL : PPTVSUtil.CELL_CONTENT);
         cell.writeTextBox();
         row++;
      }
   }

   @Override
   protected void writeSelectionTree(SelectionTreeVSAssembly assembly) {
      // The tree is written on the same slide with the same coordinate helper, so it shares this
      // view's grid.
      PPTSelectionTreeHelper helper =
         new PPTSelectionTreeHelper(coordinationHelper, slide);
      helper.setExporter(this);
      helper.write(assembly);
   }

   @Override
   protected void writeText(VSAssembly assembly, String text) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();

      // No text box is made without info or text.
      if(info == null || text == null) {
         return;
      }

      PPTValueHelper helper = new PPTValueHelper(slide);
      helper.setBounds(coordinationHelper.getBounds(info));
      helper.setFormat(getTextFormat(info));
      helper.setValue(text);
      helper.writeTextBox();
   }

   @Override
   protected void writeTable(TableVSAssembly assembly, VSTableLens lens) {
      // The anonymous helper sends each cell to writeCell and the box of the table to writeBox, so
      // tables and crosstabs share one path onto the slide.
      writeTableData(new VSTableHelper() {
         @Override
         protected void writeTableCell(int ox, int oy, Dimension span, int r,
                                       int c, VSFormat vfmt, String value) {
            writeCell(ox, oy, span, r, c, vfmt, value);
         }

         @Override
         protected void drawObjectFormat(TableDataVSAssemblyInfo info) {
            writeBox(info);
         }
      }, assembly, lens);
   }

   @Override
   protected void writeCrosstab(CrosstabVSAssembly assembly, VSTableLens lens) {
      writeTableData(new VSCrosstabHelper() {
         @Override
         protected void writeTableCell(int ox, int oy, Dimension span, int r,
                                       int c, VSFormat vfmt, String value) {
            writeCell(ox, oy, span, r, c, vfmt, value);
         }

         @Override
         protected void drawObjectFormat(TableDataVSAssemblyInfo info) {
            writeBox(info);
         }
      }, assembly, lens);
   }

   /**
    * Write a table or crosstab through a helper.
    */
   private void writeTableData(VSTableDataHelper helper,
                               fendato.uql.viewsheet.TableDataVSAssembly assembly,
                               VSTableLens lens)
   {
      try {
         helper.setExporter(this);
         // Any exception from the helper is logged, so a failing table does not stop the rest of
         // the export.
         helper.write(assembly, lens);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write a cell of a table at row r and grid column c of the table whose
    * data starts at (ox, oy).
    */
   private void writeCell(int ox, int oy, Dimension span, int r, int c,
                          VSFormat vfmt, String value) {
      PPTValueHelper helper = new PPTValueHelper(slide);
      // The grid cell is the data origin plus the row and column, and the span stays in grid units
      // for getBounds. For example, ox 2, oy 3, r 1 and c 4 give the point (6, 4).
      helper.setBounds(coordinationHelper.getBounds(
         new Point(ox + c, oy + r), span));
      helper.setFormat(vfmt);
      helper.setValue(value);
      helper.writeTextBox();
   }

   /**
    * Paint the borders of the box of an assembly.
    */
   private void writeBox(VSAssemblyInfo info) {
      if(info != null) {
         // CELL_HEADER paints all four borders around the box of the assembly.
         PPTVSUtil.paintBorders(coordinationHelper.getBounds(info),
            info.getFormat(), slide, PPTVSUtil.CELL_HEADER);
      }
   }

   @Override
   protected void writeChart(ChartVSAssembly assembly, VGraph graph,
                             DataSet dset, BufferedImage img) {
      // The chart image passes through getImage with the assembly before it is placed in the
      // assembly's box.
      writePicture(getImage(assembly, img), assembly.getVSAssemblyInfo());
   }

   @Override
   protected void writeMap(MapVSAssembly assembly, BufferedImage img) {
      writePicture(getImage(assembly, img), assembly.getVSAssemblyInfo());
   }

   /**
    * Write the warning text in a row below the lowest of the assemblies.
    */
   @Override
   protected void writeWarningText(Assembly[] check, String text,
                                   VSFormat format) {
      int bottom = 0;

      // bottom is the largest y plus height among the assemblies. Boxes at y 2 with height 3 and
      // at y 6 with height 2 give 8, and an empty array gives row 0.
      for(int i = 0; i < check.length; i++) {
         bottom = Math.max(bottom, check[i].getPosition().y + check[i].getSize().height);
      }

      PPTValueHelper helper = new PPTValueHelper(slide);
      // The warning goes in column 0 of that row, five cells wide and one row high.
      helper.setBounds(coordinationHelper.getBounds(new Point(0, bottom),
                                                    new Dimension(5, 1)));
      helper.setFormat(format);
      helper.setValue(text);
      helper.writeTextBox();
   }

   /**
    * Write the picture of an assembly.
    */
   private void writeAssemblyPicture(VSAssembly assembly) {
      try {
         // Assemblies without info produce no picture.
         if(assembly.getVSAssemblyInfo() != null) {
            writePicture(getImage(assembly), assembly.getVSAssemblyInfo());
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write a picture in the box of an assembly.
    */
   private void writePicture(BufferedImage img, VSAssemblyInfo info) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // The image is encoded as PNG in memory and added to the show's pictures. The returned
         // index builds the shape, which is anchored at the box of the assembly.
         ImageIO.write(img, "png", out);
         Picture pict = new Picture(show.addPicture(out.toByteArray(), Picture.PNG));
         Rectangle bounds = coordinationHelper.getBounds(info);
         pict.setAnchor(bounds);
         slide.addShape(pict);
      }
      catch(Exception ex) {
         // On failure the slide is left without this picture and the export goes on.
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   private SlideShow show;
   /**
    * The slide of the view being written, null until the first prepareSheet.
    */
   private Slide slide;
   /**
    * This helper is shared by all writes; prepareSheet and prepareAssembly set the viewsheet whose
    * grid it maps to points.
    */
   private PPTCoordinationHelper coordinationHelper = new PPTCoordinationHelper();
}
