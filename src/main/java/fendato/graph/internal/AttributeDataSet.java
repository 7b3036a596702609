package fendato.graph.internal;

import fendato.graph.data.DataSet;
import fendato.report.Hyperlink;

import java.text.Format;

/**
 * A data set that carries, beside its values, the hyperlink and the default
 * format of each cell. Rows are zero based from the first row of data.
 */
public interface AttributeDataSet extends DataSet {
   /**
    * Get the hyperlink of a cell, null if none.
    */
   public Hyperlink.Ref getHyperlink(int col, int row);

   /**
    * Get the hyperlink of a cell of the column of a header, null if none.
    */
   public Hyperlink.Ref getHyperlink(String header, int row);

   /**
    * Get the default format of a cell, null if none.
    */
   public Format getDefaultFormat(int col, int row);

   /**
    * Get the default format of a cell of the column of a header, null if
    * none.
    */
   public Format getDefaultFormat(String header, int row);
}
