package fendato.uql.viewsheet.internal;

import fendato.uql.asset.SortInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * EmbeddedTableVSAssemblyInfo is the info of an embedded table of a
 * viewsheet: with the values its user entered.
 */
public class EmbeddedTableVSAssemblyInfo extends TableVSAssemblyInfo {
   /**
    * Get the values the user entered, by cell.
    */
   public Map getDataMap() {
      return dataMap;
   }

   /**
    * Set the values the user entered, by cell.
    */
   public void setDataMap(Map map) {
      this.dataMap = map == null ? new HashMap() : new HashMap(map);
   }

   /**
    * Clone the info with a copy of the entered values.
    */
   @Override
   public Object clone(boolean shallow) {
      EmbeddedTableVSAssemblyInfo info =
         (EmbeddedTableVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.dataMap = new HashMap(dataMap);
      }

      return info;
   }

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

   private HashMap dataMap = new HashMap();
}
