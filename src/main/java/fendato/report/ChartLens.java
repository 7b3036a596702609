package fendato.report;

import java.awt.Color;
import java.text.Format;

/**
 * The data of a chart: datasets of values, one value per label.
 */
public interface ChartLens extends Cloneable {
   /**
    * Get the number of datasets.
    */
   public int getDatasetCount();

   /**
    * Get the number of values in each dataset.
    */
   public int getDatasetSize();

   /**
    * Get a value.
    * @param dataset the dataset index.
    * @param idx the value index.
    */
   public Number getData(int dataset, int idx);

   /**
    * Get the label of a dataset.
    */
   public String getDatasetLabel(int dataset);

   /**
    * Get the label of a value index.
    */
   public String getLabel(int idx);

   /**
    * Get the label object of a value index.
    */
   public Object getLabelObject(int idx);

   /**
    * Get the foreground color of a value, null for the default.
    */
   public Color getForeground(int dataset, int idx);

   /**
    * Get the background color of a value, null for the default.
    */
   public Color getBackground(int dataset, int idx);

   /**
    * Get the format of a value, null for the default.
    */
   public Format getFormat(int dataset, int idx);

   /**
    * Get the format of a label, null for the default.
    */
   public Format getLabelFormat(int dataset, int idx);

   /**
    * Get the format of a dataset label, null for the default.
    */
   public Format getDatasetLabelFormat(int dataset, int idx);

   /**
    * Release the resources of the lens.
    */
   public void dispose();

   /**
    * Make a copy.
    */
   public Object clone();
}
