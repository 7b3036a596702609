/*
 * Stand-in for com.essbase.api.dataquery.IEssDrillThroughReport of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.IEssValueAny;

/**
 * A drill-through report: named columns and rows of values.
 */
public class IEssDrillThroughReport {
   public IEssDrillThroughReport(String[] columns, Object[][] rows) {
      this.columns = columns;
      this.rows = rows;
   }

   public void execute() {
   }

   public int getCountRows() {
      return rows.length;
   }

   public int getCountColumns() {
      return columns.length;
   }

   public String getColumnName(int col) {
      return columns[col];
   }

   public IEssValueAny getValue(int row, int col) {
      return new IEssValueAny(rows[row][col]);
   }

   private String[] columns;
   private Object[][] rows;
}
