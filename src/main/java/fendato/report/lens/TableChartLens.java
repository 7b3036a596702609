package fendato.report.lens;

import fendato.report.AbstractChartLens;
import fendato.report.TableLens;
import fendato.report.chart.internal.FormatChartLens;

import java.text.Format;
import java.util.Date;

/**
 * Chart data from a table: the first column holds the labels, each other
 * column is a dataset named by its header; the rows after the header rows
 * are the values.
 */
public class TableChartLens extends AbstractChartLens
   implements FormatChartLens
{
   /**
    * Create chart data from a table whose first column holds the labels.
    */
   public TableChartLens(TableLens table) {
      this(table, true, false);
   }

   /**
    * Create chart data from a table.
    * @param label true if the first column holds the labels, else the
    * labels are the row numbers and every column is a dataset.
    * @param timeseries true if the labels are dates (a time series).
    */
   public TableChartLens(TableLens table, boolean label, boolean timeseries) {
      this.table = table;
      this.label = label;
      this.timeseries = timeseries;
   }

   /**
    * Get the table.
    */
   public TableLens getTable() {
      return table;
   }

   /**
    * Check if the labels are dates.
    */
   public boolean isTimeSeries() {
      return timeseries;
   }

   @Override
   public int getDatasetCount() {
      return Math.max(0, table.getColCount() - (label ? 1 : 0));
   }

   @Override
   public int getDatasetSize() {
      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      return Math.max(0, n - table.getHeaderRowCount() - table.getTrailerRowCount());
   }

   @Override
   public Number getData(int dataset, int idx) {
      Object val = table.getObject(idx + table.getHeaderRowCount(), col(dataset));

      if(val instanceof Number) {
         return (Number) val;
      }
      else if(val instanceof Date) {
         return Long.valueOf(((Date) val).getTime());
      }
      else if(val != null) {
         try {
            return Double.valueOf(val.toString().trim());
         }
         catch(NumberFormatException ex) {
            return null;
         }
      }

      return null;
   }

   @Override
   public String getDatasetLabel(int dataset) {
      Object obj = getDatasetObject(dataset);

      if(obj != null && dsfmt != null) {
         try {
            return dsfmt.format(obj);
         }
         catch(IllegalArgumentException ex) {
            // fall through to the plain text
         }
      }

      return obj == null ? null : obj.toString();
   }

   @Override
   public Object getDatasetObject(int dataset) {
      int col = col(dataset);

      if(table.getHeaderRowCount() > 0) {
         return table.getObject(0, col);
      }

      String id = table.getColumnIdentifier(col);
      return id != null ? id : "Column [" + col + "]";
   }

   @Override
   public String getLabel(int idx) {
      Object obj = getLabelObject(idx);

      if(obj != null && lblfmt != null) {
         try {
            return lblfmt.format(obj);
         }
         catch(IllegalArgumentException ex) {
            // fall through to the plain text
         }
      }

      return obj == null ? null : obj.toString();
   }

   @Override
   public Object getLabelObject(int idx) {
      return label ? table.getObject(idx + table.getHeaderRowCount(), 0) :
         Integer.valueOf(idx + 1);
   }

   /**
    * Get the format of the labels.
    */
   public Format getLabelFormat() {
      return lblfmt;
   }

   /**
    * Set the format of the labels.
    */
   public void setLabelFormat(Format fmt) {
      this.lblfmt = fmt;
   }

   /**
    * Get the format of the dataset labels.
    */
   public Format getDatasetLabelFormat() {
      return dsfmt;
   }

   /**
    * Set the format of the dataset labels.
    */
   public void setDatasetLabelFormat(Format fmt) {
      this.dsfmt = fmt;
   }

   @Override
   public Format getLabelFormat(int dataset, int idx) {
      return lblfmt;
   }

   @Override
   public Format getDatasetLabelFormat(int dataset, int idx) {
      return dsfmt;
   }

   @Override
   public void dispose() {
      table.dispose();
   }

   private int col(int dataset) {
      return dataset + (label ? 1 : 0);
   }

   private TableLens table;
   private boolean label;
   private boolean timeseries;
   private Format lblfmt;
   private Format dsfmt;
}
