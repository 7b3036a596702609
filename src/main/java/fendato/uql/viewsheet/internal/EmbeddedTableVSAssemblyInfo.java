package fendato.uql.viewsheet.internal;

import fendato.uql.asset.SortInfo;

public class EmbeddedTableVSAssemblyInfo extends TableVSAssemblyInfo {
   @Override
   public SortInfo getSortInfo() {
      // Embedded tables never report sort info.
      return null;
   }

   public void setSummaryTable(boolean summary) {
      // Enabling summary mode always throws, so only non-summary tables are allowed.
      if(summary) {
         throw new RuntimeException("Summary option is not supported!");
      }

      super.setSummaryTable(summary);
   }
}
