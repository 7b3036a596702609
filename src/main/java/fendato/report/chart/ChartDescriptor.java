package fendato.report.chart;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.util.MessageFormat;
import fendato.util.RoundDecimalFormat;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class describes the appearance of a chart, which typically
 * contains
 * <ul>
 * <li>Border style</li>
 * <li>Legend position</li>
 * <li>Chart style</li>
 * <li>Background image</li>
 * <li>Title fonts</li>
 * </ul>
 */
public class ChartDescriptor implements Cloneable, Serializable, XMLSerializable {
   /**
    * create a chart descriptor
    */
   public ChartDescriptor() {
      // The default descriptor holds 50 chart slots, while the coord/plot constructor uses 10.
      this(50);
   }

   /**
    * create a ChartDescriptor
    */
   protected ChartDescriptor(CoordDescriptor coord, PlotDescriptor plot) {
      this(coord, plot, 10);
   }

   /**
    * create a ChartDescriptor
    */
   protected ChartDescriptor(int size) {
      this.coordDescriptor = new CoordDescriptor();
      this.plotDescriptor = new PlotDescriptor(size);

      initArrays(size);
   }

   /**
    * create a ChartDescriptor
    */
   protected ChartDescriptor(CoordDescriptor coord, PlotDescriptor plot,
				      int size) {
      this.coordDescriptor = coord;
      this.plotDescriptor = plot;

      initArrays(size);
   }

   /**
    * Private helper method to initialize the array members
    */

   private void initArrays(int size) {
      // The size must be at least 1. Slot 0 is assigned below, and every later access takes the
      // index modulo the array length.
      this.legendLabels = new String[size];
      this.chartStyle = new int[size];
      this.colorOnly = new boolean[size];
      this.drawPoints = new boolean[size];
      this.effect3D = new boolean[size];
      
      // Only the first chart starts with style 1. The rest start at style 0, and all flags start
      // false without being derived from ChartConfig.
      chartStyle[0] = 1;
      
      for(int i = 0; i < size; i++) {
         if(i > 0)
            this.chartStyle[i] = 0;
            
         this.colorOnly[i] = false;
         this.drawPoints[i] = false;
         this.effect3D[i] = false;
      }
   }

   /**
    * determines whether or not to apply effects such as backface drawing.
    */
   public boolean isApplyEffect() {
      return this.effect;
   }

   /**
    * sets whether or not to apply effects such as backface drawing.
    */
   public void setApplyEffect(boolean effect) {
      this.effect = effect;
   }

   /**
    * Get the border style, e.g., none, lines, etc.
    */
   public int getBorderStyle() {
      return this.borderStyle;
   }

   /**
    * Set the border style, e.g., none, lines, etc.
    */
   public void setBorderStyle(int borderStyle) {
      this.borderStyle = borderStyle;
   }
  
   /**
    * Get the first chart style displayed.
    * @return the chart style displayed.
    */
   public int getChartStyle() {
      return chartStyle[0];
   }

   /**
    * Set the chart style displayed.
    */
   public void setChartStyle(int s) {
      setChartStyle(0, s);
   }
   
   /**
    * Get the index chart style displayed.
    * @return the chart style displayed.
    */
   public int getChartStyle(int idx) {
      return chartStyle[idx % chartStyle.length];
   }
   
   /**
    * Set the chart style displayed at the index. Style 0 is ignored for
    * the first chart.
    */
   public void setChartStyle(int idx, int s) {
      // Slot 0 never takes style 0, so it keeps its previous style, initially 1. The three flags
      // are recomputed from the style on every accepted set.
      if(s == 0 && idx == 0) {
         return;
      }
      
      // Indices wrap by modulo, so idx equal to the length addresses slot 0. A negative idx gives
      // a negative remainder and throws.
      chartStyle[idx % chartStyle.length] = s;
      colorOnly[idx % colorOnly.length] = ChartConfig.isColorOnly(s);
      drawPoints[idx % drawPoints.length] = ChartConfig.isDrawPoints(s);
      effect3D[idx % effect3D.length] = ChartConfig.isEffect3D(s);
   }

   /**
    * Get the coordinate system descriptor.
    */
   public CoordDescriptor getCoordDescriptor() {
      return this.coordDescriptor;
   }

   /**
    * Set the coordinate system descriptor.
    */
   public void setCoordDescriptor(CoordDescriptor cdesc) {
      this.coordDescriptor = cdesc;
   }

   /**
    * Get the border style around the legends.
    */
   public int getLegendBorder() {
      return this.legendBorder;
   }

   /**
    * Set the border style around the legends.
    */
   public void setLegendBorder(int legendBorder) {
      this.legendBorder = legendBorder;
   }

   /**
    * Get the legend label.
    */
   public String getLegendLabel(int idx) {
      // A negative index yields null here instead of reaching the array.
      return (idx >= 0) ? legendLabels[idx % legendLabels.length] : null;
   }

   /**
    * Set the legend label as a string.
    */
   public void setLegendLabel(int idx, String label) {
      legendLabels[idx % legendLabels.length] = label;
   }

   /**
    * Get the legend position.
    */
   public int getLegendPosition() {
      return this.legendPosition;
   }

   /**
    * Set the legend position - right, left, top, bottom, etc.
    */
   public void setLegendPosition(int legendPosition) {
      this.legendPosition = legendPosition;
   }

   /**
    * Get the plot descriptor.
    */
   public PlotDescriptor getPlotDescriptor() {
      return this.plotDescriptor;
   }

   /**
    * Set the plot descriptor.
    */
   public void setPlotDescriptor(PlotDescriptor pdesc) {
      this.plotDescriptor = pdesc;
   }

   /**
    * Get the secondary Y axis title.
    */
   public String getSecondaryYTitle() {
      return this.secondaryYTitle;
   }

   /**
    * Set the secondary Y axis title.
    */
   public void setSecondaryYTitle(String secondaryYTitle) {
      this.secondaryYTitle = secondaryYTitle;
   }

   /**
    * Get the secondary Y axis title rotation.
    */
   public double getSecondaryYTitleRotation() {
      return this.secondaryYTitleRotation;
   }

   /**
    * Set the secondary Y axis title rotation.
    */
   public void setSecondaryYTitleRotation(double rot) {
      this.secondaryYTitleRotation = rot;
   }

   /**
    * Get the title font.
    */
   public Font getTitleFont() {
      return this.titleFont;
   }

   /**
    * Set the title font.
    */
   public void setTitleFont(Font font) {
      this.titleFont = font;
   }

   /**
    * Get the X axis title.
    */
   public String getXTitle() {
      return this.xTitle;
   }

   /**
    * Set X axis title.
    */
   public void setXTitle(String xTitle) {
      this.xTitle = xTitle;
   }

   /**
    * Get the X title rotation.
    */
   public double getXTitleRotation() {
      return this.xTitleRotation;
   }

   /**
    * Set the X title rotation.
    */
   public void setXTitleRotation(double rot) {
      this.xTitleRotation = rot;
   }

   /**
    * Get the Y axis title.
    */
   public String getYTitle() {
      return this.yTitle;
   }
  
   /**
    * Set Y axis title.
    */
   public void setYTitle(String yTitle) {
      this.yTitle = yTitle;
   }

   /**
    * Get the Y title rotation.
    */
   public double getYTitleRotation() {
      return this.yTitleRotation;
   }

   /**
    * Set the Y title rotation.
    */
   public void setYTitleRotation(double rot) {
      this.yTitleRotation = rot;
   }

   /**
    * Make a copy of this chart descriptor.
    */
   public Object clone() {
      try {
         ChartDescriptor copy = (ChartDescriptor) super.clone();
         // The arrays and both nested descriptors are copied so that changes on the copy, as made
         // in validate, leave this descriptor unchanged. Color, font, image and label format
         // remain shared references.
         copy.coordDescriptor = (CoordDescriptor) coordDescriptor.clone();
         copy.plotDescriptor = (PlotDescriptor) plotDescriptor.clone();

	 copy.chartStyle = new int[chartStyle.length];
	 System.arraycopy(chartStyle, 0, copy.chartStyle, 0, chartStyle.length);
	 copy.colorOnly = new boolean[colorOnly.length];
	 System.arraycopy(colorOnly, 0, copy.colorOnly, 0, colorOnly.length);
	 copy.drawPoints = new boolean[drawPoints.length];
	 System.arraycopy(drawPoints, 0, copy.drawPoints, 0,
			  drawPoints.length);
	 copy.effect3D = new boolean[effect3D.length];
	 System.arraycopy(effect3D, 0, copy.effect3D, 0, effect3D.length);
	 copy.legendLabels = new String[legendLabels.length];
	 System.arraycopy(legendLabels, 0, copy.legendLabels, 0,
			  legendLabels.length);
	 
         return copy;
      }
      catch(Exception e) {
	 ReportLog.print(e, ReportLog.ERROR);
         // On any failure the exception is logged and null is returned.
         return null;
      }
   }
   
   /**
    * Gets wether to diaplay only colors of objects or not.
    */
   public boolean isColorOnly() {
      return colorOnly[0];
   }
   
   /**
    * Gets wether to diaplay only colors of objects or not.
    */
   public boolean isColorOnly(int idx) {
      return colorOnly[idx % colorOnly.length];
   }

   /**
    * Gets wether to draw points on line charts.
    */
   public boolean isDrawPoints() {
      return drawPoints[0];
   }

   /**
    * Gets wether to draw points on line charts.
    */
   public boolean isDrawPoints(int idx) {
      return drawPoints[idx % drawPoints.length];
   }

   /**
    * Gets diaplay the 3D var chart as 3D or not.
    */
   public boolean isEffect3D() {
      return effect3D[0];
   }
   
   /**
    * Gets diaplay the 3D var chart as 3D or not.
    */
   public boolean isEffect3D(int idx) {
      return effect3D[idx % effect3D.length];
   }
  
   /**
    * Set background image of the chart.
    */
   public void setBackgroundImage(Image image) {
      this.backgroundImage = image;
   }

   /**
    * Get background image of the chart.
    */
   public Image getBackgroundImage() {
      return this.backgroundImage;
   }

   /**
    * Sets true if the chart is a time series chart.
    * The default value is false.
    */
   public void setTimeSeries(boolean series) {
      this.timeSeries = series;
   }
   
   /**
    * Check if is time series chart.
    */
   public boolean isTimeSeries() {
      return this.timeSeries;
   }

   /**
    * Get number of chart style.
    */
   public int getSize() {
      return chartStyle.length;
   }

   /**
    * Set number of chart style.
    */
   public void setSize(int size) {
      // An unchanged size alters nothing, not even the plot descriptor.
      if(chartStyle.length == size) {
         return;
      }

      // The plot descriptor is resized in step with the style arrays.
      plotDescriptor.setSize(size);
      
      String[] labels = new String[size];
      int[] styles = new int[size];
      boolean[] colors = new boolean[size];
      boolean[] points = new boolean[size];
      boolean[] effects = new boolean[size];

      // Growing copies every old slot and leaves the new ones at style 0, with no label and all
      // flags false. Shrinking keeps the first size slots and drops the rest.
      if(size > chartStyle.length) {
         System.arraycopy(legendLabels, 0, labels, 0, legendLabels.length);
         System.arraycopy(chartStyle, 0, styles, 0, chartStyle.length);
         System.arraycopy(colorOnly, 0, colors, 0, colorOnly.length);
         System.arraycopy(drawPoints, 0, points, 0, drawPoints.length);
         System.arraycopy(effect3D, 0, effects, 0, effect3D.length);

         for(int i = chartStyle.length; i < size; i++) {
            styles[i] = 0;
            colors[i] = false;
            points[i] = false;
            effects[i] = false;
         }
      }
      else {
         System.arraycopy(legendLabels, 0, labels, 0, size);
         System.arraycopy(chartStyle, 0, styles, 0, size);
         System.arraycopy(colorOnly, 0, colors, 0, size);
         System.arraycopy(drawPoints, 0, points, 0, size);
         System.arraycopy(effect3D, 0, effects, 0, size);
      }

      legendLabels = labels;
      chartStyle = styles;
      colorOnly = colors;
      drawPoints = points;
      effect3D = effects;
   }
   
   /**
    * Get the border color of the chart.
    */
   public Color getBorderColor() {
      return borderColor;
   }

   /**
    * Set the border color of the chart.
    */
   public void setBorderColor(Color c) {
      this.borderColor = c;
   }
   
   /**
    * Get the format of dataset label.
    */
   public Format getDatasetLabelFormat() {
      return datasetLabelFormat;
   }

   /**
    * Set the format of dataset label.
    */
   public void setDatasetLabelFormat(Format datasetLabelFormat) {
      this.datasetLabelFormat = datasetLabelFormat;
   }
   
   public void writeXML(PrintWriter writer) {
      // Attributes go into the opening tag and the nested contents follow. equals compares exactly
      // this output.
      writer.print("<chartDescriptor");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</chartDescriptor>");
   }
   
   /**
    * Write out the attributes in XML format.
    * @param writer, the PrintWriter.
    */
   protected void writeAttributes(PrintWriter writer) {
      if(borderColor != null) {
         writer.print(" borderColor=\"" + borderColor.getRGB() + "\"");
      }

      writer.print(" legendPosition=\"" + getLegendPosition() + "\"");
      // Only slot 0 is written here; the styles attribute below carries the per-chart list.
      writer.print(" style=\"" + getChartStyle() + "\"");
      
      if(getXTitle() != null) {
         writer.print(" xTitle=\"" + Tool.escape(getXTitle()) + "\"");
      }

      if(getYTitle() != null) {
         writer.print(" yTitle=\"" + Tool.escape(getYTitle()) + "\"");
      }

      writer.print(" applyEffect=\"" + isApplyEffect() + "\"");

      if(getTitleFont() != null) {
         writer.print(" titleFont=\"" +
            StyleFont.toString(getTitleFont()) + "\"");
      }
      
      writer.print(" styles=\"");
      
      // only the first 8 chart styles are written
      for(int i = 0; i < 8; i++) {
         if(i > 0) {
            writer.print(",");
         }
            
         // getChartStyle wraps by modulo, so with fewer than 8 slots the values repeat. For
         // example, size 3 writes s0,s1,s2,s0,s1,s2,s0,s1.
         writer.print(getChartStyle(i));
      }
      
      writer.print("\"");
      writer.print(" borderStyle=\"" + getBorderStyle() + "\"");
      writer.print(" timeSeries=\"" + isTimeSeries() + "\"");
      writer.print(" legendBorder=\"" + getLegendBorder() + "\"");
      
      Format fmt = getDatasetLabelFormat(); 
      
      if(fmt != null) {
         writer.print(" datasetLabelFormat=\"" +	    
	    Tool.escape(ChartDescriptor.getFormatType(fmt)) + "\"");
         writer.print(" datasetLabelFormatSpec=\"" +
            Tool.escape(ChartDescriptor.getFormatPattern(fmt)) + "\"");
      }
      
      if(getSecondaryYTitle() != null) {
         writer.print(" secondaryYTitle=\"" +
            Tool.escape(getSecondaryYTitle()) + "\"");
      }
      
      writer.print(" secondaryYTitleRotation=\"" +
         getSecondaryYTitleRotation() + "\"");
	 
      writer.print(" xTitleRotation=\"" + getXTitleRotation() + "\"");
      writer.print(" yTitleRotation=\"" + getYTitleRotation() + "\"");
   }
   
   /**
    * Write out the Contents of XML.
    * @param writer, the PrintWriter.
    */
   protected void writeContents(PrintWriter writer) {	    
      for(int i = 0; i < legendLabels.length; i++) {
	 String val = getLegendLabel(i);
      
         if(val != null) {
	    writer.println("<legendLabel index=\"" + i + "\">");
            // Labels are written as CDATA, with any section terminator split across two sections.
            // Each is tagged with its slot index, so
            // empty slots can be skipped and the others still land in place on reading.
            writer.println("<![CDATA[" + val.replaceAll("\\]\\]>", "]]]]><![CDATA[>") +
               "]]></legendLabel>");
	 }
      }
      
      if(plotDescriptor != null) {
         plotDescriptor.writeXML(writer);
      }

      if(coordDescriptor != null) {
         coordDescriptor.writeXML(writer);
      }
   }
   
   /**
    * Parse the XML string.
    * @param elem, the xml element.
    */
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }
   
   /**
    * Parse the Attributes.
    * @param elem, the xml element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      // A malformed number in any attribute throws out of this method. Attributes parsed before it
      // stay applied.
      String val = Tool.getAttribute(elem, "borderColor");
      
      if(val != null) {
         borderColor = new Color(Integer.parseInt(val));
      }
      
      val = Tool.getAttribute(elem, "legendPosition");
      
      if(val != null) {
         legendPosition = Integer.parseInt(val);
      }
      
      val = Tool.getAttribute(elem, "style");
      
      if(val != null) {
         // Style 0 is ignored here too, so slot 0 then keeps its previous style.
         setChartStyle(Integer.parseInt(val));
      }
      
      val = Tool.getAttribute(elem, "xTitle");
      
      if(val != null) {
         setXTitle(val);
      }
      
      val = Tool.getAttribute(elem, "yTitle");
      
      if(val != null) {
         setYTitle(val);
      }
      
      val = Tool.getAttribute(elem, "titleFont");

      if(val != null) {
         setTitleFont(StyleFont.decode(val));
      }

      val = Tool.getAttribute(elem, "applyEffect");

      if(val != null) {
         setApplyEffect(Boolean.valueOf(val).booleanValue());
      }
      
      val = Tool.getAttribute(elem, "styles");
      
      if(val != null) {
        String[] ary = Tool.split(val, ',');
	
	for(int i = 0; i < ary.length; i++) {
	   // Entries are applied after the single "style" attribute, so a nonzero first entry
	   // overrides it. A 0 in the first position is ignored, and entries past the array length
	   // wrap onto lower slots.
	   setChartStyle(i, Integer.parseInt(ary[i]));
	}
      }
      
      val = Tool.getAttribute(elem, "borderStyle");
      
      if(val != null) {
         setBorderStyle(Integer.parseInt(val));
      }
      
      val = Tool.getAttribute(elem, "timeSeries");
      
      if(val != null) {
         // Only the exact lowercase text true sets a time series. applyEffect goes through
         // Boolean.valueOf, which ignores case.
         setTimeSeries(val.equals("true"));
      }
      
      val = Tool.getAttribute(elem, "legendBorder");
      
      if(val != null) {
         setLegendBorder(Integer.parseInt(val));
      }
      
      String formatSpec = Tool.getAttribute(elem,
	 "datasetLabelFormatSpec");
	 
      // The label format is restored only when its spec attribute is present. Without a
      // datasetLabelFormat type attribute, getFormat yields null and the format is cleared.
      if(formatSpec != null) {	    
         setDatasetLabelFormat(getFormat(Tool.getAttribute(elem,
	    "datasetLabelFormat"), formatSpec));
      }
      
      val = Tool.getAttribute(elem, "secondaryYTitle");
      
      if(val != null) {
         setSecondaryYTitle(val);
      }
      
      val = Tool.getAttribute(elem, "secondaryYTitleRotation");
         
      if(val != null) {
         setSecondaryYTitleRotation(Double.valueOf(val).doubleValue());
      }
      
      val = Tool.getAttribute(elem, "xTitleRotation");

      if(val != null) {
         setXTitleRotation(Double.valueOf(val).doubleValue());
      }
      
      val = Tool.getAttribute(elem, "yTitleRotation");

      if(val != null) {
         setYTitleRotation(Double.valueOf(val).doubleValue());
      }
   }
   
   /**
    * Get the Format object.
    * @param type, format type.
    * @param patrn, format string.
    */
   public static Format getFormat(String type, String patrn) {
      if(type == null) {
	 return null;
      }

      Format fmt = null;
      Locale locale = Locale.getDefault();
      // The key joins type, pattern and default locale, so a null pattern adds the text "null" and
      // a locale change yields new instances. The rounding property is not part of the key, so
      // formats cached before it changes keep their old rounding.
      String key = type + patrn + locale;
      
      // A cached instance is handed to every caller with the same key, so those callers share one
      // Format object.
      fmt = (Format) formatCache.get(key);

      if(fmt != null) {
	 return fmt;
      }
      
      try {
         if(type.equals("DateFormat")) {
            if(patrn == null) {
               // A date format without a pattern falls back to yyyy-MM-dd.
               fmt = Tool.createDateFormat("yyyy-MM-dd", locale);
	    }
            else {
               fmt = Tool.createDateFormat(patrn, locale);
	    }
         }
         else if(type.equals("DecimalFormat")) {
            // The rounding property is read on every cache miss. Without a pattern the locale's
            // general number format is used and the property has no effect.
            String roundName = ReportEnv.getProperty("format.number.round");

            if(patrn == null) {
               fmt = NumberFormat.getInstance(locale);
            }
	    else if(roundName != null) {
               fmt = new RoundDecimalFormat(patrn,
                  new DecimalFormatSymbols(locale));
               ((RoundDecimalFormat) fmt).setRoundingByName(roundName);
	    }
            else {
               fmt = new DecimalFormat(patrn, new DecimalFormatSymbols(locale));
	    }
         }
         else if(type.equals("CurrencyFormat")) {
            // The stored pattern is ignored for currency and percent; both are rebuilt from the
            // current default locale.
            fmt = NumberFormat.getCurrencyInstance(locale);
         }
         else if(type.equals("PercentFormat")) {
            fmt = NumberFormat.getPercentInstance(locale);
         }
	 else if(type.equals("MessageFormat") && patrn != null) {
	    // A MessageFormat type with a null pattern creates nothing, and null is returned.
	    try {
	       fmt = new MessageFormat(patrn);
	    }
	    catch(IllegalArgumentException e) {
	       // When the pattern is rejected, each apostrophe is doubled and the whole pattern is
	       // wrapped in apostrophes. For example, it's {x becomes 'it''s {x'.
	       String turnedPatrn = patrn.replaceAll("'", "''");
	       fmt = new MessageFormat("'" + turnedPatrn + "'");
	    }
	 }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      // avoid unlimited growth of formatCache. N.B. this may
      // be slightly slow but it will not overflow
      if(formatCache.size() > 200) {
	 // The size check runs before the put, so the cache reaches at most 201 entries before a clear
	 // drops all of them.
	 formatCache.clear();
      }

      // Only successful creations are cached. An unknown type or a failing pattern is rebuilt, and
      // fails again, on every call.
      if(fmt != null) {
	 formatCache.put(key, fmt);
      }

      return fmt;
   }
   
   /**
    * Get the format type.
    * @param format, the Format object.
    */
   public static String getFormatType(Format format) {
      if(format == null) {
	 return null;
      }

      String type = null;
   
      if(format instanceof SimpleDateFormat) {
         type = "DateFormat";
      }
      else if(format instanceof DecimalFormat) {
         // Currency and percent are recognised only by equality with the default-locale instances.
         // Any other DecimalFormat, including a currency format of another locale, is typed
         // DecimalFormat and restored from its pattern.
         if(format.equals(NumberFormat.getCurrencyInstance()))
            type = "CurrencyFormat";
         else if(format.equals(NumberFormat.getPercentInstance()))
            type = "PercentFormat";
         else
            type = "DecimalFormat";
      }
      else if(format instanceof java.text.MessageFormat) {
         type = "MessageFormat";
      }
      else if(format instanceof fendato.util.MessageFormat) {
         type = "MessageFormat";
      }
      
      return type;
   }
   
   /**
    * Get the format pattern.
    */
   public static String getFormatPattern(Format format) {
      if(format == null) {
	 return null;
      }

      String patrn = null;
      
      if(format instanceof SimpleDateFormat) {
         patrn = ((SimpleDateFormat) format).toPattern();
      }
      else if(format instanceof DecimalFormat) {
         patrn = ((DecimalFormat) format).toPattern();
      }
      else if(format instanceof java.text.MessageFormat) {
         patrn = ((java.text.MessageFormat) format).toPattern();
      }
      else if(format instanceof fendato.util.MessageFormat) {
         patrn = ((fendato.util.MessageFormat) format).toPattern();
      }

      return patrn;
   }
   
   /**
    * Parse the elements contents.
    * @param elem, the xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      NodeList llabels = Tool.getChildNodesByTagName(elem, "legendLabel");
      
      for(int i = 0; i < llabels.getLength(); i++) {
         Element lelem = (Element) llabels.item(i);
	 // Each legendLabel needs a numeric index attribute, or parsing throws. An index past the
	 // array length wraps onto a lower slot through setLegendLabel.
	 int idx = Integer.parseInt(lelem.getAttribute("index"));
	 String str = Tool.getValue(lelem);
	 
	 if(str != null) {
	    setLegendLabel(idx, str);
	 }
      }
      
      Element elem0 = Tool.getChildNodeByTagName(elem, "plotDescriptor");
      
      if(elem0 != null) {
         // Nested descriptors are parsed into the existing instances, so these must be set before
         // parsing. writeContents, by contrast, skips null ones.
         plotDescriptor.parseXML(elem0);
      }
      
      elem0 = Tool.getChildNodeByTagName(elem, "coordDescriptor");
      
      if(elem0 != null) {
         coordDescriptor.parseXML(elem0);
      }
   }

   /**
    * Compare the two chart descriptors.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof ChartDescriptor)) {
	 return false;
      }

      ChartDescriptor desc = (ChartDescriptor) obj;
      // Equality is byte equality of the two XML outputs, so only written state counts. The
      // background image, the colorOnly, drawPoints and effect3D arrays, and chart styles past
      // index 7 never affect the result.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(bo);

      writeXML(writer);
      writer.flush();

      byte[] arr1 = bo.toByteArray();
      ByteArrayOutputStream bo1 = new ByteArrayOutputStream();
      PrintWriter writer1 = new PrintWriter(bo1);

      desc.writeXML(writer1);
      writer1.flush();

      byte[] arr2 = bo1.toByteArray();

      if(arr1.length != arr2.length) {
	 return false;
      }

      for(int i = 0; i < arr1.length; i++) {
	 if(arr1[i] != arr2[i]) {
	    return false;
	 }
      }

      return true;
   }

   /**
    * Get the hash code, computed from the same XML output that equals compares.
    */
   public int hashCode() {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(bo);

      writeXML(writer);
      writer.flush();

      byte[] arr = bo.toByteArray();
      int h = 1;

      for(int i = 0; i < arr.length; i++) {
	 h = 31 * h + arr[i];
      }

      return h;
   }

   /**
    * Validate the chart descriptor before plotting the data.
    * This method works on a copy of 'this' chart descriptor, adjusts the
    * settings that depend on the chart style and returns the copy.
    */
   public ChartDescriptor validate() {
      // Only the style of slot 0 decides the adjustments. It is read before cloning, and every
      // change goes to the clone, leaving this descriptor as it was.
      int chartStyle = getChartStyle();
      ChartDescriptor desc = (ChartDescriptor) clone();

      if(chartStyle == 24
	 || chartStyle == 25) {
	 new PlotDescriptor();
	 CoordDescriptor cd = desc.getCoordDescriptor();
	 cd.setXLabelRotation(null);
      }
      
      // set log to false in case they are set
      if(chartStyle == 27
	 || chartStyle == 28
	 || chartStyle == 24
	 || chartStyle == 25) {
	 CoordDescriptor cd = desc.getCoordDescriptor();
	 cd.setLogarithmicYScale(false);
	 cd.setLogarithmicXScale(false);
	 cd.setLogarithmicZScale(false);
      }
      
      // turn off effects for these chart styles
      if(chartStyle == 5
	 || chartStyle == 6
	 || chartStyle == 7
	 || chartStyle == 18
	 || chartStyle == 27
	 || chartStyle == 28
	 || chartStyle == 31
	 || chartStyle == 26
	 || chartStyle == 24
	 || chartStyle == 25
	 || chartStyle == 17
	 || chartStyle == 16
	 || chartStyle == 15
	 || chartStyle == 12) {
	 
	 desc.setApplyEffect(false);
      }
      
      // set no titles for symbol chart
      if(chartStyle == 8 
	 || chartStyle == 9) {
	 desc.setXTitle("");
	 desc.setYTitle("");
      }
      
      if(chartStyle == 32) {
	 desc.getCoordDescriptor().setHideYLabels(false);
	 desc.getCoordDescriptor().setHideXLabels(false);
	 desc.getCoordDescriptor().setHideSecondaryYLabels(true);
      }
      
      if(chartStyle == 14 
	 || chartStyle == 11
	 || chartStyle == 20) {
	 CoordDescriptor cd = desc.getCoordDescriptor();
	 cd.setPreferredSize(new Dimension(-1, -1));
      }
      
      // assign the default color for series
      PlotDescriptor pdesc = desc.getPlotDescriptor();
	 
      if((chartStyle == 19
	  || chartStyle == 20
	  || chartStyle == 17
	  || chartStyle == 18
	  || chartStyle == 10
	  || chartStyle == 11
	  || chartStyle == 13
	  || chartStyle == 14
	  || chartStyle == 24
	  || chartStyle == 25
	  || chartStyle == 21
	  || chartStyle == 22)
	 && !(pdesc.getColor(0) instanceof Color)) {
	 // Colors are filled for 50 series regardless of the descriptor size, and only when series 0
	 // has no Color yet.
	 for(int i = 0; i < 50; i++) {
	    pdesc.setColor(i, Tool.getColor(i));
	 }
      }
      
      return desc;
   }
   
   private PlotDescriptor plotDescriptor = null;
   private Color borderColor = Color.gray;
   private int borderStyle = 0;
   private int[] chartStyle = null;
   private boolean[] colorOnly = null;
   private CoordDescriptor coordDescriptor = null;
   private boolean[] drawPoints = null;
   private boolean[] effect3D = null;
   private boolean timeSeries = false;
   private int legendBorder = 0;
   private String[] legendLabels = null;
   private int legendPosition = 2;
   private Format datasetLabelFormat;
   private String secondaryYTitle = null;
   private double secondaryYTitleRotation = 0d;
   private Font titleFont = null;
   private String xTitle = null;
   private String yTitle = null;
   private double yTitleRotation = 0d;
   private double xTitleRotation = 0d;
   private Image backgroundImage = null;
   private boolean effect = true;
   /**
    * The cache is shared by all descriptors through getFormat and is cleared whenever it grows
    * past 200 entries.
    */
   private static Hashtable formatCache = new Hashtable();
}
