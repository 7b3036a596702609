/*
 * Turns a chart element in a report's XML into a ChartElementDef. read obtains or creates the
 * definition and makes sure it holds a ChartDescriptor. It applies the shared element, painter and
 * property attributes, then the axis text IDs. It then hands the children to readChartData, which
 * routes each by tag name to readChartDescriptor, setBackground, setChartLens, the binding and
 * data-view parsers or the table reader. The ChartDescriptor, with its coord and plot descriptors,
 * is the state every step fills in. The dir field is set at the start of read and used later by
 * setBackground, so read must run first.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StyleFont;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.ImageHelper;
import fendato.report.lens.DefaultChartLens;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads chart elements; the directory of the report being read is kept in dir between steps of one
 * read call.
 */
public class ChartElementHelper extends ElementHelper {
   /**
    * Read element from XML.
    */
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      // Stored before any child is read, because setBackground builds its ImageLocation from this
      // directory.
      dir = report.getDirectory();
      ChartElementDef ceb = (ChartElementDef) createElement(report);

      // createElement may hand back null, in which case a plain definition bound to this report is
      // used instead.
      if(ceb == null) {
         ceb = new ChartElementDef(report);
      }

      // The descriptor is created here because setChartLens reads it and its coord and plot
      // descriptors without a null check.
      if(ceb.getChartDescriptor() == null) {
         ceb.setChartDescriptor(new ChartDescriptor());
      }

      setElementAttributes(ceb, elem, report);
      setPainterAttributes(ceb, elem);
      readProperties(ceb, elem);

      String att = null;

      // Boolean.valueOf yields true only for "true" in any letter case; any other present value
      // turns ad hoc mode off.
      if((att = Tool.getAttribute(elem, "AdhocEnabled")) != null) {
         ceb.setAdhocEnabled(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XTextID")) != null) {
         // The X, Y and Y2 text IDs go into slots 0, 1 and 2 respectively.
         ceb.setTextID(0, att);
      }

      if((att = Tool.getAttribute(elem, "YTextID")) != null) {
         ceb.setTextID(1, att);
      }

      if((att = Tool.getAttribute(elem, "Y2TextID")) != null) {
         ceb.setTextID(2, att);
      }

      // Child elements are handled only after all attributes of the chart element itself have been
      // applied.
      readChartData(ceb, elem);

      return ceb;
   }

   /**
    * Walks the direct children once, in document order, dispatching each on its tag name; unknown
    * tags fall through every branch and are ignored.
    */
   private void readChartData(ChartElementDef ceb, Element elem)
      throws Exception
   {
      // Guards the binding branch so that only the first filters or bindingAttr child is parsed;
      // later ones match no other branch and are dropped.
      boolean filters = false;
      NodeList children = elem.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
         // Text, comment and other non-element nodes between children are skipped.
         if(!(children.item(i) instanceof Element)) {
            continue;
         }

         Element elem0 = (Element) children.item(i);

         if(elem0.getTagName().equals("ChartDescriptor")) {
            readChartDescriptor(ceb, elem0);
         }
         else if(elem0.getTagName().equals("conditionFilter")) {
            // conditionFilter and filter children are skipped in this pass.
            continue;
         }
         else if(elem0.getTagName().equals("dataselection") &&
                 ceb.getProperty("query") == null)
         {
            continue;
         }
         else if(elem0.getTagName().equals("filter")) {
            continue;
         }
         else if(!filters &&
                 (elem0.getTagName().equals("filters") ||
                  elem0.getTagName().equals("bindingAttr")))
         {
            filters = true;
            // The helper is picked from the child element together with the inherited report
            // version and type, and gets the chart definition as its context.
            BindingAttr battr = (BindingAttr)
               getReportHelper(elem0, reportVersion, reportType).read(elem0, ceb);
            ceb.setBindingAttr(battr);
         }
         else if(elem0.getTagName().equals("dataViewAttr")) {
            // The data view attributes parse themselves from the child element.
            DataViewAttr dattr = new DataViewAttr();
            dattr.parseXML(elem0);
            ceb.setDataViewAttr(dattr);
         }
         else if(elem0.getTagName().equals("Background")) {
            setBackground(ceb, elem0);
         }
         else if(elem0.getTagName().equals("Chart")) {
            setChartLens(ceb, elem0);
         }
         else if(elem0.getTagName().equals("Table") ||
                 elem0.getTagName().equals("GroupedTable"))
         {
            // Both plain and grouped table children go through the same table reader.
            ceb.setTable(readTableLens(elem0));
         }
      }
   }

   /**
    * Copies the optional attributes of a ChartDescriptor element onto the descriptor, its coord
    * descriptor and its plot descriptor; an absent attribute leaves the current value untouched,
    * except ShowLinePoints.
    */
   private void readChartDescriptor(ChartElementDef ceb, Element elem)
      throws Exception
   {
      ChartDescriptor desc = ceb.getChartDescriptor();

      if(desc == null) {
         desc = new ChartDescriptor();
         ceb.setChartDescriptor(desc);
      }

      CoordDescriptor cdesc = desc.getCoordDescriptor();
      PlotDescriptor pdesc = desc.getPlotDescriptor();
      String att = null;

      // Each format is a pair: the pattern attribute and a matching ...Type attribute that
      // defaults to Common.DECIMALFORMAT, so a bare DatasetLabelFormat is read as a decimal
      // pattern.
      if((att = Tool.getAttribute(elem, "DatasetLabelFormat")) != null) {
         String format = Tool.getAttribute(elem, "DatasetLabelFormatType");

         if(format == null) {
            format = Common.DECIMALFORMAT;
         }

         desc.setDatasetLabelFormat(Common.getFormat(format, att));
      }

      if((att = Tool.getAttribute(elem, "ValueFormat")) != null) {
         String format = Tool.getAttribute(elem, "ValueFormatType");

         if(format == null) {
            format = Common.DECIMALFORMAT;
         }

         pdesc.setValueFormat(Common.getFormat(format, att));
      }

      if((att = Tool.getAttribute(elem, "YAxisFormat")) != null) {
         String format = Tool.getAttribute(elem, "YAxisFormatType");

         if(format == null) {
            format = Common.DECIMALFORMAT;
         }

         cdesc.setYAxisFormat(Common.getFormat(format, att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryYAxisFormat")) != null) {
         String format = Tool.getAttribute(elem, "SecondaryYAxisFormatType");

         if(format == null) {
            format = Common.DECIMALFORMAT;
         }

         cdesc.setSecondaryYAxisFormat(Common.getFormat(format, att));
      }

      if((att = Tool.getAttribute(elem, "XAxisFormat")) != null) {
         String format = Tool.getAttribute(elem, "XAxisFormatType");

         if(format == null) {
            format = Common.DECIMALFORMAT;
         }

         cdesc.setXAxisFormat(Common.getFormat(format, att));
      }

      // Number parsing here is unguarded: a malformed value throws out of the whole read. Only
      // PreferredSize and CustomCoordObject catch their own failures.
      if((att = Tool.getAttribute(elem, "PointSize")) != null) {
         pdesc.setPointSize(Float.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XLabelRotation")) != null) {
         cdesc.setXLabelRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryYLabelRotation")) != null) {
         cdesc.setSecondaryYLabelRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "YLabelRotation")) != null) {
         cdesc.setYLabelRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisLeftGap")) != null) {
         cdesc.setXAxisLeftGap(Float.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisRightGap")) != null) {
         cdesc.setXAxisRightGap(Float.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "BarBorder")) != null) {
         pdesc.setBarBorder(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "MaxBarWidth")) != null) {
         pdesc.setMaxBarWidth(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "PieBorderLineStyle")) != null) {
         pdesc.setPieBorderLineStyle(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "ShowPieLabels")) != null) {
         // Any present value except exactly "false" turns pie labels on, so "False" still shows
         // them; the Hide... flags below work the other way and need exactly "true".
         pdesc.setShowPieLabels(!att.equals("false"));
      }

      // When the attribute is absent, line points are switched on rather than kept at their
      // current value.
      if((att = Tool.getAttribute(elem, "ShowLinePoints")) != null) {
         pdesc.setShowLinePoints(!att.equals("false"));
      }
      else {
         pdesc.setShowLinePoints(true);
      }

      if((att = Tool.getAttribute(elem, "PieBorderColor")) != null) {
         // The colour is a decimal RGB integer read by new Color(int), which keeps the low 24 bits
         // and makes it opaque; for example "16711680" (0xFF0000) gives pure red.
         pdesc.setPieBorderColor(new Color(Integer.parseInt(att)));
      }

      if((att = Tool.getAttribute(elem, "PlotAreaBorder")) != null) {
         // new Boolean(String) is true only for "true", ignoring case; any other text gives false.
         pdesc.setPlotAreaBorder(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "ShowPercentage")) != null) {
         pdesc.setShowPercentage(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "PointStyle")) != null) {
         // A comma list with one entry per dataset index: "1,3" sets dataset 0 to style 1 and
         // dataset 1 to style 3.
         String[] str = Tool.split(att, ',');

         for(int i = 0; i < str.length; i++) {
            pdesc.setPointStyle(i, Integer.parseInt(str[i]));
         }
      }

      if((att = Tool.getAttribute(elem, "UniquePointStyles")) != null) {
         pdesc.setUniquePointStyles(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "LineWidth")) != null){
         String[] str = Tool.split(att, ',');

         for(int i = 0; i < str.length; i++) {
            // LineWidth follows the same per-dataset list form as PointStyle, with float entries
            // such as "1.5,2".
            pdesc.setLineWidth(i, Float.valueOf(str[i]));
         }
      }

      if((att = Tool.getAttribute(elem, "FirstDatasetOfSecondaryAxis")) != null){
         cdesc.setFirstDatasetOfSecondaryAxis(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "VerticalGridStyle")) != null) {
         pdesc.setVerticalGridStyle(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "VerticalGridColor")) != null) {
         pdesc.setVerticalGridColor(new Color(Integer.parseInt(att)));
      }

      if((att = Tool.getAttribute(elem, "LogarithmicXScale")) != null) {
         cdesc.setLogarithmicXScale(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "LogarithmicYScale")) != null) {
         cdesc.setLogarithmicYScale(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "LogarithmicZScale")) != null) {
         cdesc.setLogarithmicZScale(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryLogarithmicYScale")) != null) {
         cdesc.setSecondaryLogarithmicYScale(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryMaximum")) != null) {
         cdesc.setSecondaryMaximum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryMinimum")) != null) {
         cdesc.setSecondaryMinimum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryIncrement")) != null) {
         cdesc.setSecondaryIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryMinorIncrement")) != null) {
         cdesc.setSecondaryMinorIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XMaximum")) != null) {
         cdesc.setXMaximum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XMinimum")) != null) {
         cdesc.setXMinimum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XIncrement")) != null) {
         cdesc.setXIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XMinorIncrement")) != null) {
         cdesc.setXMinorIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisTicked")) != null) {
         cdesc.setXAxisTick(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "HideXLabels")) != null) {
         // Only the exact lowercase "true" sets these label and series flags; "TRUE" clears them.
         cdesc.setHideXLabels(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "HideOverlappedXLabels")) != null) {
         cdesc.setHideOverlappedXLabels(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "HideYLabels")) != null) {
         cdesc.setHideYLabels(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "HideSecondaryYLabels")) != null) {
         cdesc.setHideSecondaryYLabels(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "ShowFullXLabels")) != null) {
         cdesc.setShowFullXLabels(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "TimeSeries")) != null) {
         desc.setTimeSeries(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "BarAsOneDataset")) != null) {
         pdesc.setBarAsOneDataset(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "YAxisTicked")) != null) {
         cdesc.setYAxisTick(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "Y2AxisTicked")) != null) {
         cdesc.setSecondaryYAxisTick(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisLabelBottom")) != null) {
         cdesc.setXAxisLabelBottom(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisBottom")) != null) {
         cdesc.setXAxisBottom(new Boolean(att));
      }

      // Expected as width x height with a lowercase x: "400x300" becomes a 400 by 300 Dimension.
      // If there is no 'x' the index is -1 and substring throws, as does a non-numeric part. The
      // catch then leaves the preferred size unchanged.
      if((att = Tool.getAttribute(elem, "PreferredSize")) != null) {
         int index = att.indexOf('x');

         try {
            Dimension d = new Dimension(new Integer(att.substring(0, index)).
                                        intValue(), new Integer(att.substring(
                                        index + 1)).intValue());

            cdesc.setPreferredSize(d);
         }
         catch(Exception e) {
         }
      }

      if((att = Tool.getAttribute(elem, "LeaderLineUsed")) != null) {
         pdesc.setLeaderLine(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "applyEffect")) != null) {
         desc.setApplyEffect(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "PieExploded")) != null) {
         pdesc.setPieExploded(new Integer(att));
      }

      if((att = Tool.getAttribute(elem, "SpeedometerFull")) != null) {
         pdesc.setSpeedometerFull(new Boolean(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryYTitle")) != null) {
         desc.setSecondaryYTitle(att);
      }

      if((att = Tool.getAttribute(elem, "Trendlines")) != null) {
         String[] str = Tool.split(att, ',');

         for(int i=0; i<str.length; i++) {
            // Trendline codes are assigned per dataset index in list order, like PointStyle.
            pdesc.setTrendline(i, Integer.parseInt(str[i]));
         }
      }

      if((att = Tool.getAttribute(elem, "LegendBorder")) != null) {
         desc.setLegendBorder(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "BackgroundPlotOnly")) != null) {
         pdesc.setBackgroundPlotOnly(att.equals("true"));
      }

      if((att = Tool.getAttribute(elem, "ValueLabelOffset")) != null) {
         pdesc.setValueLabelOffset(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "XTitleRotation")) != null) {
         desc.setXTitleRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "YTitleRotation")) != null) {
         desc.setYTitleRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "SecondaryYTitleRotation")) != null) {
         desc.setSecondaryYTitleRotation(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisAt")) != null) {
         cdesc.setXAxisAt(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "XAxisLabelAt")) != null) {
         cdesc.setXAxisLabelAt(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "GroupBarGap")) != null) {
         pdesc.setGroupBarGap(Integer.parseInt(att));
      }

      // read background image
      NodeList nlist = Tool.getChildNodesByTagName(elem, "BackgroundImage");

      if(nlist.getLength() > 0) {
         Element elem2 = (Element) nlist.item(0);
         nlist = Tool.getChildNodesByTagName(elem2, "Image");

         if(nlist.getLength() > 0) {
            elem2 = (Element) nlist.item(0);

            ImageHelper ihelper =
               (ImageHelper) getReportHelper(elem2, reportVersion, reportType);
            Image image = (Image) ihelper.read(elem2, null);
            desc.setBackgroundImage(image);
         }
      }

      // read chart targets
      nlist = Tool.getChildNodesByTagName(elem, "ChartTarget");

      for(int i=0; nlist!=null && i<nlist.getLength(); i++) {
         Element elem2 = (Element) nlist.item(i);
         ChartTarget target = new ChartTarget();
         String value = Tool.getAttribute(elem2, "value");
         target.setValue(value == null || value.equals("null") ? null : Float.valueOf(value));
         target.setStyle(Integer.parseInt(Tool.getAttribute(elem2, "style")));
         target.setColor(new Color(Integer.parseInt(Tool.getAttribute(elem2, "color"))));
         String fillColor = Tool.getAttribute(elem2, "fillColor");

         if(fillColor != null) {
            target.setFillColor(new Color(Integer.parseInt(fillColor)));
         }

         NodeList lnodes = elem2.getChildNodes();
         // The label is the trimmed values of the target's child nodes joined with no separator.
         StringBuffer sb = new StringBuffer();

         for(int j=0; lnodes!=null && j<lnodes.getLength(); j++) {
            sb.append(lnodes.item(j).getNodeValue().trim());
         }

         target.setLabel(sb.toString());
         pdesc.addTarget(target);
      }

      // read custom coord position
      Element nodeAttr = Tool.getChildNodeByTagName(
         elem, "CustomCoordObject");

      if(nodeAttr != null) {
         try {
            nodeAttr = Tool.getFirstChildNode(nodeAttr);

            String className = nodeAttr.getAttribute("class");
            Class clazz = Class.forName(className);
            XMLSerializable obj = (XMLSerializable)clazz.newInstance();

            obj.parseXML(nodeAttr);
            cdesc.setCustomCoordObject(obj);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Records where the chart background image lives, relative to the report directory saved by
    * read.
    */
   private void setBackground(ChartElementDef ceb, Element elem) {
      ChartDescriptor desc = ceb.getChartDescriptor();

      if(desc == null) {
         desc = new ChartDescriptor();
         ceb.setChartDescriptor(desc);
      }

      ImageLocation loc = new ImageLocation(dir);
      String slocation;

      // The Path attribute is read first, and the element's text value, when present, replaces it,
      // so text content takes precedence.
      if((slocation = Tool.getAttribute(elem, "Path")) != null) {
         loc.setPath(slocation);
      }

      if((slocation = Tool.getValue(elem)) != null) {
         loc.setPath(slocation);
      }

      if((slocation = Tool.getAttribute(elem, "PathType")) != null) {
         loc.setPathType(Integer.parseInt(slocation));
      }

      if((slocation = Tool.getAttribute(elem, "Embedded")) != null) {
         // Only "true", ignoring case, marks the image as embedded.
         loc.setEmbedded(slocation.equalsIgnoreCase("true"));
      }

      Image image = desc.getBackgroundImage();
      ceb.setBackgroundImageLocation(loc);

      // The image already on the descriptor, for example one read earlier from a BackgroundImage
      // element, is set on it again only when the location is embedded.
      if(loc.isEmbedded() && image != null) {
         desc.setBackgroundImage(image);
      }
   }

   /**
    * Set chart lens to element.
    */
   private void setChartLens(ChartElementDef ceb, Element elem)
      throws Exception
   {
      // Builds a DefaultChartLens from a Chart element. It first applies the style, colour, scale,
      // title, grid, border and legend attributes to the descriptor. Then it reads bar images and
      // legend labels from the children, and finally the inline data table from the element's
      // text.
      ChartDescriptor desc = ceb.getChartDescriptor();
      CoordDescriptor cdesc = desc.getCoordDescriptor();
      PlotDescriptor pdesc = desc.getPlotDescriptor();
      // Datasets and Size are both required: DOM getAttribute returns an empty string for a
      // missing attribute, and parseInt then throws.
      int datasets = Integer.parseInt(elem.getAttribute("Datasets"));
      int size = Integer.parseInt(Tool.getAttribute(elem, "Size"));
      DefaultChartLens cl = new DefaultChartLens(datasets, size);
      String att = null;

      if((att = Tool.getAttribute(elem, "Style")) != null) {
         desc.setChartStyle(Integer.parseInt(att));
      }

      // Styles sets one style per dataset index and runs after Style, so per-dataset entries are
      // applied last.
      if((att = Tool.getAttribute(elem, "Styles")) != null) {
         String[] styles = Tool.split(att, ',');

         for(int i=0; i<styles.length; i++) {
            desc.setChartStyle(i, Integer.parseInt(styles[i]));
         }
      }

      // Each comma-separated entry sets the colour of the dataset at its position. "null" clears
      // it. "PatternN" uses the paint returned by Tool.getPaint for N: substring(7) strips the
      // seven letters of "Pattern", so "Pattern3" passes 3. Anything else is a decimal RGB
      // integer.
      if((att = Tool.getAttribute(elem, "Colors")) != null) {
         String[] colors = Tool.split(att, ',');

         for(int i=0; i<colors.length; i++) {
            if(colors[i].equals("null")) {
               pdesc.setColor(i, null);
            }
            else if(colors[i].startsWith("Pattern")) {
               pdesc.setColor(i, Tool.
                  getPaint(Integer.parseInt(colors[i].substring(7))));
            }
            else {
               pdesc.setColor(i, new Color(Integer.parseInt(colors[i])));
            }
         }
      }

      if((att = Tool.getAttribute(elem, "Maximum")) != null) {
         cdesc.setMaximum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "Minimum")) != null) {
         cdesc.setMinimum(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "Increment")) != null) {
         cdesc.setIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "MinorIncrement")) != null) {
         cdesc.setMinorIncrement(Double.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "Gap")) != null) {
         pdesc.setGap(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "XTitle")) != null) {
         desc.setXTitle(att);
      }

      if((att = Tool.getAttribute(elem, "YTitle")) != null) {
         desc.setYTitle(att);
      }

      if((att = Tool.getAttribute(elem, "TitleFont")) != null) {
         desc.setTitleFont(StyleFont.decode(att));
      }

      if((att = Tool.getAttribute(elem, "GridStyle")) != null) {
         pdesc.setGridStyle(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "GridColor")) != null) {
         pdesc.setGridColor(new Color(Integer.parseInt(att)));
      }

      if((att = Tool.getAttribute(elem, "BorderStyle")) != null) {
         desc.setBorderStyle(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "BorderColor")) != null) {
         desc.setBorderColor(new Color(Integer.parseInt(att)));
      }

      if((att = Tool.getAttribute(elem, "ShowValue")) != null) {
         pdesc.setShowValue(Boolean.valueOf(att));
      }

      if((att = Tool.getAttribute(elem, "ValueRotation")) != null) {
         // Unlike the other numeric attributes, which are boxed, the value rotation is parsed to a
         // primitive double.
         pdesc.setValueRotation(Double.parseDouble(att));
      }

      if((att = Tool.getAttribute(elem, "Precision")) != null) {
         cdesc.setPrecision(Integer.parseInt(att));
      }

      if((att = Tool.getAttribute(elem, "LegendPosition")) != null) {
         desc.setLegendPosition(Integer.parseInt(att));
      }

      NodeList children = elem.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
         if(!(children.item(i) instanceof Element)) {
            continue;
         }

         Element elem0 = (Element) children.item(i);

         // A BarImage gives a dataset index and an Image child decoded by its own helper. Without
         // an Image child nothing is set.
         if(elem0.getTagName().equals("BarImage")) {
            int index = Integer.parseInt(elem0.getAttribute("Index"));
            NodeList nlist = Tool.getChildNodesByTagName(elem0, "Image");

            if(nlist.getLength() > 0) {
               elem0 = (Element) nlist.item(0);

               ImageHelper ihelper =
                  (ImageHelper) getReportHelper(elem0, reportVersion, reportType);
               Image bar = (Image) ihelper.read(elem0, null);
               pdesc.setBarImage(index, bar);
            }
         }

         // A LegendLabel sets the legend text for the given index only when the element has a text
         // value.
         if(elem0.getTagName().equals("LegendLabel")) {
            int index = Integer.parseInt(elem0.getAttribute("Index"));
            String label = Tool.getValue(elem0);

            if(label != null) {
               ceb.getChartDescriptor().setLegendLabel(index, label);
            }
         }
      }

      String value;

      // The text is a table with lines split on '\n', after removing '\r' so CRLF input works. The
      // first line holds the dataset labels and the second the category labels, both separated by
      // '|'. Every later line is one data row of '|'-separated numbers.
      if((value = Tool.getValue(elem)) != null) {
         value = Tool.remove(Tool.getValue(elem), '\r');

         String[] rows = Tool.split(value, '\n');
         int ridx = 0;
         String[] labels = Tool.split(rows[ridx++], '|');

         // Labels beyond the lens's dataset count, or beyond its dataset size for the second line,
         // are ignored.
         for(int i = 0; i < labels.length && i < cl.getDatasetCount(); i++) {
            cl.setDatasetLabel(i, labels[i]);
         }

         labels = Tool.split(rows[ridx++], '|');

         for(int i = 0; i < labels.length && i < cl.getDatasetSize(); i++) {
            cl.setLabel(i, labels[i]);
         }

         // Counts data rows from 0, independent of the two header lines skipped by ridx.
         int row = 0;

         for(int i = ridx; i < rows.length; i++) {
            String[] nums = Tool.split(rows[i], '|');

            for(int j = 0; j < nums.length; j++) {
               // An empty cell is stored as null; a cell that fails to parse, such as "abc" in
               // "10|abc", is also stored as null rather than aborting the read.
               if(nums[j].equals("")) {
                  cl.setData(row, j, null);
               }
               else {
                  try {
                     cl.setData(row, j, Double.valueOf(nums[j]));
                  }
                  catch(Exception ex) { // unparseable value is stored as null
                     cl.setData(row, j, null);
                  }
               }
            }

            row++;
         }

         // The parsed lens becomes the chart's data only when the element has no base table;
         // otherwise the inline data is read and not used.
         if(ceb.getBaseTable() == null) {
            ceb.setChart(cl);
         }
      }
   }

   /**
    * Directory of the report passed to the most recent read call, used when building background
    * image locations.
    */
   private String dir;
}
