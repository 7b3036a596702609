package fendato.report.chart;

import fendato.report.ReportLog;
import fendato.report.StyleConstants;
import fendato.util.ObjectWrapper;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PlotDescriptor records the attributes of a plot.
 */
public class PlotDescriptor implements Cloneable, Serializable, XMLSerializable
{
   /**
    * Series arrays default to fifty slots. Higher series numbers wrap around through the modulo in
    * every per-series getter and setter.
    */
   public PlotDescriptor() {
      this(50);
   }

   /**
    * Every per-series array gets the same length here. setSize takes colors.length as the length
    * of all of them.
    */
   protected PlotDescriptor(int size) {
      colors = new Object[size];
      lineStyles = new int[size];
      lineWidths = new float[size];
      pointStyles = new int[size];
      barImages = new Image[size];
      trendlines = new int[size];

      // j walks defaultPointStyles and restarts at 0 when it runs off the end. With the eleven
      // defaults shown, series 11 gets the same point style as series 0, series 12 the same as
      // series 1, and slot 50 gets index 6.
      for(int i = 0, j = 0; i < size; i++, j++) {
         colors[i] = Tool.getColor(i);

         lineStyles[i] = StyleConstants.THIN_LINE;
         lineWidths[i] = 1;
         pointStyles[i] =
            defaultPointStyles[j >= defaultPointStyles.length ? (j = 0) : j];
         barImages[i] = null;
         trendlines[i] = 0;
      }
   }

   /**
    * Determine if multiple bar charts should be drawn along the same category.
    */
   public boolean isBarAsOneDataset() {
      return barAsOneDataset;
   }

   /**
    * Set if multiple bar charts should be drawn along the same category.
    */
   public void setBarAsOneDataset(boolean v) {
      this.barAsOneDataset = v;
   }

   /**
    * Determine if drawing border(black line) for bar chart or not.
    */
   public boolean isBarBorder() {
      return barBorder;
   }

   /**
    * Set if drawing border(black line) for bar chart or not.
    */
   public void setBarBorder(boolean v) {
      this.barBorder = v;
   }

   /**
    * Get the color associated with the specified series.
    */
   public Object getColor(int i) {
      // Series indexes wrap: with 50 slots, series 53 reads slot 3. A negative index gives a
      // negative remainder in Java and throws ArrayIndexOutOfBoundsException.
      return colors[i % colors.length];
   }

   /**
    * Set the color associated with the specified series.
    */
   public void setColor(int i, Object color) {
      // An Image is never stored as is. It is copied into an ARGB buffer and kept as a
      // TexturePaint tiled at the image's own size, so getColor returns a Paint for it.
      if(color instanceof ObjectWrapper && ((ObjectWrapper) color).unwrap() instanceof Image) {
         color = ((ObjectWrapper) color).unwrap();
      }

      if(color instanceof Image) {
         // the image may be wrapped in an ObjectWrapper
         if(color instanceof ObjectWrapper) {
            // This is reached only for an object that is both an Image and an ObjectWrapper. The
            // unwrapped value must itself be an Image, or the cast below throws
            // ClassCastException.
            color = ((ObjectWrapper) color).unwrap();
         }

         Image img = (Image) color;
         // Image.getWidth and getHeight return -1 until the size is known, and BufferedImage
         // rejects a non-positive size, so loading has to finish before they are read.
         Tool.waitForImage(img);
         int w = img.getWidth(null);
         int h = img.getHeight(null);
         BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         Graphics g = buf.getGraphics();
         g.drawImage(img, 0, 0, null);
         g.dispose();
         color = new TexturePaint(buf, new Rectangle2D.Float(0, 0, w, h));
      }

      colors[i % colors.length] = color;
      // blackWhite reflects only this call. Any non-Color value, such as a pattern or image paint,
      // turns it on, and a Color or null turns it off, whatever the other slots hold.
      blackWhite = color != null && !(color instanceof Color);
   }

   /**
    * Get whether black-and-white image is needed.
    */
   public boolean isBlackWhite() {
      return blackWhite;
   }

   /**
    * Make all colors in black-and-white. This does nothing if the colors are
    * already paintings.
    */
   public void setBlackWhite(boolean blackWhite) {
      // Nothing happens unless the flag changes. When it does, every slot is overwritten with the
      // indexed pattern or indexed color, discarding colors and image paints set individually.
      if(blackWhite != this.blackWhite) {
         this.blackWhite = blackWhite;

         for(int i = 0; i < colors.length; i++) {
            colors[i] = this.blackWhite ? Tool.getPaint(i) : Tool.getColor(i);
         }
      }
   }

   /**
    * Get the gap.
    * @return an integer to control the gap.
    */
   public int getGap() {
      return this.gap;
   }

   /**
    * Set the gap.
    * @param gap an integer to control the gap.
    */
   public void setGap(int gap) {
      this.gap = gap;
   }

   /**
    * Get the grid line style.
    */
   public int getGridStyle() {
      return gridStyle;
   }

   /**
    * Set the grid line style.
    */
   public void setGridStyle(int v) {
      gridStyle = v;
   }

   /**
    * Get the line color of grid.
    */
   public Color getGridColor() {
      return gridColor;
   }

   /**
    * Set the line color of grid.
    */
   public void setGridColor(Color v) {
      gridColor = v;
   }

   /**
    * Get the unit number of grid.
    */
   public int getGridSize() {
      return gridSize;
   }

   /**
    * Set the unit number of grid.
    */
   public void setGridSize(int v) {
      gridSize = v;
   }

   /**
    * Get the group bar gap.
    * @return an integer to control the group bar gap.
    */
   public int getGroupBarGap() {
      return this.groupBarGap;
   }

   /**
    * Set the group bar gap.
    * @param gap an integer to control the group bar gap.
    */
   public void setGroupBarGap(int gap) {
      this.groupBarGap = gap;
   }

   /**
    * Determine if a leader line should be drawn for pie charts.
    */
   public boolean isLeaderLine() {
      return this.leaderLine;
   }

   /**
    * Set if a leader line should be drawn for pie charts.
    */
   public void setLeaderLine(boolean leaderLine) {
      this.leaderLine = leaderLine;
   }

   /**
    * Get the exploded percentage of the pie.
    * @return an integer which means the exploded percentage of the pie.
    */
   public int getPieExploded() {
      return this.exploded;
   }

   /**
    * Set the exploded percentage of the pie.
    * @param exploded an integer which means the exploded percentage of the
    * pie.
    */
   public void setPieExploded(int exploded) {
      this.exploded = exploded;
   }

   /**
    * Get the speedometer display mode.
    * @return the speedometer display mode, true to display the circle, false
    * to display the 3/4 circle.
    */
   public boolean isSpeedometerFull() {
      return this.speedfull;
   }

   /**
    * Set the speedometer display mode.
    * @param full the speedometer display mode, true to display the circle,
    * false to display the 3/4 circle.
    */
   public void setSpeedometerFull(boolean full) {
      this.speedfull = full;
   }

   /**
    * Get the line style associated with the specified series.
    */
   public int getLineStyle(int i) {
      return lineStyles[i % lineStyles.length];
   }

   /**
    * Set the line style associated with the specified series.
    */
   public void setLineStyle(int i, int lineStyle) {
      lineStyles[i % lineStyles.length] = lineStyle;
   }

   /**
    * Get the width of the lines associated with the specified series.
    */
   public float getLineWidth(int i) {
      return lineWidths[i % lineWidths.length];
   }

   /**
    * Set the width of the lines associated with the specified series.
    */
   public void setLineWidth(int i, float lineWidth) {
      lineWidths[i % lineWidths.length] = lineWidth;
   }

   /**
    * Get the max bar width.
    * @return an integer which means the max bar width.
    */
   public int getMaxBarWidth() {
      return this.maxBarWidth;
   }

   /**
    * Set the max bar width.
    * @param width an integer which means the max bar width.
    */
   public void setMaxBarWidth(int width) {
      this.maxBarWidth = width;
   }

   /**
    * Get the border color of the pie.
    * @return the border color of the pie.
    */
   public java.awt.Color getPieBorderColor() {
      return this.pieBorderColor;
   }

   /**
    * Set the border color of the pie.
    * @param bc the border color of the pie.
    */
   public void setPieBorderColor(java.awt.Color bc) {
      this.pieBorderColor = bc;
   }

   /**
    * Get the border line style of the pie.
    * @return an integer which means the pie border line style.
    */
   public int getPieBorderLineStyle() {
      return this.pieBorderLineStyle;
   }

   /**
    * Set the border line style of the pie.
    * @param lineStyle an integer which means the pie border line style.
    */
   public void setPieBorderLineStyle(int lineStyle) {
      this.pieBorderLineStyle= lineStyle;
   }

   /**
    * Check whether the plot background has a border.
    */
   public boolean isPlotAreaBorder() {
      return plotAreaBorder;
   }

   /**
    * Set whether the plot background has a border.
    */
   public void setPlotAreaBorder(boolean v) {
      plotAreaBorder = v;
   }

   /**
    * Get the size of points on the line chart.
    * @return a float which means the size of points.
    */
   public float getPointSize() {
      return this.pointSize;
   }

   /**
    * Set the size of points on the line chart.
    * @param size a float which means the size of points.
    */
   public void setPointSize(float size) {
      this.pointSize = size;
   }

   /**
    * Get the point style associated with the specified series.
    */
   public int getPointStyle(int i) {
      return pointStyles[i % pointStyles.length];
   }

   /**
    * Set the point style associated with the specified series.
    */
   public void setPointStyle(int i, int pointStyle) {
      pointStyles[i % pointStyles.length] = pointStyle;
   }

   /**
    * Get the flag to show the percentage number for pie chart.
    * @return the flag to show the percentage number for pie chart.
    */
   public boolean isShowPercentage() {
      return this.showPercentage;
   }

   /**
    * Set the flag to show the percentage number for pie chart.
    * @param show the flag to show the percentage number for pie chart.
    */
   public void setShowPercentage(boolean show) {
      this.showPercentage = show;

      // Percentage and value labels are exclusive. Turning one on turns the other off, but turning
      // one off leaves the other unchanged.
      if(show) {
         showValue = false;
      }
   }

   /**
    * Check if labels should be shown for pie charts.
    * @return <tt>true</tt> if should show labels; <tt>false</tt>, otherwise.
    */
   public boolean isShowPieLabels() {
      return showPieLabels;
   }

   /**
    * Set if labels should be shown for pie charts.
    * @param show <tt>true</tt> to show labels; <tt>false</tt> not to.
    */
   public void setShowPieLabels(boolean show) {
      showPieLabels = show;
   }

   /**
    * Get the flag to show the points on the line chart.
    * @return the flag to show the points on the line chart.
    */
   public boolean isShowLinePoints() {
      return this.linePoints;
   }

   /**
    * Set the flag to show the points on the line chart.
    * @param show the flag to show the points on the line chart.
    */
   public void setShowLinePoints(boolean show) {
      this.linePoints = show;
   }

   /**
    * Get the flag to show the value of each point for bar and line chart.
    * @return the flag to show the value of each point for bar and line chart.
    */
   public boolean isShowValue() {
      return this.showValue;
   }

   /**
    * Set the flag to show the value of each point for bar and line chart.
    * @param show the flag to show the value of each point for bar and line
    * chart.
    */
   public void setShowValue(boolean show) {
      this.showValue = show;

      // Enabling value labels clears the percentage flag, the mirror of setShowPercentage.
      if(show) {
         showPercentage = false;
      }
   }

   /**
    * Get the format used to format value labels.
    */
   public Format getValueFormat() {
      return valueFormat;
   }

   /**
    * Set the format used to format value labels.
    */
   public void setValueFormat(Format format) {
      valueFormat = format;
   }

   /**
    * Get the offset from the data point to the value label origin.
    */
   public int getValueLabelOffset() {
      return valueLabelOffset;
   }

   /**
    * Set the offset from the data point to the value label origin.
    */
   public void setValueLabelOffset(int offset) {
      valueLabelOffset = offset;
   }

   /**
    * Get the grid line style for y axis.
    * @return int gridStyle the grid line style for y axis.
    */
   public int getVerticalGridStyle() {
      return this.verticalGridStyle;
   }

   /**
    * Set the grid line style for y axis.
    * @param gridStyle the grid line style for y axis.
    */
   public void setVerticalGridStyle(int gridStyle) {
      this.verticalGridStyle = gridStyle;
   }

   /**
    * Get the line color of grid for y axis.
    * @return Color gridColor the line color of grid for y axis.
    */
   public Color getVerticalGridColor() {
      return this.verticalGridColor;
   }

   /**
    * Set the line color of grid for y axis.
    * @param gridColor the line color of grid for y axis.
    */
   public void setVerticalGridColor(Color gridColor) {
      this.verticalGridColor = gridColor;
   }

   /**
    * Determine whether the plot area draws a border.
    * @return boolean whether the plot area draws a border.
    */
   public boolean isDrawBorder() {
      // The result comes from plotAreaBorder, not drawBorder. Calling setPlotAreaBorder alone
      // changes what this returns, while the drawBorder field written to XML keeps its old value.
      return isPlotAreaBorder();
   }

   /**
    * Set whether the plot area draws a border.
    * @param draw boolean whether the plot area draws a border.
    */
   public void setDrawBorder(boolean draw) {
      // Both fields are set so the drawBorder attribute in XML and the plotAreaBorder read by
      // isDrawBorder agree.
      this.drawBorder = draw;
      setPlotAreaBorder(draw);
   }

   /**
    * Get the image of bar.
    */
   public Image getBarImage(int i) {
      return barImages[i % barImages.length];
   }

   /**
    * Set the image of bar.
    */
   public void setBarImage(int i, Image image) {
      barImages[i % barImages.length] = image;
   }

   /**
    * Resize the arrays of this descriptor.
    */
   protected void setSize(int len) {
      // colors.length stands for the length of every per-series array. Nothing is reallocated when
      // the size is unchanged.
      if(len == colors.length) {
         return;
      }

      Object[] colors2 = new Object[len];
      int[] lineStyles2 = new int[len];
      float[] lineWidths2 = new float[len];
      int[] pointStyles2 = new int[len];
      Image[] barImages2 = new Image[len];
      int[] trendlines2 = new int[len];

      // Growing keeps every existing slot and gives new slots the same defaults as the
      // constructor.
      if(colors.length < len) {
         System.arraycopy(colors, 0, colors2, 0, colors.length);
         System.arraycopy(lineStyles, 0, lineStyles2, 0, colors.length);
         System.arraycopy(lineWidths, 0, lineWidths2, 0, colors.length);
         System.arraycopy(pointStyles, 0, pointStyles2, 0, colors.length);
         System.arraycopy(barImages, 0, barImages2, 0, colors.length);
         System.arraycopy(trendlines, 0, trendlines2, 0, colors.length);

         // j starts at the old length, so when that is at least defaultPointStyles.length the
         // first new slot restarts the cycle at index 0. Growing 50 to 60 with eleven defaults
         // gives slot 50 style 900, where the constructor gave slot 50 index 50 % 11 = 6, style
         // 906.
         for(int i = colors.length, j = colors.length; i < len; i++, j++) {
            colors2[i] = Tool.getColor(i);

            lineStyles2[i] = StyleConstants.THIN_LINE;
            lineWidths2[i] = 1;

            pointStyles2[i] = defaultPointStyles[j >= defaultPointStyles.length ? (j = 0) : j];

            barImages2[i] = null;
            trendlines2[i] = 0;
         }
      }
      else if(colors.length > len) {
         // Shrinking drops the settings of series at index len and above. Growing again later
         // fills those slots with defaults, not the old values.
         System.arraycopy(colors, 0, colors2, 0, len);
         System.arraycopy(lineStyles, 0, lineStyles2, 0, len);
         System.arraycopy(lineWidths, 0, lineWidths2, 0, len);
         System.arraycopy(pointStyles, 0, pointStyles2, 0, len);
         System.arraycopy(barImages, 0, barImages2, 0, len);
         System.arraycopy(trendlines, 0, trendlines2, 0, len);
      }

      colors = colors2;
      lineStyles = lineStyles2;
      lineWidths = lineWidths2;
      pointStyles = pointStyles2;
      barImages = barImages2;
      trendlines = trendlines2;
   }

   /**
    *Make a copy of this object.
    *@return the cloned object.
    */
   public Object clone() {
      try {
         // super.clone copies fields shallowly, so each array is replaced with its own copy.
         // Without this, setColor or setLineStyle on the clone would also change this descriptor.
         PlotDescriptor pd = (PlotDescriptor) super.clone();

         // Only the arrays are copied. The Image, Paint, ChartTarget and Format objects they hold
         // are shared with the original.
         pd.barImages = new Image[barImages.length];
         System.arraycopy(barImages, 0, pd.barImages, 0, barImages.length);

         pd.colors = new Object[colors.length];
         System.arraycopy(colors, 0, pd.colors, 0, colors.length);

         pd.lineStyles = new int[lineStyles.length];
         System.arraycopy(lineStyles, 0, pd.lineStyles, 0, lineStyles.length);

         pd.lineWidths = new float[lineWidths.length];
         System.arraycopy(lineWidths, 0, pd.lineWidths, 0, lineWidths.length);

         pd.pointStyles = new int[pointStyles.length];
         System.arraycopy(pointStyles, 0, pd.pointStyles, 0,
                          pointStyles.length);

         // A new list, so adding or removing targets on the clone leaves this one alone. The
         // ChartTarget entries themselves are shared.
         pd.targets = new ArrayList(targets);

         pd.trendlines = new int[trendlines.length];
         System.arraycopy(trendlines, 0, pd.trendlines, 0, trendlines.length);

         return pd;
      }
      catch(Exception e) {
         // Any failure is logged and null is returned, so callers must allow for a null clone.
         ReportLog.print(e, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Get the trendline style
    */
   public int getTrendline(int i) {
      return trendlines[i % trendlines.length];
   }

   /**
    * Set the trendline style
    */
   public void setTrendline(int i, int trendline) {
      trendlines[i % trendlines.length] = trendline;
   }

   /**
    * Check if the background only affects the plot area.
    */
   public boolean isBackgroundPlotOnly() {
      return backgroundPlotOnly;
   }

   /**
    * Set if the background only affects the plot area.
    */
   public void setBackgroundPlotOnly(boolean only) {
      backgroundPlotOnly = only;
   }

   /**
    * Get the number of targets on the plot.
    */
   public int getTargetCount() {
      return targets.size();
   }

   /**
    * Get the target at the specified index.
    */
   public ChartTarget getTargetAt(int index) {
      return (ChartTarget) targets.get(index);
   }

   /**
    * Add a target onto the plot.
    */
   public void addTarget(ChartTarget prop) {
      targets.add(prop);
   }

   /**
    * Remove a target.
    */
   public void removeTarget(ChartTarget prop) {
      targets.remove(prop);
   }

   /**
    * Clear all the targets.
    */
   public void clearTargets() {
      targets.clear();
   }

   /**
    * Get value rotation angle.
    */
   public double getValueRotation() {
      return valueRotation;
   }

   /**
    * Set value rotation angle.
    */
   public void setValueRotation(double angle) {
      this.valueRotation = angle;
   }

   /**
    * Get if using unique point styles.
    */
   public boolean isUniquePointStyles() {
      return uniquePointStyles;
   }

   /**
    * Write the xml format of this descriptor.
    *
    * @param writer the specified <tt>PrintWriter</tt> writes out the xml content.
    */
   public void writeXML(PrintWriter writer) {
      // Attributes go inside the opening tag and child elements after it. parseXML reads them back
      // through the same two steps.
      writer.print("<plotDescriptor");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.print("</plotDescriptor>");
   }

   /**
    * Write attribute info to xml.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" barAsOneDataset=\"" + barAsOneDataset + "\"");
      writer.print(" barBorder=\"" + barBorder + "\"");
      writer.print(" gap=\"" + gap + "\"");
      writer.print(" gridSize=\"" + gridSize + "\"");
      writer.print(" groupBarGap=\"" + groupBarGap + "\"");
      writer.print(" leaderLine=\"" + leaderLine + "\"");
      writer.print(" speedfull=\"" + speedfull + "\"");
      writer.print(" maxBarWidth=\"" + maxBarWidth + "\"");
      writer.print(" pieBorderLineStyle=\"" + pieBorderLineStyle + "\"");
      writer.print(" plotAreaBorder=\"" + plotAreaBorder + "\"");
      writer.print(" showPercentage=\"" + showPercentage + "\"");
      writer.print(" showPieLabels=\"" + showPieLabels + "\"");
      writer.print(" linePoints=\"" + linePoints + "\"");
      writer.print(" showValue=\"" + showValue + "\"");
      writer.print(" valueLabelOffset=\"" + valueLabelOffset + "\"");
      writer.print(" verticalGridStyle=\"" + verticalGridStyle + "\"");
      writer.print(" drawBorder=\"" + drawBorder + "\"");
      writer.print(" backgroundPlotOnly=\"" + backgroundPlotOnly + "\"");
      writer.print(" valueRotation=\"" + valueRotation + "\"");
      writer.print(" blackWhite=\"" + blackWhite + "\"");
      writer.print(" uniquePointStyles=\"" + uniquePointStyles + "\"");

      // numeric properties
      writer.print(" gridStyle=\"" + gridStyle + "\"");
      writer.print(" exploded=\"" + exploded + "\"");
      writer.print(" pointSize=\"" + pointSize + "\"");

      // format
      if(valueFormat != null) {
         // The format is stored as a type plus a pattern. parseAttributes rebuilds it only when
         // valueFormatSpec is present and otherwise sets valueFormat to null.
         writer.print(" valueFormat=\"" +
            Tool.escape(ChartDescriptor.getFormatType(valueFormat)) + "\"");
         writer.print(" valueFormatSpec=\"" +
            Tool.escape(ChartDescriptor.getFormatPattern(valueFormat)) +"\"");
      }
   }

   /**
    *Write the contents info to xml
    */
   protected void writeContents(PrintWriter writer) {
      // gridColor
      if(gridColor != null) {
         writer.print("<gridColor>");
         // getRGB packs alpha with red, green and blue into a signed int, so an opaque color is
         // written as a negative number. parseContents reads it back with Integer.parseInt.
         writer.print("<![CDATA[" + gridColor.getRGB() + "]]>");
         writer.print("</gridColor>");
      }

      // pieBorderColor
      if(pieBorderColor != null) {
         writer.print("<pieBorderColor>");
         writer.print("<![CDATA[" + pieBorderColor.getRGB() + "]]>");
         writer.print("</pieBorderColor>");	 
      }

      if(verticalGridColor != null) {
         writer.print("<verticalGridColor>");
         writer.print("<![CDATA[" + verticalGridColor.getRGB() + "]]>");
         writer.print("</verticalGridColor>");
      }

      // array<int>: lineStyles
      if(lineStyles != null && lineStyles.length > 0) {
         writer.print("<lineStyles>");
         for(int i = 0; i < lineStyles.length; i++) {
            writer.print("<lineStyle>");
            writer.print("<![CDATA[" + lineStyles[i] + "]]>");
            writer.print("</lineStyle>");
         }
         writer.println("</lineStyles>");
      }

      // array<float>: lineWidths
      if(lineWidths != null && lineWidths.length > 0) {
         writer.print("<lineWidths>");
         for(int i = 0; i < lineWidths.length; i++) {
            writer.print("<lineWidth>");
            writer.print("<![CDATA[" + lineWidths[i] + "]]>");
            writer.print("</lineWidth>");
         }
         writer.println("</lineWidths>");
      }

      // array<int>: pointStyles
      if(pointStyles != null && pointStyles.length > 0) {
         writer.print("<pointStyles>");
         for(int i = 0; i < pointStyles.length; i++) {
            writer.print("<pointStyle>");
            writer.print("<![CDATA[" + pointStyles[i] + "]]>");
            writer.print("</pointStyle>");
         }
         writer.println("</pointStyles>");
      }

      // The default cycle is saved too, because parseContents falls back to it for point styles
      // and can replace it.
      if(defaultPointStyles != null && defaultPointStyles.length > 0) {
         writer.print("<defaultPointStyles>");
         for(int i = 0; i < defaultPointStyles.length; i++) {
            writer.print("<defaultPointStyle>");
            writer.print("<![CDATA[" + defaultPointStyles[i] + "]]>");
            writer.print("</defaultPointStyle>");
         }
         writer.println("</defaultPointStyles>");
      }

      if(trendlines != null && trendlines.length > 0) {
         writer.print("<trendlines>");
         for(int i = 0; i < trendlines.length; i++) {
            writer.print("<trendline>");
            writer.print("<![CDATA[" + trendlines[i] + "]]>");
            writer.print("</trendline>");
         }
         writer.println("</trendlines>");
      }

      // array<ChartTarget>: targets
      if(targets != null && targets.size() > 0) {
         writer.print("<targets>");
	 
         for(int i = 0; i < targets.size(); i++) {
            ChartTarget ct = (ChartTarget)targets.get(i);
            ct.writeXML(writer);
         }
         writer.println("</targets>");
      }
      // array<color> or array<pattern>: colors
      if(colors != null && colors.length > 0) {
         writer.print("<colors>");
         for(int i = 0; i < colors.length; i++) {
            Object o = colors[i];
            writer.print("<color>");
            if(o instanceof Color) {
               writer.print("<![CDATA[" + ((Color)o).getRGB() + "]]>");
            }
            // pattern?
            else if(o instanceof Paint) {
               // A Paint is written as "pattern" plus its index only when it equals one of
               // Tool.getPaint(0) to Tool.getPaint(19). Any other Paint, such as a TexturePaint
               // made from an image, leaves the color element empty.
               for(int k = 0; k < 20; k++) {
                  if(o.equals(Tool.getPaint(k))) {
                     writer.print("<![CDATA[pattern" + k + "]]>");
                     break;
                  }
               }
            }
            else if(o == null) {
               // When read back, this text counts as absent and parseContents leaves that slot's
               // current color in place.
               writer.print("<![CDATA[null]]>");
            }
            else {
               writer.print("<![CDATA[" + 0x101010 + "]]>");
            }
            writer.print("</color>");
         }
         writer.println("</colors>");
      }
   }

   /**
    * Parse the xml format of this descriptor.
    *
    * @param tag the specified xml Element.
    */
   public void parseXML(Element tag) throws Exception {
      // Attributes are parsed first, then child elements. The two steps set separate fields.
      parseAttributes(tag);
      parseContents(tag); 
   }

   /**
    * Parse attribute in xml.
    */
   protected void parseAttributes(Element tag) {
      String valueFormatSpec;

      if((valueFormatSpec = Tool.getAttribute(tag, "valueFormatSpec")) != null) {
         valueFormat = ChartDescriptor.getFormat(Tool.getAttribute(tag,
            "valueFormat"), valueFormatSpec);
      }
      else {
         valueFormat = null;
      }

      // A missing boolean attribute parses as false, not as the field default. barAsOneDataset and
      // showPieLabels, which start true, become false when absent. showPercentage and showValue
      // are taken as written, without the exclusivity the setters apply.
      String val = null;

      // boolean
      barAsOneDataset = "true".equals(Tool.getAttribute(tag, "barAsOneDataset"));
      barBorder = "true".equals(Tool.getAttribute(tag, "barBorder"));
      leaderLine = "true".equals(Tool.getAttribute(tag, "leaderLine"));
      speedfull = "true".equals(Tool.getAttribute(tag, "speedfull"));
      plotAreaBorder = "true".equals(Tool.getAttribute(tag, "plotAreaBorder"));
      showPercentage = "true".equals(Tool.getAttribute(tag, "showPercentage"));
      showPieLabels = "true".equals(Tool.getAttribute(tag, "showPieLabels"));
      linePoints = "true".equals(Tool.getAttribute(tag, "linePoints"));
      showValue = "true".equals(Tool.getAttribute(tag, "showValue"));
      drawBorder = "true".equals(Tool.getAttribute(tag, "drawBorder"));
      backgroundPlotOnly = "true".equals(Tool.getAttribute(tag, "backgroundPlotOnly"));
      blackWhite = "true".equals(Tool.getAttribute(tag, "blackWhite"));
      uniquePointStyles = "true".equals(Tool.getAttribute(tag, "uniquePointStyles"));

      // int
      val = Tool.getAttribute(tag, "gap");
      // A missing, "null" or "undefined" number falls back to a fixed default. Any other
      // non-numeric text throws NumberFormatException out of parseXML.
      gap = isNumberValueNull(val) ? 2 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "gridSize");
      gridSize = isNumberValueNull(val) ? 20 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "groupBarGap");
      groupBarGap = isNumberValueNull(val) ? 0 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "maxBarWidth");
      maxBarWidth = isNumberValueNull(val) ? 50 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "pieBorderLineStyle");
      pieBorderLineStyle= isNumberValueNull(val) ? 0 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "valueLabelOffset");
      valueLabelOffset = isNumberValueNull(val) ? 3 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "verticalGridStyle");
      verticalGridStyle= isNumberValueNull(val) ? 0 : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "gridStyle");
      // The fallback DOT_LINE differs from the field initializer THIN_LINE. A document without gridStyle
      // therefore gives a different grid style than a new descriptor.
      gridStyle = isNumberValueNull(val) ? StyleConstants.DOT_LINE : Integer.parseInt(val);
	 
      val = Tool.getAttribute(tag, "exploded");
      exploded = isNumberValueNull(val) ? 42 : Integer.parseInt(val);

      // double
      val = Tool.getAttribute(tag, "valueRotation");
      valueRotation = isNumberValueNull(val) ? 0 : Double.parseDouble(val);
	 
      // float
      val = Tool.getAttribute(tag, "pointSize");
      pointSize = isNumberValueNull(val) ? 6 : Float.parseFloat(val);
   }

   private boolean isNumberValueNull(String str){
      // The literal words null and undefined are treated the same as a missing value.
      return str == null || str.equals("null") || str.equals("undefined");
   }

   /**
    * Parse contents in xml.
    */
   protected void parseContents(Element tag) throws Exception {
      Element child = null;
      NodeList list = null;

      if((child = Tool.getChildNodeByTagName(tag,"gridColor")) != null) {
         String val = Tool.getValue(child);
         // new Color(int) ignores the alpha byte, so a color read here is always opaque, whatever
         // alpha getRGB wrote. A "null" value gives black.
         gridColor = isNumberValueNull(val) ? Color.black : new Color(Integer.parseInt(val));
      }
      if((child = Tool.getChildNodeByTagName(tag,"pieBorderColor")) != null) {
         String val = Tool.getValue(child);
         pieBorderColor = isNumberValueNull(val) ? Color.black : 	new Color(Integer.parseInt(val));
      }
      if((child = Tool.getChildNodeByTagName(tag,"verticalGridColor")) != null){
         String val = Tool.getValue(child);
         verticalGridColor = isNumberValueNull(val) ? Color.black : new Color(Integer.parseInt(val));
      }

      // Each array read here takes the length of its XML list, not colors.length. After parsing,
      // the per-series arrays can differ in length.
      if((child = Tool.getChildNodeByTagName(tag,"lineStyles")) != null) {
         list = Tool.getChildNodesByTagName(child,"lineStyle");

         if(list != null && list.getLength() > 0) {
            lineStyles = new int[list.getLength()];

            for(int i = 0; i < list.getLength(); i++) {
               String val = Tool.getValue(list.item(i));
               lineStyles[i] = isNumberValueNull(val) ? StyleConstants.THIN_LINE : Integer.parseInt(val);
            }
         }
      }

      if((child = Tool.getChildNodeByTagName(tag,"lineWidths")) != null) {
         list = Tool.getChildNodesByTagName(child,"lineWidth");
			
         if(list != null && list.getLength() > 0) {
            lineWidths = new float[list.getLength()];
				
            for(int i = 0; i < list.getLength(); i++) {
               String val = Tool.getValue(list.item(i));
               lineWidths[i] = isNumberValueNull(val) ? 1 : Float.parseFloat(val);
            }
         }
      }

      if((child = Tool.getChildNodeByTagName(tag,"pointStyles")) != null) {
         list = Tool.getChildNodesByTagName(child,"pointStyle");
			
         if(list != null && list.getLength() > 0) {
            pointStyles = new int[list.getLength()];
				
            for(int i = 0; i < list.getLength(); i++) {
               String val = Tool.getValue(list.item(i));
               // pointStyles is parsed before defaultPointStyles, so this fallback uses the cycle
               // held before this parse. It indexes that cycle without wrapping, so a "null" entry
               // at or past defaultPointStyles.length throws ArrayIndexOutOfBoundsException.
               pointStyles[i] = isNumberValueNull(val) ? defaultPointStyles[i] : 	Integer.parseInt(val);
            }
         }
      }

      if((child = Tool.getChildNodeByTagName(tag,"defaultPointStyles")) != null){
         list = Tool.getChildNodesByTagName(child,"defaultPointStyle");
			
         if(list != null && list.getLength() > 0) {
            defaultPointStyles = new int[list.getLength()];
				
            for(int i = 0; i < list.getLength(); i++) {
               defaultPointStyles[i] = Integer.parseInt(Tool.getValue(list.item(i)));
            }
         }
      }

      if((child = Tool.getChildNodeByTagName(tag,"trendlines")) != null){
         list = Tool.getChildNodesByTagName(child,"trendline");
	 
         if(list != null && list.getLength() > 0) {
            trendlines = new int[list.getLength()];
	
            for(int i = 0; i < list.getLength(); i++) {
               String val = Tool.getValue(list.item(i));
               trendlines[i] = isNumberValueNull(val) ? 0 : Integer.parseInt(val);
            }
         }
      }

      if((child = Tool.getChildNodeByTagName(tag,"targets")) != null) {
         list = Tool.getChildNodesByTagName(child,"chartTarget");
	 
         // An absent or empty targets element keeps the current targets. Only a non-empty list
         // replaces them.
         if(list != null && list.getLength() > 0) {
            targets = new ArrayList();
	 
            for(int i = 0; i < list.getLength(); i++) {
               Element e = (Element)list.item(i);
               ChartTarget ct = new ChartTarget();
               ct.parseXML(e);
               targets.add(ct);
            }
         } 
      }

      if((child = Tool.getChildNodeByTagName(tag,"colors")) != null) {
         list = Tool.getChildNodesByTagName(child,"color");
			
         if(list != null && list.getLength() > 0) {
            // colors is not reallocated and entry i is written in place. The array must already
            // have at least as many slots as there are color elements, and slots past the list
            // keep their values.
            for(int i = 0; i < list.getLength(); i++) {
               String val = Tool.getValue(list.item(i));
					
               if(val != null) {
                  if(val.startsWith("pattern")) {
                     // The text after "pattern" must parse as an int, or NumberFormatException is
                     // thrown.
                     int index = Integer.parseInt(val.substring("pattern".length()));						
                     colors[i] = Tool.getPaint(index);
                  } 
                  else {
                     // A "null" or "undefined" entry leaves the slot unchanged rather than setting
                     // it to null.
                     val = isNumberValueNull(val) ? null : val;
						
                     if(val != null) {
                        colors[i] = new Color(Integer.parseInt(val));
                     }
                  }
               }
            }
         }
      }
   }

   public void setUniquePointStyles(boolean uniquePointStyles) {
      this.uniquePointStyles = uniquePointStyles;
   }

   /**
    * Get default point styles.
    */
   public int[] getDefaultPointStyles() {
      return defaultPointStyles;
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      // Default fields come first, then colors, the same order writeObject uses. Reading in
      // another order breaks the stream.
      in.defaultReadObject();
      colors = (Object[]) in.readObject();

      // convert Integer index to painting
      if(colors != null) {
         for(int i = 0; i < colors.length; i++) {
            if(colors[i] instanceof Integer) {
               // Integer entries are pattern indexes saved by writeObject and are turned back into
               // the matching Paint.
               colors[i] = Tool.getPaint((Integer) colors[i]);
            }
         }
      }
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      Object[] colors2 = colors;

      if(colors != null) {
         // The copy is edited, not colors, so the live array keeps its Paint objects after
         // serialization.
         colors2 = colors.clone();

         // replace known paintings by their index
         for(int i = 0; i < colors.length; i++) {
            if(colors[i] != null && !(colors[i] instanceof Color)) {
               // Only paints equal to Tool.getPaint(0) through Tool.getPaint(27) become indexes.
               // Colors and any other values are written unchanged.
               for(int j = 0; j < 28; j++) {
                  if(colors[i].equals(Tool.getPaint(j))) {
                     colors2[i] = new Integer(j);
                     break;
                  }
               }
            }
         }
      }

      out.writeObject(colors2);
   }

   private boolean barAsOneDataset = true;
   private boolean barBorder = false;
   /**
    * Transient because it can hold Paint objects; writeObject and readObject write and read it by
    * hand.
    */
   private transient Object[] colors = null;
   private int gap = 2;
   private int gridStyle = StyleConstants.THIN_LINE;
   private Color gridColor = new Color(0xe6, 0xe6, 0xe6);
   private int gridSize = 20;
   private int groupBarGap = 0;
   private boolean leaderLine = false;
   private int exploded = 42;
   private boolean speedfull = false;
   private int[] lineStyles = null;
   private float[] lineWidths = null;
   private int maxBarWidth = 50;
   private Color pieBorderColor = Color.lightGray;
   private int pieBorderLineStyle = 0;
   private boolean plotAreaBorder = false;
   private float pointSize = 6;
   private int[] pointStyles = null;
   /**
    * This cycle fills pointStyles in the constructor and setSize, and supplies the fallback for
    * "null" point styles in parseContents.
    */
   private int[] defaultPointStyles =
   {900,903,901,902,904,905,906,907,908,909,910};
   private boolean showPercentage = false;
   private boolean showPieLabels = true;
   private boolean showValue = false;
   private boolean linePoints = false;
   private Format valueFormat = null;
   private int valueLabelOffset = 3;
   private int verticalGridStyle = 0;
   private Color verticalGridColor = Color.black;
   private boolean drawBorder = false;
   private Image[] barImages = null;
   private int[] trendlines = null;
   private boolean backgroundPlotOnly = false;
   /**
    * Holds ChartTarget entries only; getTargetAt casts each element to ChartTarget.
    */
   private ArrayList targets = new ArrayList();
   private double valueRotation = 0;
   private boolean blackWhite = false;
   private boolean uniquePointStyles = false;
}
