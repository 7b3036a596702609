package fendato.report.lens;

import fendato.report.AbstractChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.internal.FormatChartLens;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.text.Format;
import java.util.ArrayList;

/**
 * This ChartLens implementation is used when no data model for the chart
 * is specified.
 */
public class DefaultChartLens extends AbstractChartLens
   implements FormatChartLens, Cloneable {
   /**
    * Default model is one series over five categories, all values zero.
    */
   public DefaultChartLens() {
      this(1, 5);
   }

   /** Create an instant of default data model
    * @param ndata number of series
    * @param nlabel number of categories
    */
   public DefaultChartLens(int ndata, int nlabel) {
      // One shared zero instance fills every cell; cells are replaced by set, never mutated in
      // place.
      Double doubleZero = new Double(0);

      for(int i = 0; i < ndata; i++) {
         ArrayList list = new ArrayList();

         for(int j = 0; j < nlabel; j++) {
            // Category labels are added only while building the first row, so with ndata of 0 the
            // label list stays empty.
            if(i == 0) {
               labels.add("col" + (j + 1));
            }

            list.add(doubleZero);
         }

         datasets.add("row" + (i + 1));
         values.add(list);
      }
   }

   /**
    * Create an instant of default data model.
    */
   public DefaultChartLens(String[] labels, Number[][] values) {
      // Labels come only from the first row's pass, so an empty values array leaves no labels.
      // Every row must have at least labels.length entries.
      for(int i = 0; i < values.length; i++) {
         ArrayList list = new ArrayList();

         for(int j = 0; j < labels.length; j++) {
            if(i == 0) {
               this.labels.add(labels[j]);
            }

            list.add(values[i][j]);
         }

         this.datasets.add("row" + (i + 1));
         this.values.add(list);
      }
   }

   /**
    * Create an instant of default data model.
    */
   public DefaultChartLens(String[] datasets, String[] labels, Number[][] values) {
      // datasets must have at least values.length names.
      for(int i = 0; i < values.length; i++) {
         ArrayList list = new ArrayList();

         for(int j = 0; j < labels.length; j++) {
            if(i == 0) {
               this.labels.add(labels[j]);
            }

            list.add(values[i][j]);
         }

         this.datasets.add(datasets[i]);
         this.values.add(list);
      }
   }

   /**
    * Set the count of dataset.
    */
   public void setDatasetCount(int count) {
      Object obj;

      // Removes rows from the end. A values row is dropped only while values still holds more rows
      // than count.
      if(count < datasets.size()) {
         while(datasets.size() > count) {
            datasets.remove(datasets.size() - 1);

            if(count < values.size()) {
               values.remove(values.size() - 1);
            }
         }
      }
      else if(count > datasets.size()) {
         Integer integerZero = new Integer(0);

         // New rows are zero-filled to the current label count and named "row" plus their
         // one-based index, e.g. growing from 2 to 4 adds "row3" and "row4".
         for(int i = datasets.size(); i < count; i++) {
            if(count > values.size()) {
               ArrayList list = new ArrayList();

               for(int j = 0; j < labels.size(); j++) {
                  obj = integerZero;
                  list.add(obj);
               }

               values.add(list);
            }

            datasets.add("row" + (i + 1));
         }
      }
   }

   /**
    * Set the count of each dataset. All datasets must have equal count.
    */
   public void setDatasetSize(int size) {
      Object obj;

      // Column count is taken from the first row only; all rows are assumed to be the same length.
      if(size < getDatasetSize()) {
         // With no rows, only the label list is trimmed or padded.
         if(values.size() == 0) {
            while(labels.size() > size) {
               labels.remove(labels.size() - 1);
            }
         }
         else {
            for(int i = 0; i < values.size(); i++) {
               ArrayList col = (ArrayList) values.get(i);

               while(col.size() > size) {
                  col.remove(col.size() - 1);

                  // Labels follow the first row's length only, so they are trimmed once, not once
                  // per row.
                  if(i == 0) {
                     labels.remove(labels.size() - 1);
                  }
               }
            }
         }
      }
      else if(size > getDatasetSize()) {
         if(values.size() == 0){
            for(int i = labels.size(); i < size; i++) {
               labels.add("col" + (i + 1));
            }
         }
         else {
            Integer integerZeo = new Integer(0);

            for(int i = 0; i < values.size(); i++) {
               ArrayList col = (ArrayList) values.get(i);

               for(int j = col.size(); j < size; j++) {
                  obj = integerZeo;
                  col.add(obj);

                  // New labels are named from the one-based column, e.g. growing from 3 to 5 adds
                  // "col4" and "col5".
                  if(i == 0) {
                     labels.add("col" + (j + 1));
                  }
               }
            }
         }
      }
   }

   /**
    * Set a data value of the chart.
    */
   public void setData(int row, int col, Number value) {
      // Grows the model so that row and col are in range before the cell is set; indexes are never
      // shrunk here.
      if(row >= values.size()) {
         setDatasetCount(row + 1);
      }

      if(col >= getDatasetSize()) {
         setDatasetSize(col + 1);
      }

      ((ArrayList) values.get(row)).set(col, value);
   }

   /**
    * Set the data values of the chart.
    */
   public void setData(Number[][] data) {
      // Resizes the row names and labels to the new shape first; the values are then replaced
      // wholesale, so rows may differ in length from data[0].
      setDatasetCount(data.length);

      if(data.length > 0) {
         setDatasetSize(data[0].length);
      }

      values.clear();

      for(int i = 0; i < data.length; i++) {
         ArrayList list = new ArrayList();

         for(int j = 0; j < data[i].length; j++) {
            list.add(data[i][j]);
         }

         values.add(list);
      }
   }

   /**
    * Set the label of the index-th category.
    * @param col the index-th object.
    */
   public void setLabel(int col, String obj) {
      labels.set(col, obj);
   }

   /**
    * Set labels of a category.
    */
   public void setLabels(String[] labels) {
      // Resizing first makes every row match the new label count before the labels are replaced.
      setDatasetSize(labels.length);
      this.labels.clear();

      for(int i = 0; i < labels.length; i++) {
         this.labels.add(labels[i]);
      }
   }

   /**
    * Set the label of the index-th dataset.
    * @param row the index-th row.
    */
   public void setDatasetLabel(int row, String obj) {
      datasets.set(row, obj);
   }

   /**
    * Set name of each series.
    */
   public void setDatasetLabels(String[] labels) {
      // Resizing first adds or drops value rows to match before the names are replaced.
      setDatasetCount(labels.length);
      datasets.clear();

      for(int i = 0; i < labels.length; i++) {
         datasets.add(labels[i]);
      }
   }

   /**
    * Return the value of row and col-th datapoint.
    */
   public Number getData(int row, int col) {
      return (Number) ((ArrayList) values.get(row)).get(col);
   }

   /**
    * Return the number of datasets.
    */
   public int getDatasetCount() {
      // Counts value rows, not dataset names.
      return values.size();
   }

   public String getDatasetLabel(int col) {
      String label = (String) datasets.get(col);
      return formatValue(dfmt, label);
   }

   /**
    * Return the unformatted label object of a dataset.
    */
   @Override
   public Object getDatasetObject(int col) {
      return datasets.get(col);
   }

   private String formatValue(Format fmt, Object val) {
      // Any formatting failure is logged and falls back to the plain string form; null stays null.
      try {
         return XUtil.format(fmt, val);
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.WARNING);
         return val == null ? null : Tool.toString(val);
      }
   }

   /**
    * Return size of each dataset.
    */
   public int getDatasetSize() {
      if(values.size() == 0) {
         return 0;
      }

      ArrayList list =(ArrayList) values.get(0);
      return list == null ? 0 : list.size();
   }

   /**
    * Return label of column index-th column.
    */
   public String getLabel(int col) {
      String str = (String) labels.get(col);
      return formatValue(lfmt, str);
   }

   /**
    * Return label object of a category. A label containing '^' is split
    * into its parts.
    */
   @Override
   public Object getLabelObject(int col) {
      String label = (String) labels.get(col);

      // A label containing '^' is returned as the split result instead of the string.
      if(label != null && label.indexOf("^") != -1) {
         return Tool.split(label, "^");
      }

      return label;
   }

   /**
    * Free resources allocated by the chartlens object.
    */
   public void dispose() {
   }

   /**
    * Return a clone of the chart lens.
    */
   @Override
   public Object clone() {
      // The outer lists are copied, but each row list is shared, so setting a cell in the clone
      // also changes this lens.
      DefaultChartLens lens = new DefaultChartLens();

      lens.labels = (ArrayList) labels.clone();
      lens.datasets = (ArrayList) datasets.clone();
      lens.values = (ArrayList) values.clone();
      lens.lfmt = lfmt;
      lens.dfmt = dfmt;

      return lens;
   }

   @Override
   public Format getFormat(int row, int col) {
      return null;
   }

   @Override
   public Format getLabelFormat(int row, int col) {
      return lfmt;
   }

   @Override
   public Format getDatasetLabelFormat(int col, int row) {
      return dfmt;
   }

   /**
    * Set the format to be used with label.
    */
   public void setLabelFormat(Format fmt) {
      this.lfmt = fmt;
   }

   /**
    * Get the format to be used with label.
    */
   public Format getLabelFormat() {
      return lfmt;
   }

   /**
    * Set the format to be used with series label.
    */
   public void setDatasetLabelFormat(Format fmt) {
      this.dfmt = fmt;
   }

   /**
    * Get the format to be used with series label.
    */
   public Format getDatasetLabelFormat() {
      return dfmt;
   }

   private ArrayList labels = new ArrayList();
   private ArrayList datasets = new ArrayList();
   private ArrayList values = new ArrayList();
   private Format lfmt;
   private Format dfmt;
}
