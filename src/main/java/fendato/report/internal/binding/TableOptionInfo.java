package fendato.report.internal.binding;

import fendato.util.Tool;

import java.io.PrintWriter;

/**
 * TableOptionInfo is the summary option object for simple table summary.
 */
public class TableOptionInfo implements SummaryOptionInfo {
   /**
    * Set the showHeader flag.
    */
   public void setShowHeader(boolean showHeader) {
      this.showHeader = showHeader;
   }

   /**
    * Get the showHeader flag.
    */
   public boolean isShowHeader() {
      return showHeader;
   }

   /**
    * Set the showGroupCols flag.
    */
   public void setShowGroupCols(boolean showGroupCols) {
      this.showGroupCols = showGroupCols;
   }

   /**
    * Get the showGroupCols flag.
    */
   public boolean isShowGroupCols() {
      return showGroupCols;
   }

   /**
    * Set the in-place header flag.
    */
   public void setInPlaceHeader(boolean inplace) {
      this.inplace = inplace;
   }

   /**
    * Get the in-place header flag.
    */
   public boolean isInPlaceHeader() {
      return inplace;
   }

   /**
    * Set the sort only flag.
    */
   public void setSortOnly(boolean sortOnly) {
      this.sortOnly = sortOnly;
   }

   /**
    * Get the sort only flag.
    */
   public boolean isSortOnly() {
      return sortOnly;
   }

   /**
    * Set the summary only flag.
    */
   public void setSummaryOnly(boolean sumOnly) {
      this.sumOnly = sumOnly;
   }

   /**
    * Get the summary only flag.
    */
   public boolean isSummaryOnly() {
      return sumOnly;
   }

   /**
    * Set the break after flag.
    */
   public void setBreakAfter(boolean breakAfter) {
      this.breakAfter = breakAfter;
   }

   /**
    * Get the break after flag.
    */
   public boolean isBreakAfter() {
      return breakAfter;
   }

   /**
    * Set the grand total flag.
    */
   public void setGrandTotal(boolean grandTotal) {
      this.grandTotal = grandTotal;
   }

   /**
    * Get the grand total flag.
    */
   public boolean isGrandTotal() {
      return grandTotal;
   }

   /**
    * Set the grand label.
    */
   public void setGrandLabel(String grandLabel) {
      this.grandLabel = grandLabel;
   }

   /**
    * Get the grand label.
    */
   public String getGrandLabel() {
      return grandLabel;
   }

   /**
    * Set the summary label.
    */
   public void setSummaryLabel(String sumLabel) {
      this.sumLabel = sumLabel;
   }

   /**
    * Get the summary label.
    */
   public String getSummaryLabel() {
      return sumLabel;
   }

   /**
    * Clone the filter info.
    */
   public Object clone() {
      TableOptionInfo info = new TableOptionInfo();

      // All nine option fields are copied. The two labels are Strings, so sharing them between
      // copies is harmless.
      info.showHeader = this.showHeader;
      info.showGroupCols = this.showGroupCols;
      info.inplace = this.inplace;
      info.sumOnly = this.sumOnly;
      info.sortOnly = this.sortOnly;
      info.breakAfter = this.breakAfter;
      info.grandTotal = this.grandTotal;
      info.grandLabel = this.grandLabel;
      info.sumLabel = this.sumLabel;

      return info;
   }

   /**
    * Write the object to XML stream.
    */
   public void writeXML(PrintWriter writer) {
      // all option properties go into one element
      writer.print("<option showHeader=\"" + showHeader +
                   "\" showGroupCols=\"" + showGroupCols +
                   "\" inplace=\"" + inplace + "\"" +
                   " breakAfter=\"" + breakAfter + "\"" +
                   " grandTotal=\"" + grandTotal + "\"" +
                   " summaryOnly=\"" + sumOnly + "\"" +
                   " sortonly=\"" + sortOnly + "\"");

      // A null label is left out of the element rather than written as an empty value. Labels are
      // escaped because they may hold quotes or markup.
      if(grandLabel != null) {
         writer.print(" grandLabel=\"" + Tool.escape(grandLabel) + "\"");
      }

      if(sumLabel != null) {
         writer.print(" summaryLabel=\"" + Tool.escape(sumLabel) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Output string to XML.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();

      // This text leaves out summaryOnly and sortonly, so it does not match what writeXML writes
      // for the same object.
      buffer.append("<option showHeader=\"" + showHeader +
                    "\" showGroupCols=\"" + showGroupCols +
                    "\" inplace=\"" + inplace + "\"" +
                    " breakAfter=\"" + breakAfter + "\"" +
                    " grandTotal=\"" + grandTotal + "\"");

      if(grandLabel != null)
	     buffer.append(" grandLabel=\"" + Tool.escape(grandLabel) + "\"");
         
      if(sumLabel != null)
	     buffer.append(" summaryLabel=\"" + Tool.escape(sumLabel) + "\"");
         
      buffer.append("/>");

      return buffer.toString();
   }

   /**
    * Show the header row.
    */
   private boolean showHeader = true;
   /**
    * Show the group columns.
    */
   private boolean showGroupCols = false;
   /**
    * In-place header.
    */
   private boolean inplace = true;
   /**
    * Break after group.
    */
   private boolean breakAfter = false;
   /**
    * Show the grand total.
    */
   private boolean grandTotal = true;
   /**
    * Grand total label.
    */
   private String grandLabel = null;
   /**
    * Summary label.
    */
   private String sumLabel = null;
   /**
    * Only output summary rows.
    */
   private boolean sumOnly = false;
   /**
    * Sort only.
    */
   private boolean sortOnly = false;
}
