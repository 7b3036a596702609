package fendato.report.lens;

import fendato.report.AbstractChartLens;
import fendato.report.ChartLens;
import fendato.report.internal.ChartLens2;

import java.awt.Color;
import java.text.Format;
import java.util.Hashtable;

/**
 * A chart lens over another chart lens that adds the chart's presentation
 * attributes: the chart style of each dataset (a style set for the whole
 * chart applies to every dataset without its own) and the color of each
 * dataset. The data comes from the inner lens, which can be replaced while
 * the attributes stay.
 */
public class AttributeChartLens extends AbstractChartLens {
   /**
    * Create an attribute lens over a chart.
    * @param chart the chart lens holding the data.
    */
   public AttributeChartLens(ChartLens chart) {
      this.chart = chart;
   }

   /**
    * Get the chart lens holding the data.
    */
   public ChartLens getChart() {
      return chart;
   }

   /**
    * Replace the chart lens holding the data; the attributes stay.
    */
   public void setChart(ChartLens chart) {
      this.chart = chart;
   }

   /**
    * Set the style of the whole chart: every dataset without a style of its
    * own is drawn in it.
    */
   public void setStyle(int style) {
      this.style = style;
   }

   /**
    * Get the style of the whole chart.
    */
   public int getStyle() {
      return style;
   }

   /**
    * Set the style of a dataset.
    */
   public void setStyle(int idx, int style) {
      styles.put(Integer.valueOf(idx), Integer.valueOf(style));
   }

   /**
    * Get the style of a dataset: its own, else the chart's.
    */
   public int getStyle(int idx) {
      Integer val = (Integer) styles.get(Integer.valueOf(idx));
      return val == null ? style : val.intValue();
   }

   /**
    * Set the color of a dataset (a Color, or another fill); null removes it.
    */
   public void setColor(int idx, Object color) {
      if(color == null) {
         colors.remove(Integer.valueOf(idx));
      }
      else {
         colors.put(Integer.valueOf(idx), color);
      }
   }

   /**
    * Get the color of a dataset, null if none is set.
    */
   public Object getColor(int idx) {
      return colors.get(Integer.valueOf(idx));
   }

   @Override
   public int getDatasetCount() {
      return chart.getDatasetCount();
   }

   @Override
   public int getDatasetSize() {
      return chart.getDatasetSize();
   }

   @Override
   public Number getData(int dataset, int idx) {
      return chart.getData(dataset, idx);
   }

   @Override
   public String getDatasetLabel(int dataset) {
      return chart.getDatasetLabel(dataset);
   }

   @Override
   public String getLabel(int idx) {
      return chart.getLabel(idx);
   }

   @Override
   public Object getLabelObject(int idx) {
      return chart.getLabelObject(idx);
   }

   @Override
   public Object getDatasetObject(int dataset) {
      return chart instanceof ChartLens2 ?
         ((ChartLens2) chart).getDatasetObject(dataset) : chart.getDatasetLabel(dataset);
   }

   /**
    * Get the foreground of a value: the inner lens's.
    */
   @Override
   public Color getForeground(int dataset, int idx) {
      return chart.getForeground(dataset, idx);
   }

   /**
    * Get the background of a value: the dataset's color if it is a color,
    * else the inner lens's.
    */
   @Override
   public Color getBackground(int dataset, int idx) {
      Object color = getColor(dataset);
      return color instanceof Color ? (Color) color : chart.getBackground(dataset, idx);
   }

   @Override
   public Format getFormat(int dataset, int idx) {
      return chart.getFormat(dataset, idx);
   }

   @Override
   public Format getLabelFormat(int dataset, int idx) {
      return chart.getLabelFormat(dataset, idx);
   }

   @Override
   public Format getDatasetLabelFormat(int dataset, int idx) {
      return chart.getDatasetLabelFormat(dataset, idx);
   }

   @Override
   public void dispose() {
      chart.dispose();
   }

   /**
    * Copy the lens: the attributes are copied, the data lens is shared.
    */
   @Override
   public Object clone() {
      AttributeChartLens lens = (AttributeChartLens) super.clone();

      if(lens != null) {
         lens.styles = (Hashtable) styles.clone();
         lens.colors = (Hashtable) colors.clone();
      }

      return lens;
   }

   private ChartLens chart;
   private int style;
   private Hashtable styles = new Hashtable();
   private Hashtable colors = new Hashtable();
}
