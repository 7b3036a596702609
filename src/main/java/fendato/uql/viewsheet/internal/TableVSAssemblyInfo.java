package fendato.uql.viewsheet.internal;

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

   private SortInfo sortInfo = new SortInfo();
   private boolean summary;
}
