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

   /**
    * Set the formats of the report (class to format), used for the labels
    * that have no format of their own.
    */
   public void setFormats(java.util.Hashtable formats) {
      this.formats = formats;
   }

   @Override
   public Format getLabelFormat(int dataset, int idx) {
      return lblfmt != null ? lblfmt : getFormat(getLabelObject(idx));
   }

   @Override
   public Format getDatasetLabelFormat(int dataset, int idx) {
      return dsfmt != null ? dsfmt : getFormat(getDatasetObject(dataset));
   }

   /**
    * Get the report format of the class of a value, or of its nearest super
    * class.
    */
   private Format getFormat(Object val) {
      for(Class c = val == null || formats == null ? null : val.getClass();
          c != null; c = c.getSuperclass())
      {
         Format fmt = (Format) formats.get(c);

         if(fmt != null) {
            return fmt;
         }
      }

      return null;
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
   private java.util.Hashtable formats;
}
