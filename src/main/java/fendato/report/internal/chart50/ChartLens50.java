package fendato.report.internal.chart50;

import fendato.report.ChartLens;
import fendato.report.ReportElement;
import fendato.report.SectionElement;
import fendato.report.chart.ChartDescriptor;

import java.awt.Font;
import java.awt.Image;

/**
 * ChartLens50 is a compatible class that is used to access old version's
 * chart style.
 */
public class ChartLens50 {
   /**
    * Constructor.
    */
   public ChartLens50(ChartLens chart, ChartDescriptor desc,
                      ReportElement parent) {
      // The lens and descriptor are stored as given, with no null check. Data queries go to the
      // chart lens and most style queries go to the descriptor, so each must be set before its
      // getters are used.
      this.chart = chart;
      this.descriptor = desc;
      this.element = parent;
   }

   /**
    * Reset everything to the default.
    */
   public void reset() {
   }

   /**
    * Set the chart lens that is used to display the data.
    */
   public void setChart(ChartLens chart) {
      this.chart = chart;
   }

   /**
    * Get the chart lens that is used to display the data.
    */
   public ChartLens getChart() {
      return this.chart;
   }

   /**
    * Get the number of datasets.
    * @return total number of dataset, which may > 1 to be a combination chart.
    */
   public int getDatasetCount() {
      // Dataset count and size always come from the chart lens. The matching setters below have
      // empty bodies, so calls to them have no effect.
      return chart.getDatasetCount();
   }

   /**
    * Set the count of parallel datasets.
    * @param count int, the designated number of dataset in 'datasets'.
    */
   public void setDatasetCount(int count) {
   }

   /**
    * Get the size of data set, the number of data items to show.
    * @return total number of data
    */
   public int getDatasetSize() {
      return chart.getDatasetSize();
   }

   /**
    * Set the size of data set, the number of data items to show.
    * @param size int, the number of entry datum to display in the chart.
    */
   public void setDatasetSize(int size) {
   }

   /**
    * Get the data by index.
    * @param r the row index.
    * @param c the column index.
    * @return the datum, data may null which will not be displayed.
    */
   public Number getData(int r, int c) {
      // A null datum is passed through unchanged from the chart lens.
      return chart.getData(r, c);
   }

   /**
    * Get the label by index.
    * @param c the column index.
    * @return the label.
    */
   public String getLabel(int c) {
      return chart.getLabel(c);
   }

   /**
    * Set the label by index.
    * @param c the column index.
    * @param label the label.
    */
   public void setLabel(int c, String label) {
   }

   /**
    * Get the label by index.
    * @param r the row index.
    * @return the label.
    */
   public String getDatasetLabel(int r) {
      return chart.getDatasetLabel(r);
   }

   /**
    * Set the label by index.
    * @param r the row index.
    * @param label the label.
    */
   public void setDatasetLabel(int r, String label) {
   }

   /**
    * Get the style of the chart.
    */
   public int getStyle() {
      // This reads position 0 only, so for a combination chart it returns the first dataset's
      // style, converted by getStyle(int).
      return getStyle(0);
   }

   /**
    * Set the style of the chart.
    */
   public void setStyle(int style) {
      // This writes position 0 only, and converts the value back to a descriptor style the way
      // setStyle(int, int) does.
      setStyle(0, style);
   }

   /**
    * Get the maximum value of y axis.
    */
   public Number getMaximum() {
      return descriptor.getCoordDescriptor().getMaximum();
   }

   /**
    * Set the maximum value of y axis.
    */
   public void setMaximum(Number max) {
      descriptor.getCoordDescriptor().setMaximum(max);
   }

   /**
    * Get the minimum value of y axis.
    */
   public Number getMinimum() {
      return descriptor.getCoordDescriptor().getMinimum();
   }

   /**
    * Set the minimum value of y axis.
    */
   public void setMinimum(Number min) {
      descriptor.getCoordDescriptor().setMinimum(min);
   }

   /**
    * Get the increment value of y axis.
    */
   public Number getIncrement() {
      return descriptor.getCoordDescriptor().getIncrement();
   }

   /**
    * Set the increment value of y axis.
    */
   public void setIncrement(Number increment) {
      descriptor.getCoordDescriptor().setIncrement(increment);
   }

   /**
    * Get the minor increment value of y axis.
    */
   public Number getMinorIncrement() {
      return descriptor.getCoordDescriptor().getMinorIncrement();
   }

   /**
    * Set the minor increment value of y axis.
    */
   public void setMinorIncrement(Number minorIncrement) {
      descriptor.getCoordDescriptor().setMinorIncrement(minorIncrement);
   }

   /**
    * Get the gap in the bar chart. It should be in pixels.
    */
   public int getGap() {
      return descriptor.getPlotDescriptor().getGap();
   }

   /**
    * Set the gap in the bar chart. It should be in pixels.
    */
   public void setGap(int gap) {
      descriptor.getPlotDescriptor().setGap(gap);
   }

   /**
    * Set bar chart treat data the dataset that has at least 2 datasets, one
    * dataset will be treated as bar group.
    */
   public void setBarAsOneDataset(boolean barAsOneDataset) {
      descriptor.getPlotDescriptor().setBarAsOneDataset(barAsOneDataset);
   }

   /**
    * Return the status of the indicator in bar chart.
    */
   public boolean isBarAsOneDataset() {
      return descriptor.getPlotDescriptor().isBarAsOneDataset();
   }

   /**
    * Get the count of colors in the ColorFrame.
    */
   public int getColorsCount() {
      // Both this and getStylesCount return descriptor.getSize(), so colors and styles are counted
      // the same way.
      return descriptor.getSize();
   }

   /**
    * Get the color specified by index. Object can be a Paint or a Color
    * @param index index.
    */
   public Object getColor(int index) {
      return descriptor.getPlotDescriptor().getColor(index);
   }

   /**
    * Set the color at the specified index, you can call this method if the
    * default color scheme can not meet you require, set color scheme by yourself.
    * See also: getColorsCount.
    * @param index index.
    * @param color object can be a Paint or a Color.
    */
   public void setColor(int index, Object color) {
      descriptor.getPlotDescriptor().setColor(index, color);
   }

   /**
    * Set the chart's color or black and white mode.
    * @param blackWhite true will make the chart displayed in black and white
    * mode.
    */
   public void setBlackWhite(boolean blackWhite) {
   }

   /**
    * Check if the entry in ColorFrame is black and white.
    */
   public boolean isBlackWhite() {
      // The black and white mode is not kept: setBlackWhite ignores its argument and this always
      // returns false.
      return false;
   }

   /**
    * Get the x axis title.
    */
   public String getXTitle() {
      return descriptor.getXTitle();
   }

   /**
    * Set the x axis title.
    */
   public void setXTitle(String title) {
      descriptor.setXTitle(title);
   }

   /**
    * Get the y axis title.
    */
   public String getYTitle() {
      return descriptor.getYTitle();
   }

   /**
    * Set the y axis title.
    */
   public void setYTitle(String title) {
      descriptor.setYTitle(title);
   }

   /**
    * Get the font for the title.
    */
   public Font getTitleFont() {
      return descriptor.getTitleFont();
   }

   /**
    * Set the font for the title.
    */
   public void setTitleFont(Font font) {
      descriptor.setTitleFont(font);
   }

   /**
    * Get the grid line type of the plot.
    */
   public int getGridStyle() {
      return descriptor.getPlotDescriptor().getGridStyle();
   }

   /**
    * Set the grid line type of the plot.
    */
   public void setGridStyle(int gridStyle) {
      descriptor.getPlotDescriptor().setGridStyle(gridStyle);
   }

   /**
    * Get the border style of the chart.
    */
   public int getBorderStyle() {
      return descriptor.getBorderStyle();
   }

   /**
    * Set the border style of the chart.
    */
   public void setBorderStyle(int borderStyle) {
      descriptor.setBorderStyle(borderStyle);
   }

   /**
    * Test whether the data will be used as the label.
    */
   public boolean isShowValue() {
      return descriptor.getPlotDescriptor().isShowValue();
   }

   /**
    * Set the data will be as the label.
    */
   public void setShowValue(boolean showValue) {
      descriptor.getPlotDescriptor().setShowValue(showValue);
   }

   /**
    * Get the precision way of the chart data.
    */
   public int getPrecision() {
      return descriptor.getCoordDescriptor().getPrecision();
   }

   /**
    * Set the precision way of the chart data.
    */
   public void setPrecision(int format) {
      descriptor.getCoordDescriptor().setPrecision(format);
   }

   /**
    * Set the image of the y position. If image is not null, it will be used
    * as the bar image.
    */
   public void setBarImage(int index, Image image) {
      descriptor.getPlotDescriptor().setBarImage(index, image);
   }

   /**
    * Set the relative position of legend to the chart.
    * @param position the legend position.
    */
   public void setLegendPosition(int position) {
      descriptor.setLegendPosition(position);
   }

   /**
    * Get the relative position of legend to the chart.
    * @return the legend position.
    */
   public int getLegendPosition() {
      return descriptor.getLegendPosition();
   }

   /**
    * Get the number of the styles of the plot.
    */
   public int getStylesCount() {
      return descriptor.getSize();
   }

   /**
    * Get the style of the position, mapped from the descriptor's chart style
    * to the old style value.
    */
   public int getStyle(int position) {
      // The descriptor style code is converted through a fixed table, and setStyle applies the
      // reverse table, so a returned value written back keeps the same chart type.
      int style = descriptor.getChartStyle(position);

      if(style == 5) {
         return 5;
      }
      else if(style == 7) {
         return 9;
      }
      else if(style == 9) {
         // For descriptor styles 9 and 8 the result also depends on whether pie labels are shown,
         // so toggling that flag changes the value returned for the same stored style.
         if(descriptor.getPlotDescriptor().isShowPieLabels()) {
            return 8;
         }

         return 8200;
      }
      else if(style == 6) {
         return 7;
      }
      else if(style == 15) {
         return 12;
      }
      else if(style == 1) {
         return 1;
      }
      else if(style == 23) {
         return 528;
      }
      else if(style == 26) {
         return 20;
      }
      else if(style == 13) {
         return 5141;
      }
      else if(style == 25) {
         return 18;
      }
      else if(style == 2) {
         return 257;
      }
      else if(style == 14) {
         return 5397;
      }
      else if(style == 11) {
         return 5378;
      }
      else if(style == 20) {
         return 5380;
      }
      else if(style == 4) {
         return 259;
      }
      else if(style == 10) {
         // Descriptor styles 10 and 12 both give 5122, so the returned value does not tell them
         // apart.
         return 5122;
      }
      else if(style == 8) {
         if(descriptor.getPlotDescriptor().isShowPieLabels()) {
            return 6;
         }

         return 8198;
      }
      else if(style == 19) {
         return 5124;
      }
      else if(style == 24) {
         return 1041;
      }
      else if(style == 12) {
         return 5122;
      }
      else if(style == 21) {
         return 5636;
      }
      else if(style == 16) {
         return 14;
      }
      else if(style == 3) {
         return 3;
      }
      else if(style == 18) {
         return 4107;
      }
      else if(style == 17) {
         return 4106;
      }
      else if(style == 22) {
         return 5634;
      }

      // Any code not listed above, including negative ones, falls back to 5, the same value as
      // descriptor style 5.
      return 5;
   }

   /**
    * Set the style of the position.
    */
   public void setStyle(int position, int style) {
      // The old style value is converted to the descriptor style; see getStyle(int).
      descriptor.setChartStyle(position, toChartStyle(style));
   }

   /**
    * Map an old style value to the descriptor's chart style.
    */
   private static int toChartStyle(int style) {
      switch(style) {
      case 5: return 5;
      case 9: return 7;
      case 8: case 8200: return 9;
      case 7: return 6;
      case 12: return 15;
      case 1: return 1;
      case 528: return 23;
      case 20: return 26;
      case 5141: return 13;
      case 18: return 25;
      case 257: return 2;
      case 5397: return 14;
      case 5378: return 11;
      case 5380: return 20;
      case 259: return 4;
      case 5122: return 10;
      case 6: case 8198: return 8;
      case 5124: return 19;
      case 1041: return 24;
      case 5636: return 21;
      case 14: return 16;
      case 3: return 3;
      case 4107: return 18;
      case 4106: return 17;
      case 5634: return 22;
      default: return style;
      }
   }

   /**
    * Clone the object.
    */
   @Override
   public Object clone() {
      // The copy refers to the same chart lens, descriptor and parent element rather than copies
      // of them, so changes made through either object show in both.
      return new ChartLens50(chart, descriptor, element);
   }

   public void setSection(SectionElement sec) {
   }

   public SectionElement getSection() {
      // No section or level is kept: setSection and setLevel ignore their arguments and the
      // getters return fixed values.
      return null;
   }

   public void setLevel(int level) {
   }

   public int getLevel() {
      return 0;
   }

   ChartLens chart;
   ChartDescriptor descriptor;
   ReportElement element;
}
