package fendato.uql.viewsheet.internal;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.SortInfo;

/**
 * TableVSAssemblyInfo is the info of a table of a viewsheet: the sorting of
 * its columns, and whether it shows summary rows.
 */
public class TableVSAssemblyInfo extends TableDataVSAssemblyInfo {
   /**
    * Create the info.
    */
   public TableVSAssemblyInfo() {
      super();
   }

   /**
    * Get the sorting of the columns.
    */
   public SortInfo getSortInfo() {
      return sortInfo;
   }

   /**
    * Set the sorting of the columns.
    */
   public void setSortInfo(SortInfo sortInfo) {
      this.sortInfo = sortInfo;
   }

   /**
    * Check if the table shows summary rows.
    */
   public boolean isSummaryTable() {
      return summary;
   }

   /**
    * Set if the table shows summary rows.
    */
   public void setSummaryTable(boolean summary) {
      this.summary = summary;
   }

   /**
    * Get the columns the table shows, empty to show all columns of its
    * source.
    */
   public ColumnSelection getColumnSelection() {
      return columns;
   }

   /**
    * Set the columns the table shows.
    */
   public void setColumnSelection(ColumnSelection columns) {
      this.columns = columns == null ? new ColumnSelection() : columns;
   }

   /**
    * Clone the info with copies of the sorting and the columns.
    */
   @Override
   public Object clone(boolean shallow) {
      TableVSAssemblyInfo info = (TableVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.sortInfo = sortInfo == null ? null : (SortInfo) sortInfo.clone();
         info.columns = (ColumnSelection) columns.clone();
      }

      return info;
   }

   private SortInfo sortInfo = new SortInfo();
   private ColumnSelection columns = new ColumnSelection();
   private boolean summary;
}
