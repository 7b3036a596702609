/*
 * Stand-in for com.essbase.api.dataquery.IEssGridView of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a cube view: rows of cells.
 */
public class IEssGridView {
   public int getCountRows() {
      return rows.size();
   }

   public int getCountColumns() {
      return rows.isEmpty() ? 0 : ((List) rows.get(0)).size();
   }

   public IEssCell getCell(int row, int col) {
      return (IEssCell) ((List) rows.get(row)).get(col);
   }

   List rows = new ArrayList();
}
