package fendato.report.chart;

import fendato.report.ReportLog;
import fendato.report.StyleConstants;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.Format;

import org.w3c.dom.Element;

/**
 * CoordDescriptor describes descriptive properties for a chart's
 * coordinates.
 *
 */
public class CoordDescriptor implements Cloneable, Serializable, XMLSerializable {
   /**
    * Get the axis line style.
    */
   public int getAxisLineStyle() {
      return axisLineStyle;
   }

   /**
    * Set the axis line style.
    */
   public void setAxisLineStyle(int style) {
      this.axisLineStyle = style;
   }

   /**
    * Get the starting dataset index which is tied to the first of the
    * secondary axis of this dataset.
    */
   public int getFirstDatasetOfSecondaryAxis() {
      return firstDatasetOfSecondaryAxis;
   }

   /**
    * Set the starting dataset index which is tied to the first of the
    * secondary axis of this dataset.
    */
   public void setFirstDatasetOfSecondaryAxis(int i) {
      // The value 0 is stored as -1, the same value the field starts with. Other values, including
      // negatives, pass through unchanged.
      if(i == 0) {
         i = -1;
      }

      firstDatasetOfSecondaryAxis = i;
   }

   /**
    * Gets the increment along y axis.
    */
   public Number getIncrement() {
      return increment;
   }

   /**
    * Sets the increment along y axis.
    */
   public void setIncrement(Number increment) {
      this.increment = increment;
   }

   /**
    * Checks whether the x axis is logarithmic scale.
    */
   public boolean isLogarithmicXScale() {
      return logarithmicXScale;
   }

   /**
    * Sets whether the x axis is logarithmic scale.
    */
   public void setLogarithmicXScale(boolean logarithmicXScale) {
      this.logarithmicXScale = logarithmicXScale;
   }

   /**
    * Checks whether the y axis is logarithmic scale.
    */
   public boolean isLogarithmicYScale() {
      return logarithmicYScale;
   }

   /**
    * Sets whether the y axis is logarithmic scale.
    */
   public void setLogarithmicYScale(boolean logarithmicYScale) {
      this.logarithmicYScale = logarithmicYScale;
   }

   /**
    * Checks whether the Z axis is logarithmic scale.
    */
   public boolean isLogarithmicZScale() {
      return logarithmicZScale;
   }

   /**
    * Sets whether the Z axis is logarithmic scale.
    */
   public void setLogarithmicZScale(boolean logarithmicZScale) {
      this.logarithmicZScale = logarithmicZScale;
   }

   /**
    * Gets the maximum value to display on y axis.
    */
   public Number getMaximum() {
      return maximum;
   }

   /**
    * Sets the maximum value to display on y axis.
    */
   public void setMaximum(Number maximum) {
      this.maximum = maximum;
   }

   /**
    * Gets the minimum value to display on y axis.
    */
   public Number getMinimum() {
      return minimum;
   }

   /**
    * Sets the minimum value to display on y axis.
    */
   public void setMinimum(Number minimum) {
      this.minimum = minimum;
   }

   /**
    * Gets the minor increment along y axis.
    */
   public Number getMinorIncrement() {
      return minorIncrement;
   }

   /**
    * Sets the minor increment along y axis.
    */
   public void setMinorIncrement(Number minorIncrement) {
      this.minorIncrement = minorIncrement;
   }

   /**
    * Get the precision.
    */
   public int getPrecision() {
      return precision;
   }

   /**
    * Set the precision.
    */
   public void setPrecision(int precision) {
      this.precision = precision;
   }

   /**
    * Gets the increment along y2 axis.
    */
   public Number getSecondaryIncrement() {
      return secondaryIncrement;
   }

   /**
    * Sets the increment along y2 axis.
    */
   public void setSecondaryIncrement(Number secondaryIncrement) {
      this.secondaryIncrement = secondaryIncrement;
   }

   /**
    * Checks whether the secondary y axis is logarithmic scale.
    */
   public boolean isSecondaryLogarithmicYScale() {
      return secondaryLogarithmicYScale;
   }

   /**
    * Sets whether the y2 axis is logarithmic scale.
    */
   public void setSecondaryLogarithmicYScale(boolean secondaryLogarithmicYScale) {
      this.secondaryLogarithmicYScale = secondaryLogarithmicYScale;
   }

   /**
    * Gets the maximum value to display on y2 axis.
    */
   public Number getSecondaryMaximum() {
      return secondaryMaximum;
   }

   /**
    * Sets the maximum value to display on y2 axis.
    */
   public void setSecondaryMaximum(Number secondaryMaximum) {
      this.secondaryMaximum = secondaryMaximum;
   }

   /**
    * Gets the minimum value to display on y2 axis.
    */
   public Number getSecondaryMinimum() {
      return secondaryMinimum;
   }

   /**
    * Sets the minimum value to display on y2 axis.
    */
   public void setSecondaryMinimum(Number secondaryMinimum) {
      this.secondaryMinimum = secondaryMinimum;
   }

   /**
    * Gets the minor increment along y2 axis.
    */
   public Number getSecondaryMinorIncrement() {
      return secondaryMinorIncrement;
   }

   /**
    * Sets the minor increment along y2 axis.
    */
   public void setSecondaryMinorIncrement(Number secondaryMinorIncrement) {
      this.secondaryMinorIncrement = secondaryMinorIncrement;
   }

   /**
    * Get the current y2 axis format.
    */
   public Format getSecondaryYAxisFormat() {
      return secondaryYAxisFormat;
   }

   /**
    * Set the y2 axis format.
    */
   public void setSecondaryYAxisFormat(Format fmt) {
      secondaryYAxisFormat = fmt;
   }

   /**
    * Checks whether to show axis of secondary y axis.
    */
   public boolean isSecondaryYAxisTick() {
      return secondaryYAxisTick;
   }

   /**
    * Sets whether to show axis of secondary y axis.
    */
   public void setSecondaryYAxisTick(boolean secondaryYAxisTick) {
      this.secondaryYAxisTick = secondaryYAxisTick;
   }

   /**
    * Returns the rotation of the label.
    * The rotation is given in degrees. 0 means the label
    * is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in
    * a clockwise rotation.
    * @return label rotation in degrees.
    */
   public double getSecondaryYLabelRotation() {
      return secondaryYLabelRotation;
   }

   /**
    * Sets the rotation of the label.
    * The rotation is given in degrees. 0 means the label
    * is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in
    * a clockwise rotation.
    * @param rotation label rotation in degrees.
    */
   public void setSecondaryYLabelRotation(double rotation) {
      secondaryYLabelRotation = rotation;
   }

   /**
    * Gets the y axis location on x axis in terms of x axis value.
    */
   public Number getXAxisAt() {
      // While xAxisBottom is true this returns null, whatever was set. The stored xAxisAt is kept,
      // still written to XML, and becomes visible again once xAxisBottom is cleared.
      return xAxisBottom ? null : xAxisAt;
   }

   /**
    * Sets the y axis location on x axis in terms of x axis value.
    */
   public void setXAxisAt(Number xAxisAt) {
      this.xAxisAt = xAxisAt;
   }

   /**
    * Checks whether x axis (category axis) is contacted with other
    * perpendicular axis at the bottom.
    */
   public boolean isXAxisBottom() {
      return xAxisBottom;
   }

   /**
    * Sets whether x axis (category axis) is contacted with other
    * perpendicular axis at the bottom.
    */
   public void setXAxisBottom(boolean xAxisBottom) {
      this.xAxisBottom = xAxisBottom;
   }

   /**
    * Get the current x axis format.
    */
   public Format getXAxisFormat() {
      return xAxisFormat;
   }

   /**
    * Set the x axis format.
    */
   public void setXAxisFormat(Format fmt) {
      xAxisFormat = fmt;
   }

   /**
    * Gets the y axis label location on x axis in terms of x axis value.
    */
   public Number getXAxisLabelAt() {
      // While xAxisLabelBottom is true this returns null. Because that flag starts as true, a
      // freshly built descriptor returns null here even after setXAxisLabelAt. The stored value is
      // kept and serialized.
      return xAxisLabelBottom ? null : xAxisLabelAt;
   }

   /**
    * Sets the y axis label location on x axis in terms of x axis value.
    */
   public void setXAxisLabelAt(Number xAxisLabelAt) {
      this.xAxisLabelAt = xAxisLabelAt;
   }

   /**
    * Checks whether y axis label is contacted with x axis at the bottom.
    */
   public boolean isXAxisLabelBottom() {
      return xAxisLabelBottom;
   }

   /**
    * Sets whether y axis label is contacted with x axis at the bottom.
    */
   public void setXAxisLabelBottom(boolean xAxisLabelBottom) {
      this.xAxisLabelBottom = xAxisLabelBottom;
   }

   /**
    * Get the x axis left gap.
    *
    */
   public float getXAxisLeftGap() {
      return xAxisLeftGap;
   }

   /**
    * Set the x axis left gap.
    */
   public void setXAxisLeftGap(float xAxisLeftGap) {
      // Negative gaps are clamped to 0 and logged at level 3, so the stored gap is never negative
      // when set through this method.
      if(xAxisLeftGap < 0f) {
         ReportLog.print("Axis gap cannot be less than 0, resetting to 0.", ReportLog.WARNING);
         xAxisLeftGap = 0f;
      }

      this.xAxisLeftGap = xAxisLeftGap;
   }

   /**
    * Get the x axis right gap.
    *
    */
   public float getXAxisRightGap() {
      return xAxisRightGap;
   }

   /**
    * Set the x axis right gap.
    */
   public void setXAxisRightGap(float xAxisRightGap) {
      // Same clamp as the left gap: a negative value is logged and replaced with 0.
      if(xAxisRightGap < 0f) {
         ReportLog.print("Axis gap cannot be less than 0, resetting to 0.", ReportLog.WARNING);
         xAxisRightGap = 0f;
      }

      this.xAxisRightGap = xAxisRightGap;
   }

   /**
    * Checks whether to show axis of x axis (category axis).
    */
   public boolean isXAxisTick() {
      return xAxisTick;
   }

   /**
    * Set whether to show axis of x axis (category axis).
    */
   public void setXAxisTick(boolean xAxisTick) {
      this.xAxisTick = xAxisTick;
   }

   /**
    * Gets the increment along x axis.
    */
   public Number getXIncrement() {
      return xIncrement;
   }

   /**
    * Sets the increment along x axis.
    */
   public void setXIncrement(Number xIncrement) {
      this.xIncrement = xIncrement;
   }

   /**
    * Get the x labels rotation (degrees). The rotation is given in degrees.
    * 0 means the label is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in a clockwise rotation.
    */
   public Number getXLabelRotation() {
      return xLabelRotation;
   }

   /**
    * Set the x labels rotation (degrees). The rotation is given in degrees.
    * 0 means the label is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in a clockwise rotation.
    */
   public void setXLabelRotation(Number xLabelRotation) {
      this.xLabelRotation = xLabelRotation;
   }

   /**
    * Gets the maximum value to display on x axis.
    */
   public Number getXMaximum() {
      return xMaximum;
   }

   /**
    * Sets the maximum value to display on x axis.
    */
   public void setXMaximum(Number xMaximum) {
      this.xMaximum = xMaximum;
   }

   /**
    * Gets the minimum value to display on x axis.
    */
   public Number getXMinimum() {
      return xMinimum;
   }

   /**
    * Sets the minimum value to display on x axis.
    */
   public void setXMinimum(Number xMinimum) {
      this.xMinimum = xMinimum;
   }

   /**
    * Gets the minor increment along x axis.
    */
   public Number getXMinorIncrement() {
      return xMinorIncrement;
   }

   /**
    * Sets the minor increment along x axis.
    */
   public void setXMinorIncrement(Number xMinorIncrement) {
      this.xMinorIncrement = xMinorIncrement;
   }

   /**
    * Get the current y axis format.
    */
   public Format getYAxisFormat() {
      return yAxisFormat;
   }

   /**
    * Set the y axis format.
    */
   public void setYAxisFormat(Format fmt) {
      yAxisFormat = fmt;
   }

   /**
    * Checks whether to show axis of y axis.
    */
   public boolean isYAxisTick() {
      return yAxisTick;
   }

   /**
    * Sets whether to show axis of y axis.
    */
   public void setYAxisTick(boolean yAxisTick) {
      this.yAxisTick = yAxisTick;
   }

   /**
    * Returns the rotation of the label.
    * The rotation is given in degrees. 0 means the label
    * is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in
    * a clockwise rotation.
    * @return label rotation in degrees.
    */
  public double getYLabelRotation() {
     return yLabelRotation;
  }

    /**
     * Sets the rotation of the label.
     * The rotation is given in degrees. 0 means the label
     * is draw horizontal, increasing values result in a
     * counter clockwise rotation and decreasing values in
     * a clockwise rotation.
     * @param rotation label rotation in degrees.
     */
  public void setYLabelRotation(double rotation) {
     yLabelRotation = rotation;
  }

   /**
    * Get the current z axis format.
    */
   public Format getZAxisFormat() {
      return zAxisFormat;
   }

   /**
    * Set the z axis format.
    */
   public void setZAxisFormat(Format zFmt) {
      zAxisFormat = zFmt;
   }

   /**
    * Checks whether to show axis of z axis.
    */
   public boolean isZAxisTick() {
      return zAxisTick;
   }

   /**
    * Sets whether to show axis of z axis.
    */
   public void setZAxisTick(boolean zAxisTick) {
      this.zAxisTick = zAxisTick;
   }

   /**
    * Gets the increment along z axis.
    */
   public Number getZIncrement() {
      return zIncrement;
   }

   /**
    * Sets the increment along z axis.
    */
   public void setZIncrement(Number zIncrement) {
      this.zIncrement = zIncrement;
   }

   /**
    * Returns the rotation of the label.
    * The rotation is given in degrees. 0 means the label
    * is draw horizontal, increasing values result in a
    * counter clockwise rotation and decreasing values in
    * a clockwise rotation.
    * @return label rotation in degrees.
    */
  public double getZLabelRotation() {
     return zLabelRotation;
  }

    /**
     * Sets the rotation of the label.
     * The rotation is given in degrees. 0 means the label
     * is draw horizontal, increasing values result in a
     * counter clockwise rotation and decreasing values in
     * a clockwise rotation.
     * @param rotation label rotation in degrees.
     */
  public void setZLabelRotation(double rotation) {
     zLabelRotation = rotation;
  }

   /**
    * Gets the maximum value to display on z axis.
    */
   public Number getZMaximum() {
      return zMaximum;
   }

   /**
    * Sets the maximum value to display on z axis.
    */
   public void setZMaximum(Number zMaximum) {
      this.zMaximum = zMaximum;
   }

   /**
    * Gets the minimum value to display on z axis.
    */
   public Number getZMinimum() {
      return zMinimum;
   }

   /**
    * Sets the minimum value to display on z axis.
    */
   public void setZMinimum(Number zMinimum) {
      this.zMinimum = zMinimum;
   }

   /**
    * Gets the minor increment along z axis.
    */
   public Number getZMinorIncrement() {
      return zMinorIncrement;
   }

   /**
    * Sets the minor increment along z axis.
    */
   public void setZMinorIncrement(Number zMinorIncrement) {
      this.zMinorIncrement = zMinorIncrement;
   }

   /**
    * Checks whether to hide labels of x axis (category axis).
    */
   public boolean isHideXLabels() {
      return hideXLabels;
   }

   /**
    * Sets whether to hide labels of x axis (category axis).
    */
   public void setHideXLabels(boolean hideXLabels) {
      this.hideXLabels = hideXLabels;
   }

   /**
    * Serialized under the attribute showFullXLabels; like the other flags, it is read back as
    * false when missing.
    */
   public boolean isShowFullXLabels() {
      return showFullXLabels;
   }

   public void setShowFullXLabels(boolean flag) {
      this.showFullXLabels = flag;
   }

   /**
    * Checks whether to hide overlapped labels of x axis (category axis).
    */
   public boolean isHideOverlappedXLabels() {
      return hideOverlappedXLabels;
   }

   /**
    * Sets whether to hide overlapped labels of x axis (category axis).
    */
   public void setHideOverlappedXLabels(boolean hideOverlappedXLabels) {
      this.hideOverlappedXLabels = hideOverlappedXLabels;
   }

   /**
    * Checks whether to hide labels of y axis.
    */
   public boolean isHideYLabels() {
      return hideYLabels;
   }

   /**
    * Sets whether to hide labels of y axis.
    */
   public void setHideYLabels(boolean hideYLabels) {
      this.hideYLabels = hideYLabels;
   }

   /**
    * Checks whether to hide labels of secondary y axis.
    */
   public boolean isHideSecondaryYLabels() {
      return hideSecondaryYLabels;
   }

   /**
    * Sets whether to hide labels of secondary y axis.
    */
   public void setHideSecondaryYLabels(boolean hideSecondaryYLabels) {
      this.hideSecondaryYLabels = hideSecondaryYLabels;
   }

   /**
    * Get the preferred size.
    */
   public Dimension getPreferredSize() {
      // This returns the stored Dimension itself, so a caller that changes its width or height
      // changes this descriptor.
      return preferredSize;
   }

   /**
    * Set the preferred size. Null means default.
    */
   public void setPreferredSize(Dimension psize) {
      // Null means the default size is used; null is also the initial value and is not written to
      // XML.
      this.preferredSize = psize;
   }

   /**
    * Get the custom data coordinate.
    *
    */
   public XMLSerializable getCustomCoordObject() {
      return customCoordObject;
   }

   /**
    * Set the custom data coord.
    */
   public void setCustomCoordObject(XMLSerializable cj) {
      this.customCoordObject = cj;
   }


   /**
    * Clones this coord descriptor object.
    */
   @Override
   public Object clone() {
      try {
         // The copy is shallow. Format, Dimension and the custom coord object are shared with the
         // clone, so mutating one of them through either object affects both. Because this class
         // implements Cloneable, Object.clone does not throw CloneNotSupportedException, and the
         // null return is not reached through that path.
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Write this descriptor to output streams.
    */
   public void writeXML(PrintWriter pw) {
      // Output has the form <coordDescriptor attrs...> followed by optional child content and the
      // closing tag; parseXML reads it back in the same two parts.
      pw.println("<coordDescriptor");
      writeAttributes(pw);
      pw.println(">");
      writeContents(pw);
      pw.println("</coordDescriptor>");
   }

   /**
    * Write the attributes of this element to output stream.
    */
   protected void writeAttributes(PrintWriter pw) {
      // Null Number fields are printed as the text "null", which isNumberValueNull turns back into
      // null when parsing. For example, maximum == null is written as maximum="null".
      pw.print(" axisLineStyle=\"" + axisLineStyle + "\"");
      pw.print(" firstDatasetOfSecondaryAxis=\"" + firstDatasetOfSecondaryAxis + "\"");
      pw.print(" increment=\"" + increment + "\"");
      pw.print(" logarithmicXScale=\"" + logarithmicXScale + "\"");
      pw.print(" logarithmicYScale=\"" + logarithmicYScale + "\"");
      pw.print(" logarithmicZScale=\"" + logarithmicZScale + "\"");
      pw.print(" maximum=\"" + maximum + "\"");
      pw.print(" minimum=\"" + minimum + "\"");
      pw.print(" minorIncrement=\"" + minorIncrement + "\"");
      pw.print(" precision=\"" + precision + "\"");
      pw.print(" secondaryIncrement=\"" + secondaryIncrement + "\"");
      pw.print(" secondaryLogarithmicYScale=\"" + secondaryLogarithmicYScale + "\"");
      pw.print(" secondaryMaximum=\"" + secondaryMaximum + "\"");
      pw.print(" secondaryMinimum=\"" + secondaryMinimum + "\"");
      pw.print(" secondaryMinorIncrement=\"" + secondaryMinorIncrement + "\"");
      pw.print(" secondaryYAxisTick=\"" + secondaryYAxisTick + "\"");
      pw.print(" secondaryYLabelRotation=\"" + secondaryYLabelRotation + "\"");
      pw.print(" xAxisAt=\"" + xAxisAt + "\"");
      pw.print(" xAxisLabelAt=\"" + xAxisLabelAt + "\"");
      pw.print(" xAxisLabelBottom=\"" + xAxisLabelBottom + "\"");
      pw.print(" xAxisBottom=\"" + xAxisBottom + "\"");
      pw.print(" xAxisLeftGap=\"" + xAxisLeftGap + "\"");
      pw.print(" xAxisRightGap=\"" + xAxisRightGap + "\"");
      pw.print(" xAxisTick=\"" + xAxisTick + "\"");
      pw.print(" xIncrement=\"" + xIncrement + "\"");
      pw.print(" xMaximum=\"" + xMaximum + "\"");
      pw.print(" xMinimum=\"" + xMinimum + "\"");
      pw.print(" xMinorIncrement=\"" + xMinorIncrement + "\"");
      pw.print(" yAxisTick=\"" + yAxisTick + "\"");
      pw.print(" yLabelRotation=\"" + yLabelRotation + "\"");
      pw.print(" zAxisTick=\"" + zAxisTick + "\"");
      pw.print(" zIncrement=\"" + zIncrement + "\"");
      pw.print(" zLabelRotation=\"" + zLabelRotation + "\"");
      pw.print(" zMaximum=\"" + zMaximum + "\"");
      pw.print(" zMinimum=\"" + zMinimum + "\"");
      pw.print(" zMinorIncrement=\"" + zMinorIncrement + "\"");
      pw.print(" hideXLabels=\"" + hideXLabels + "\"");
      pw.print(" hideYLabels=\"" + hideYLabels + "\"");
      pw.print(" hideSecondaryYLabels=\"" + hideSecondaryYLabels + "\"");
      pw.print(" hideOverlappedXLabels=\"" + hideOverlappedXLabels + "\"");
      pw.print(" showFullXLabels=\"" + showFullXLabels + "\"");

      // A null xLabelRotation is omitted rather than printed as "null". On parse the missing
      // attribute yields null either way.
      if(xLabelRotation != null) {
         pw.print(" xLabelRotation=\"" + xLabelRotation + "\"");
      }

      if(preferredSize != null) {
         // Written as "width,height", for example "400,300"; parseAttributes splits it at the
         // first comma.
         pw.print(" preferredSize=\"" + preferredSize.width
                  + "," + preferredSize.height + "\"");
      }

      // Each format is stored as a type plus a pattern, both escaped for the attribute value. When
      // parsing, the pattern attribute decides whether a format is rebuilt.
      if(xAxisFormat != null) {
         pw.print(" xAxisFormat=\"" + Tool.escape(ChartDescriptor.getFormatType(xAxisFormat)) + "\"");
         pw.print(" xAxisFormatSpec=\"" + Tool.escape(ChartDescriptor.getFormatPattern(xAxisFormat)) + "\"");
      }

      if(yAxisFormat != null) {
         pw.print(" yAxisFormat=\"" + Tool.escape(ChartDescriptor.getFormatType(yAxisFormat)) + "\"");
         pw.print(" yAxisFormatSpec=\"" + Tool.escape(ChartDescriptor.getFormatPattern(yAxisFormat)) + "\"");
      }

      if(secondaryYAxisFormat != null) {
         pw.print(" secondaryYAxisFormat=\"" + Tool.escape(ChartDescriptor.getFormatType(secondaryYAxisFormat)) + "\"");
         pw.print(" secondaryYAxisFormatSpec=\"" + Tool.escape(ChartDescriptor.getFormatPattern(secondaryYAxisFormat)) + "\"");
      }

      if(zAxisFormat != null) {
         pw.print(" zAxisFormat=\"" + Tool.escape(ChartDescriptor.getFormatType(zAxisFormat)) + "\"");
         pw.print(" zAxisFormatSpec=\"" + Tool.escape(ChartDescriptor.getFormatPattern(zAxisFormat)) + "\"");
      }
   }

   /**
    * Write the contents of this element to output stream.
    */
   protected void writeContents(PrintWriter pw) {
      if(customCoordObject != null) {
         pw.println("<customCoordObject>");
         // The nested object's own XML goes inside a wrapper element. parseContents reads only the
         // wrapper's first child element, so that element must hold the class name in a "class"
         // attribute.
         customCoordObject.writeXML(pw);
         pw.println("</customCoordObject>");
      }
   }

   /**
    * Parse and load the XML present in the specified DOM element tree.
    */
   public void parseXML(Element rootNode) throws Exception {
      // Attributes are read before contents, the same order writeXML emits them.
      parseAttributes(rootNode);
      parseContents(rootNode);
   }

   /**
    * Parse the attributes of this element.
    */
   protected void parseAttributes(Element tag) {
      // Only the exact text "true" gives true, and a missing attribute gives false rather than the
      // field default. Parsing XML without xAxisTick, yAxisTick, zAxisTick, secondaryYAxisTick,
      // xAxisLabelBottom or hideOverlappedXLabels therefore turns those flags off, even though
      // they start as true.
      logarithmicXScale = "true".equals(Tool.getAttribute(tag, "logarithmicXScale"));
      logarithmicYScale = "true".equals(Tool.getAttribute(tag, "logarithmicYScale"));
      logarithmicZScale = "true".equals(Tool.getAttribute(tag, "logarithmicZScale"));
      secondaryLogarithmicYScale = "true".equals(Tool.getAttribute(tag, "secondaryLogarithmicYScale"));
      secondaryYAxisTick = "true".equals(Tool.getAttribute(tag, "secondaryYAxisTick"));
      xAxisLabelBottom = "true".equals(Tool.getAttribute(tag, "xAxisLabelBottom"));
      xAxisBottom = "true".equals(Tool.getAttribute(tag, "xAxisBottom"));
      xAxisTick = "true".equals(Tool.getAttribute(tag, "xAxisTick"));
      yAxisTick = "true".equals(Tool.getAttribute(tag, "yAxisTick"));
      zAxisTick = "true".equals(Tool.getAttribute(tag, "zAxisTick"));
      hideXLabels = "true".equals(Tool.getAttribute(tag, "hideXLabels"));
      hideYLabels = "true".equals(Tool.getAttribute(tag, "hideYLabels"));
      hideSecondaryYLabels = "true".equals(Tool.getAttribute(tag, "hideSecondaryYLabels"));
      hideOverlappedXLabels = "true".equals(Tool.getAttribute(tag, "hideOverlappedXLabels"));
      showFullXLabels = "true".equals(Tool.getAttribute(tag, "showFullXLabels"));
      String strval = Tool.getAttribute(tag, "precision");
      // Malformed numbers make Integer.parseInt, Double.valueOf or Float.parseFloat throw
      // NumberFormatException out of parseAttributes. Every field assigned above that point is
      // already overwritten, so the object is left partly loaded.
      precision = isNumberValueNull(strval) ? 0 : Integer.parseInt(strval);
      strval = Tool.getAttribute(tag, "axisLineStyle");
      // These fallbacks match the field initializers (precision 0, axisLineStyle THIN_LINE,
      // firstDatasetOfSecondaryAxis -1). A missing attribute therefore restores the initial state.
      axisLineStyle = isNumberValueNull(strval) ? StyleConstants.THIN_LINE : Integer.parseInt(strval);
      strval = Tool.getAttribute(tag, "firstDatasetOfSecondaryAxis");
      // This is assigned directly, not through setFirstDatasetOfSecondaryAxis, so a stored "0"
      // stays 0 instead of being mapped to -1.
      firstDatasetOfSecondaryAxis = isNumberValueNull(strval) ? -1 : Integer.parseInt(strval);
      strval = Tool.getAttribute(tag, "increment");
      // Every optional Number is read back as a Double whatever its original type. An Integer 5 is
      // written as "5" and comes back as Double 5.0.
      increment = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "maximum");
      maximum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "minimum");
      minimum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "minorIncrement");
      minorIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "secondaryIncrement");
      secondaryIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "secondaryMaximum");
      secondaryMaximum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "secondaryMinimum");
      secondaryMinimum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "secondaryMinorIncrement");
      secondaryMinorIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xAxisLabelAt");
      xAxisLabelAt = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xAxisAt");
      xAxisAt = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xIncrement");
      xIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xMaximum");
      xMaximum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xMinimum");
      xMinimum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "xMinorIncrement");
      xMinorIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "zIncrement");
      zIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "zMaximum");
      zMaximum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "zMinimum");
      zMinimum = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "zMinorIncrement");
      zMinorIncrement = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "secondaryYLabelRotation");
      // The primitive rotations fall back to 0.0, while xLabelRotation, a Number, falls back to
      // null.
      secondaryYLabelRotation = isNumberValueNull(strval) ? 0.0d : Double.parseDouble(strval);
      strval = Tool.getAttribute(tag, "xLabelRotation");
      xLabelRotation = isNumberValueNull(strval) ? null : Double.valueOf(strval);
      strval = Tool.getAttribute(tag, "zLabelRotation");
      zLabelRotation = isNumberValueNull(strval) ? 0.0d : Double.parseDouble(strval);
      strval = Tool.getAttribute(tag, "yLabelRotation");
      yLabelRotation = isNumberValueNull(strval) ? 0.0d : Double.parseDouble(strval);
      strval = Tool.getAttribute(tag, "xAxisLeftGap");
      // Assigned directly, so a negative gap in XML is kept as is; the clamp in setXAxisLeftGap
      // and setXAxisRightGap does not run here.
      xAxisLeftGap = isNumberValueNull(strval) ? 2f : Float.parseFloat(strval);
      strval = Tool.getAttribute(tag, "xAxisRightGap");
      xAxisRightGap = isNumberValueNull(strval) ? 0f : Float.parseFloat(strval);
      String fmt;

      // A format is rebuilt only when its Spec attribute is present. The type attribute is passed
      // as read, so it may be null if only the spec was written.
      if((fmt = Tool.getAttribute(tag, "xAxisFormatSpec")) != null) {
         setXAxisFormat(ChartDescriptor.getFormat(
            Tool.getAttribute(tag, "xAxisFormat"), fmt));
      }
      else {
         // Clearing explicitly means re-parsing into an existing object does not leave a format
         // from before.
         setXAxisFormat(null);
      }

      if((fmt = Tool.getAttribute(tag, "yAxisFormatSpec")) != null) {
         setYAxisFormat(ChartDescriptor.getFormat(
            Tool.getAttribute(tag, "yAxisFormat"), fmt));
      }
      else {
         setYAxisFormat(null);
      }

      if((fmt = Tool.getAttribute(tag, "secondaryYAxisFormatSpec")) != null) {
         setSecondaryYAxisFormat(ChartDescriptor.getFormat(
            Tool.getAttribute(tag, "secondaryYAxisFormat"), fmt));
      }
      else {
         setSecondaryYAxisFormat(null);
      }

      if((fmt = Tool.getAttribute(tag, "zAxisFormatSpec")) != null) {
         setZAxisFormat(ChartDescriptor.getFormat(
            Tool.getAttribute(tag, "zAxisFormat"), fmt));
      }
      else {
         setZAxisFormat(null);
      }

      // A missing preferredSize attribute leaves the current value untouched, unlike the other
      // fields, which are reset on every parse. "400,300" becomes Dimension(400, 300), split at
      // the first comma.
      if((fmt = Tool.getAttribute(tag, "preferredSize")) != null) {
         // Input without a comma makes substring(0, -1) throw, and so does a non-integer part.
         // Either exception is swallowed, so preferredSize keeps whatever it held before.
         try {
            preferredSize = new Dimension(
               (new Integer(fmt.substring(0, fmt.indexOf(',')))).intValue(),
               (new Integer(fmt.substring(fmt.indexOf(',') + 1))).intValue());
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * These markers stand for "no value", and "null" is exactly what writeAttributes prints for a
    * null Number. Since "NaN" is included, a stored NaN is read back as null or as the primitive
    * default, not as NaN.
    */
   private boolean isNumberValueNull(String strval) {
      return strval == null || "null".equals(strval) || "undefined".equals(strval) ||
         "NaN".equals(strval);
   }

   /**
    * Parse the contents of this element.
    */
   protected void parseContents(Element tag) throws Exception {
      Element nd = null;

      // When there is no customCoordObject child, the current custom object is kept. Parsing does
      // not clear it.
      if((nd = Tool.getChildNodeByTagName(tag, "customCoordObject")) != null) {
         try {
            // The first child element must carry a "class" attribute naming a class that
            // implements XMLSerializable and has an accessible no-arg constructor. That element is
            // handed to the new instance's parseXML.
            Element nd2 = Tool.getFirstChildNode(nd);
            String cname = nd2.getAttribute("class");
            XMLSerializable cj = (XMLSerializable) Class.forName(cname).newInstance();
            cj.parseXML(nd2);
            customCoordObject = cj;
         }
         catch(Exception ex) {
            // Any failure is logged at two levels and leaves customCoordObject at its previous
            // value instead of aborting the parse.
            ReportLog.print("Unable to update custom coord object: " + ex,
                            ReportLog.ERROR);
            ReportLog.print(ex, ReportLog.INFO);
         }
      }
   }

   /**
    * parseAttributes uses this same value as its fallback when the attribute is missing.
    */
   private int axisLineStyle           = StyleConstants.THIN_LINE;
   private int firstDatasetOfSecondaryAxis = -1;
   private Number increment            = null;
   private boolean logarithmicXScale   = false;
   private boolean logarithmicYScale   = false;
   private boolean logarithmicZScale   = false;
   private Number maximum              = null;
   private Number minimum              = null;
   private Number minorIncrement       = null;
   private int precision               = 0;
   private Number secondaryIncrement   = null;
   private boolean secondaryLogarithmicYScale = false;
   private Number secondaryMaximum     = null;
   private Number secondaryMinimum     = null;
   private Number secondaryMinorIncrement = null;

   private Format secondaryYAxisFormat = null;
   private boolean secondaryYAxisTick  = true;
   private double secondaryYLabelRotation = 0d;
   private Number xAxisAt              = null;

   private Format xAxisFormat          = null;
   private Number xAxisLabelAt         = null;
   /**
    * Starting as true makes getXAxisLabelAt return null until this flag is cleared.
    */
   private boolean xAxisLabelBottom    = true;
   private boolean xAxisBottom         = false;
   /**
    * parseAttributes falls back to 2 for a missing left gap, matching this default, but to 0 for
    * the right gap.
    */
   private float xAxisLeftGap          = 2f;
   private float xAxisRightGap         = 0f;
   private boolean xAxisTick           = true;
   private Number xIncrement           = null;
   private Number xLabelRotation       = null;
   private Number xMaximum             = null;
   private Number xMinimum             = null;
   private Number xMinorIncrement      = null;
   private Format yAxisFormat          = null;
   private boolean yAxisTick           = true;
   private double yLabelRotation    = 0d;

   private Format zAxisFormat          = null;
   private boolean zAxisTick           = true;
   private Number zIncrement           = null;
   private double zLabelRotation    = 0d;
   private Number zMaximum             = null;
   private Number zMinimum             = null;
   private Number zMinorIncrement      = null;

   private boolean hideXLabels         = false;
   private boolean hideYLabels         = false;
   private boolean hideSecondaryYLabels = false;
   /**
    * The only hide flag that starts as true; a parse without the attribute resets it to false.
    */
   private boolean hideOverlappedXLabels = true;
   private boolean showFullXLabels      = false;
   private Dimension preferredSize     = null; // override pref size
   // custom data coordinate
   private XMLSerializable customCoordObject = null;
}
