package fendato.uql.text;

import fendato.uql.path.XSelection;
import fendato.uql.schema.XTypeNode;

/**
 * TextOutput is the output of a request of a text data source: how the
 * lines are split into columns, and the selection of the columns.
 */
public class TextOutput extends XTypeNode {
   /**
    * Create an output with comma delimited columns.
    */
   public TextOutput() {
      super("table");
   }

   /**
    * Get the selection of the columns, with their names and types.
    */
   public XSelection getTableSpec() {
      return tspec;
   }

   /**
    * Set the selection of the columns.
    */
   public void setTableSpec(XSelection tspec) {
      this.tspec = tspec;
   }

   /**
    * Check if the header line has fixed length columns.
    */
   public boolean isHeaderFixed() {
      return headerFixed;
   }

   /**
    * Set if the header line has fixed length columns.
    */
   public void setHeaderFixed(boolean headerFixed) {
      this.headerFixed = headerFixed;
   }

   /**
    * Get the column length of a fixed header.
    */
   public int getHeaderFixedLength() {
      return headerLength;
   }

   /**
    * Set the column length of a fixed header.
    */
   public void setHeaderFixedLength(int headerLength) {
      this.headerLength = headerLength;
   }

   /**
    * Check if the first line holds the column names.
    */
   public boolean isFirstHeaderRow() {
      return firstHeader;
   }

   /**
    * Set if the first line holds the column names.
    */
   public void setFirstHeaderRow(boolean firstHeader) {
      this.firstHeader = firstHeader;
   }

   /**
    * Get the delimiter of the header line.
    */
   public String getHeaderDelimiter() {
      return hdelim;
   }

   /**
    * Set the delimiter of the header line.
    */
   public void setHeaderDelimiter(String hdelim) {
      this.hdelim = hdelim;
   }

   /**
    * Get the column delimiter.
    */
   public String getDelimiter() {
      return delim;
   }

   /**
    * Set the column delimiter.
    */
   public void setDelimiter(String delim) {
      this.delim = delim;
   }

   /**
    * Get the indexes of the selected columns, or null for all.
    */
   public int[] getSelectedCols() {
      return cols;
   }

   /**
    * Set the indexes of the selected columns.
    */
   public void setSelectedCols(int[] cols) {
      this.cols = cols;
   }

   /**
    * Check if the columns have fixed lengths instead of a delimiter.
    */
   public boolean isLengthFixed() {
      return lengthFixed;
   }

   /**
    * Set if the columns have fixed lengths.
    */
   public void setLengthFixed(boolean lengthFixed) {
      this.lengthFixed = lengthFixed;
   }

   /**
    * Get the fixed lengths of the columns, or null.
    */
   public int[] getFixedLengths() {
      return lengthFixed ? lengths : null;
   }

   /**
    * Set the fixed lengths of the columns.
    */
   public void setFixedLengths(int[] lengths) {
      this.lengths = lengths;
   }

   /**
    * Clone the output.
    */
   @Override
   public Object clone() {
      TextOutput output = (TextOutput) super.clone();

      if(tspec != null) {
         output.tspec = (XSelection) tspec.clone();
      }

      output.cols = cols == null ? null : cols.clone();
      output.lengths = lengths == null ? null : lengths.clone();
      return output;
   }

   private XSelection tspec;
   private boolean headerFixed = false;
   private int headerLength = 0;
   private boolean firstHeader = false;
   private String hdelim = ",";
   private String delim = ",";
   private int[] cols;
   private boolean lengthFixed = false;
   private int[] lengths;
}
