package fendato.report.chart.internal;

import fendato.report.AbstractChartLens;
import fendato.report.ChartLens;

import java.awt.Color;
import java.text.Format;

/**
 * Chart lens used for Gantt chart.
 */
public class GanttChartLens extends AbstractChartLens {
   /**
    * Constructor.
    */
   public GanttChartLens(ChartLens lens) {
      this(lens, 0);
   }

   /**
    * Constructor.
    */
   public GanttChartLens(ChartLens lens, int sdidx) {
      this.lens = lens;
      this.sdidx = sdidx;
      init();
   }

   /**
    * Nothing is inspected when there is only one dataset. Otherwise column sdidx + 1 is scanned,
    * and any value below 10000, or exactly 99999, marks the whole lens as holding durations in
    * days rather than end dates. Null values are skipped, and the scan stops at the first value
    * that qualifies.
    */
   private void init() {
      if (getDatasetCount() == 1) {
         return;
      }

      // small values (or the 99999 marker) are durations in days, not dates
      for (int i = 0; !duration && i < lens.getDatasetSize(); i++) {
         Number val = lens.getData(sdidx + 1, i);

         if (val != null) {
            duration = val.longValue() < 10000 || val.longValue() == 99999;
         }
      }
   }

   /**
    * Get the data value of the virtual rectangle.
    */
   public Number getData(int i, int r) {
      if (duration && i == sdidx + 1
          && lens.getData(sdidx, r) != null && lens.getData(i, r) != null)
      {
         // Turns a day count into milliseconds and adds it to the start value. For example, 3 days
         // adds 3*86,400,000 = 259,200,000. The marker 99999 adds nothing, so the end equals the
         // start. A null start or a null duration falls through to the raw value.
         return new Long(lens.getData(sdidx, r).longValue() +
            (lens.getData(i, r).longValue() == 99999
             ? 0 : lens.getData(i, r).longValue()*1000*60*60*24));
      }

      return lens.getData(i, r);
   }

   /**
    * Get number of the datasets.
    */
   public int getDatasetCount() {
      return lens.getDatasetCount();
   }

   /**
    * Get dataset label.
    */
   public String getDatasetLabel(int i) {
      return lens.getDatasetLabel(i);
   }

   /**
    * Get number of the data points in the virtual rectangle.
    */
   public int getDatasetSize() {
      return lens.getDatasetSize();
   }

   /**
    * Get the text label.
    */
   public String getLabel(int i) {
      return lens.getLabel(i);
   }

   /**
    * Get the label object.
    */
   public Object getLabelObject(int i) {
      return lens.getLabelObject(i);
   }

   /**
    * Get the format for a data element.
    */
   public Format getFormat(int ds, int idx) {
      return lens.getFormat(ds, idx);
   }

   /**
    * Get the format for the label at the specific index.
    */
   public Format getLabelFormat(int col, int row) {
      return lens.getLabelFormat(col, row);
   }

   /**
    * Get the format of the dataset label.
    */
   public Format getDatasetLabelFormat(int col, int row) {
      return lens.getDatasetLabelFormat(col, row);
   }

   /**
    * Dispose this lens.
    */
   public void dispose() {
      lens.dispose();
   }

   /**
    * Get the (excel) fg color of the label at the specific index.
    */
   public Color getForeground(int col, int idx) {
      Color clr = lens.getForeground(col, idx);

      if (clr != null) {
         return clr;
      }

      return null;
   }

   /**
    * Get the (excel) bg color of the label at the specific index.
    */
   public Color getBackground(int col, int idx) {
      Color clr = lens.getBackground(col, idx);

      if (clr != null) {
         return clr;
      }

      return null;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // The inner lens is cloned, and the constructor runs init again, so the duration flag is
      // recomputed rather than copied.
      return new GanttChartLens((ChartLens) lens.clone(), sdidx);
   }

   ChartLens lens;
   boolean duration = false;
   int sdidx = 0;
}
