package fendato.report.io.viewsheet;

import fendato.graph.VGraph;
import fendato.graph.data.DataSet;
import fendato.report.ReportLog;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VGraphPair;
import fendato.report.design.viewsheet.VSImageable;
import fendato.report.design.viewsheet.cylinder.VSCylinder;
import fendato.report.design.viewsheet.gauge.VSGauge;
import fendato.report.design.viewsheet.slidingscale.VSSlidingScale;
import fendato.report.design.viewsheet.thermometer.VSThermometer;
import fendato.report.io.viewsheet.excel.ExcelExporter;
import fendato.report.io.viewsheet.excel.ExcelVSExporter;
import fendato.report.io.viewsheet.ppt.PPTExporter;
import fendato.report.io.viewsheet.ppt.PPTVSExporter;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.util.XSessionService;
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
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SliderVSAssembly;
import fendato.uql.viewsheet.SlidingScaleVSAssembly;
import fendato.uql.viewsheet.SpinnerVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.ThermometerVSAssembly;
import fendato.uql.viewsheet.TimeSliderVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.CalendarVSAssemblyInfo;
import fendato.uql.viewsheet.internal.CylinderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.DrillBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.FloatableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.GaugeVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ListInputVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SlidingScaleVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ThermometerVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.ExecutionRecord;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Vector;

/**
 * Base of the viewsheet exporters. An export walks the assemblies of a
 * viewsheet and hands each visible one, with its data, its graph or its
 * picture, to the write method of its kind; the subclass puts it into its
 * file format.
 */
public abstract class AbstractVSExporter implements VSExporter {
   /**
    * Get the exporter of a file format.
    * @param format 0 for Excel, any other for PowerPoint.
    * @param theme the color scheme of the pictures.
    */
   public static VSExporter getVSExporter(int format, String theme) {
      AbstractVSExporter exporter;

      if(format == 0) {
         ExcelExporter excel = new ExcelExporter();
         excel.setUp();
         exporter = new ExcelVSExporter(excel);
      }
      else {
         PPTExporter ppt = new PPTExporter();
         ppt.setUp();
         exporter = new PPTVSExporter(ppt);
      }

      exporter.theme = theme;
      return exporter;
   }

   /**
    * Set whether the file keeps the layout of the viewsheet. The writers
    * here always place the assemblies on the viewsheet's grid.
    */
   public void setMatchLayout(boolean matchLayout) {
      this.matchLayout = matchLayout;
   }

   /**
    * Set the entry of the exported viewsheet, named in the execution log.
    */
   public void setAssetEntry(AssetEntry entry) {
      this.entry = entry;
   }

   /**
    * Set whether each export is recorded in the execution log.
    */
   public void setLogExecution(boolean log) {
      this.logExecution = log;
   }

   /**
    * Export the viewsheet of a sandbox.
    */
   public void export(ViewsheetSandbox box, String name) throws Exception {
      export(box, name, 0);
   }

   /**
    * Export the viewsheet of a sandbox as one of a list of views. When the
    * execution is logged (and the entry is known), a start and a finish
    * record go to the audit log.
    */
   public void export(ViewsheetSandbox box, String name, int index)
      throws Exception
   {
      ExecutionRecord record = null;

      if(logExecution && entry != null) {
         record = new ExecutionRecord(
            XSessionService.createSessionID("ev_", entry.getName()),
            XSessionService.createSessionID("usr_", null),
            entry.getDescription(), "export", "start", new Date(),
            "success", null);
         record.executeInsert(AuditDAOManager.getAuditDAO());
         record.setExecType("finish");
      }

      try {
         Viewsheet vs = box.getViewsheet();
         prepareSheet(vs, name, box);
         exportAssemblies(vs, box);
         writeWarning(vs);

         if(record != null) {
            record.setExecTimestamp(new Date());
         }
      }
      catch(Exception ex) {
         if(record != null) {
            record.setExecTimestamp(new Date());
            record.setExecStatus("failure");
            record.setExecError(ex.getMessage());
         }

         throw ex;
      }
      finally {
         if(record != null) {
            record.executeInsert(AuditDAOManager.getAuditDAO());
         }
      }
   }

   /**
    * Prepare a new sheet (or slide) for a viewsheet.
    * @param vs the viewsheet.
    * @param name the name of the exported view.
    * @param box the sandbox of the viewsheet.
    */
   protected void prepareSheet(Viewsheet vs, String name, ViewsheetSandbox box)
      throws Exception
   {
      this.viewsheet = vs;
      this.box = box;
      this.tables = new Vector();
   }

   /**
    * Prepare for the export of an assembly.
    */
   protected void prepareAssembly(VSAssembly assembly) {
   }

   /**
    * Export the visible assemblies of a viewsheet, those of its embedded
    * viewsheets too.
    */
   private void exportAssemblies(Viewsheet vs, ViewsheetSandbox box) {
      Assembly[] assemblies = vs.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(!assemblies[i].isVisible()) {
            continue;
         }

         if(assemblies[i] instanceof Viewsheet) {
            exportAssemblies((Viewsheet) assemblies[i], box);
            continue;
         }

         if(!(assemblies[i] instanceof VSAssembly)) {
            continue;
         }

         VSAssembly assembly = (VSAssembly) assemblies[i];

         try {
            prepareAssembly(assembly);
            writeAssembly(assembly, box);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Write an assembly by its kind.
    */
   private void writeAssembly(VSAssembly assembly, ViewsheetSandbox box)
      throws Exception
   {
      String name = assembly.getAbsoluteName();

      if(assembly instanceof TableVSAssembly) {
         VSTableLens lens = getTableLens(box, name);
         tables.add(assembly);
         writeTable((TableVSAssembly) assembly, lens);
      }
      else if(assembly instanceof CrosstabVSAssembly) {
         VSTableLens lens = getTableLens(box, name);
         tables.add(assembly);
         writeCrosstab((CrosstabVSAssembly) assembly, lens);
      }
      else if(assembly instanceof ChartVSAssembly) {
         VGraphPair pair = box.getVGraphPair(name);

         if(pair == null || pair.isEmpty() || pair.isCancelled()) {
            return;
         }

         VGraph graph = pair.getRealSizeVGraph();
         DataSet dset = graph.getCoordinate().getDataSet();
         Dimension size = calculateSizeInPixel(assembly.getVSAssemblyInfo());
         BufferedImage img = createImage(size);
         Graphics2D g = img.createGraphics();
         graph.paint(g);
         g.dispose();
         writeChart((ChartVSAssembly) assembly, graph, dset, img);
      }
      else if(assembly instanceof MapVSAssembly) {
         Dimension size = calculateSizeInPixel(assembly.getVSAssemblyInfo());
         Image img = box.getImage(name, size.width, size.height, 0);
         writeMap((MapVSAssembly) assembly, (BufferedImage) img);
      }
      else if(assembly instanceof ImageVSAssembly) {
         writeImageAssembly((ImageVSAssembly) assembly);
      }
      else if(assembly instanceof GaugeVSAssembly) {
         writeGauge((GaugeVSAssembly) assembly);
      }
      else if(assembly instanceof ThermometerVSAssembly) {
         writeThermometer((ThermometerVSAssembly) assembly);
      }
      else if(assembly instanceof CylinderVSAssembly) {
         writeCylinder((CylinderVSAssembly) assembly);
      }
      else if(assembly instanceof SlidingScaleVSAssembly) {
         writeSlidingScale((SlidingScaleVSAssembly) assembly);
      }
      else if(assembly instanceof SelectionListVSAssembly) {
         writeSelectionList((SelectionListVSAssembly) assembly);
      }
      else if(assembly instanceof SelectionTreeVSAssembly) {
         writeSelectionTree((SelectionTreeVSAssembly) assembly);
      }
      else if(assembly instanceof TimeSliderVSAssembly) {
         writeTimeSlider((TimeSliderVSAssembly) assembly);
      }
      else if(assembly instanceof CalendarVSAssembly) {
         writeCalendar((CalendarVSAssembly) assembly);
      }
      else if(assembly instanceof RadioButtonVSAssembly) {
         writeRadioButton((RadioButtonVSAssembly) assembly);
      }
      else if(assembly instanceof CheckBoxVSAssembly) {
         writeCheckBox((CheckBoxVSAssembly) assembly);
      }
      else if(assembly instanceof ComboBoxVSAssembly) {
         writeComboBox((ComboBoxVSAssembly) assembly);
      }
      else if(assembly instanceof SliderVSAssembly) {
         writeSlider((SliderVSAssembly) assembly);
      }
      else if(assembly instanceof SpinnerVSAssembly) {
         writeSpinner((SpinnerVSAssembly) assembly);
      }
      else if(assembly instanceof TabVSAssembly) {
         writeVSTab((TabVSAssembly) assembly);
      }
      else if(assembly instanceof DrillBoxVSAssembly) {
         writeDrillBox((DrillBoxVSAssembly) assembly);
      }
      else if(assembly instanceof TextVSAssembly) {
         writeText(assembly, ((TextVSAssembly) assembly).getTextValue());
      }
   }

   /**
    * Get the data of a table with all its rows loaded.
    */
   private static VSTableLens getTableLens(ViewsheetSandbox box, String name)
      throws Exception
   {
      VSTableLens lens = box.getVSTableLens(name, false);

      if(lens != null) {
         lens.moreRows(Integer.MAX_VALUE);
      }

      return lens;
   }

   /**
    * Write a warning below the exported tables whose rows could not all be
    * loaded (a negative row count after loading them all).
    */
   private void writeWarning(Viewsheet vs) throws Exception {
      Vector cut = new Vector();

      for(int i = 0; i < tables.size(); i++) {
         VSAssembly table = (VSAssembly) tables.get(i);
         VSTableLens lens = box.getVSTableLens(table.getAbsoluteName(), false);

         if(lens != null && lens.getRowCount() < 0) {
            cut.add(table);
         }
      }

      if(cut.size() > 0) {
         VSFormat format = new VSFormat();
         format.setForeground(Color.red);
         writeWarningText((Assembly[]) cut.toArray(new Assembly[cut.size()]),
            Catalog.getCatalog().getString(
               "The exported tables show only part of their rows."),
            format);
      }
   }

   /**
    * Get the picture of an assembly in its pixel size. A gauge,
    * thermometer, cylinder or sliding scale is drawn by its face; any
    * other assembly as its box with its labels.
    */
   protected BufferedImage getImage(VSAssembly assembly) throws Exception {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();
      Dimension size = calculateSizeInPixel(info);
      VSImageable face = null;

      if(assembly instanceof GaugeVSAssembly) {
         face = VSGauge.getGauge(((GaugeVSAssemblyInfo) info).getFace());
      }
      else if(assembly instanceof ThermometerVSAssembly) {
         face = VSThermometer.getThermometer(
            ((ThermometerVSAssemblyInfo) info).getFace());
      }
      else if(assembly instanceof CylinderVSAssembly) {
         face = VSCylinder.getCylinder(
            ((CylinderVSAssemblyInfo) info).getFace());
      }
      else if(assembly instanceof SlidingScaleVSAssembly) {
         face = VSSlidingScale.getSlidingScale(
            ((SlidingScaleVSAssemblyInfo) info).getFace());
      }

      if(face != null) {
         face.setPixelSize(size);
         face.setAssemblyInfo(info);
         return face.getContentImage();
      }

      return paintBox(info, size, getLabels(info));
   }

   /**
    * Get the picture of an assembly drawn elsewhere (a chart or a map) on
    * the background of the assembly.
    * @param assembly the assembly.
    * @param img the picture, may be null.
    */
   protected BufferedImage getImage(VSAssembly assembly, BufferedImage img) {
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();
      BufferedImage box = paintBox(info, calculateSizeInPixel(info), null);

      if(img != null) {
         Graphics2D g = box.createGraphics();
         g.drawImage(img, 0, 0, null);
         g.dispose();
      }

      return box;
   }

   /**
    * Get the labels drawn in the box of an assembly.
    */
   private String[] getLabels(VSAssemblyInfo info) {
      if(info instanceof ListInputVSAssemblyInfo) {
         return ((ListInputVSAssemblyInfo) info).getLabels();
      }
      else if(info instanceof CalendarVSAssemblyInfo) {
         return new String[] {((CalendarVSAssemblyInfo) info).getDisplayValue()};
      }
      else if(info instanceof TabVSAssemblyInfo) {
         return ((TabVSAssemblyInfo) info).getAssemblies();
      }
      else if(info instanceof DrillBoxVSAssemblyInfo) {
         return new String[] {((DrillBoxVSAssemblyInfo) info).getTitle()};
      }

      return null;
   }

   /**
    * Paint the box of an assembly: its background, its border and its
    * labels one a line.
    */
   private BufferedImage paintBox(VSAssemblyInfo info, Dimension size,
                                  String[] labels)
   {
      BufferedImage img = createImage(size);
      Graphics2D g = img.createGraphics();
      VSFormat fmt = info.getFormat() == null ? new VSFormat() : info.getFormat();
      Color bg = fmt.getBackground() == null ? Color.white : fmt.getBackground();
      Font font = fmt.getFont() == null ?
         VSFontHelper.getDefaultFont() : fmt.getFont();

      g.setColor(bg);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());

      if(fmt.getBorders() != null) {
         g.setColor(fmt.getBorderColors() == null ? Color.black :
            fmt.getBorderColors().topColor);
         g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
      }

      g.setFont(font);
      g.setColor(fmt.getForeground() == null ?
         Color.black : fmt.getForeground());
      FontMetrics fm = g.getFontMetrics();

      for(int i = 0; labels != null && i < labels.length; i++) {
         if(labels[i] != null) {
            g.drawString(labels[i], 2, fm.getAscent() + 2 + i * fm.getHeight());
         }
      }

      g.dispose();
      return img;
   }

   /**
    * Create an image of a size, at least one pixel wide and high.
    */
   private static BufferedImage createImage(Dimension size) {
      return new BufferedImage(Math.max(1, size.width),
         Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
   }

   /**
    * Get the size in pixels of an assembly, with the part that negative
    * margins move outside of its cells.
    */
   protected Dimension calculateSizeInPixel(VSAssemblyInfo info) {
      Viewsheet vs = info.getViewsheet() == null ? viewsheet : info.getViewsheet();
      Dimension size = vs.getPixelSize(info.getPosition(), info.getSize());

      if(info instanceof FloatableVSAssemblyInfo) {
         Insets margin = ((FloatableVSAssemblyInfo) info).getMargin();

         if(margin != null) {
            size.width -= Math.min(0, margin.left) + Math.min(0, margin.right);
            size.height -= Math.min(0, margin.top) + Math.min(0, margin.bottom);
         }
      }

      return size;
   }

   /**
    * Get the format of the text of an assembly, with the default font where
    * it has none.
    */
   protected VSFormat getTextFormat(VSAssemblyInfo info) {
      VSFormat format = info.getFormat() == null ?
         new VSFormat() : (VSFormat) info.getFormat().clone();

      if(format.getFont() == null) {
         format.setFont(VSFontHelper.getDefaultFont());
      }

      return format;
   }

   /**
    * Write an image assembly.
    */
   protected abstract void writeImageAssembly(ImageVSAssembly assembly);

   /**
    * Write a gauge.
    */
   protected abstract void writeGauge(GaugeVSAssembly assembly);

   /**
    * Write a thermometer.
    */
   protected abstract void writeThermometer(ThermometerVSAssembly assembly);

   /**
    * Write a cylinder.
    */
   protected abstract void writeCylinder(CylinderVSAssembly assembly);

   /**
    * Write a sliding scale.
    */
   protected abstract void writeSlidingScale(SlidingScaleVSAssembly assembly);

   /**
    * Write a radio button group.
    */
   protected abstract void writeRadioButton(RadioButtonVSAssembly assembly);

   /**
    * Write a check box group.
    */
   protected abstract void writeCheckBox(CheckBoxVSAssembly assembly);

   /**
    * Write a slider.
    */
   protected abstract void writeSlider(SliderVSAssembly assembly);

   /**
    * Write a spinner.
    */
   protected abstract void writeSpinner(SpinnerVSAssembly assembly);

   /**
    * Write a combo box.
    */
   protected abstract void writeComboBox(ComboBoxVSAssembly assembly);

   /**
    * Write a selection list.
    */
   protected abstract void writeSelectionList(SelectionListVSAssembly assembly);

   /**
    * Write a selection tree.
    */
   protected abstract void writeSelectionTree(SelectionTreeVSAssembly assembly);

   /**
    * Write a text at the place of an assembly.
    */
   protected abstract void writeText(VSAssembly assembly, String text);

   /**
    * Write a time slider.
    */
   protected abstract void writeTimeSlider(TimeSliderVSAssembly assembly);

   /**
    * Write a calendar.
    */
   protected abstract void writeCalendar(CalendarVSAssembly assembly);

   /**
    * Write a table with its data.
    */
   protected abstract void writeTable(TableVSAssembly assembly, VSTableLens lens);

   /**
    * Write a crosstab with its data.
    */
   protected abstract void writeCrosstab(CrosstabVSAssembly assembly,
                                         VSTableLens lens);

   /**
    * Write a chart: its graph, the data of the graph and its picture.
    */
   protected abstract void writeChart(ChartVSAssembly assembly, VGraph graph,
                                      DataSet dset, BufferedImage img);

   /**
    * Write a map with its picture.
    */
   protected abstract void writeMap(MapVSAssembly assembly, BufferedImage img);

   /**
    * Write a tab.
    */
   protected abstract void writeVSTab(TabVSAssembly assembly);

   /**
    * Write a drill box.
    */
   protected abstract void writeDrillBox(DrillBoxVSAssembly assembly);

   /**
    * Write a warning text below some assemblies.
    * @param check the assemblies the warning is about.
    * @param text the warning.
    * @param format the format of the text.
    */
   protected abstract void writeWarningText(Assembly[] check, String text,
                                            VSFormat format);

   /**
    * The exported viewsheet, set by prepareSheet.
    */
   protected Viewsheet viewsheet;
   /**
    * The sandbox of the exported viewsheet, set by prepareSheet.
    */
   protected ViewsheetSandbox box;
   /**
    * The color scheme of the pictures.
    */
   protected String theme;
   private boolean matchLayout = true;
   private boolean logExecution = false;
   private AssetEntry entry;
   private Vector tables = new Vector();
}
