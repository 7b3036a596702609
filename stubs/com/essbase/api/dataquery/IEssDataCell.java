/*
 * Stand-in for com.essbase.api.dataquery.IEssDataCell of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.IEssIterator;
import java.util.List;

/**
 * A data cell of a grid, with the objects (drill-through links) linked to it.
 */
public class IEssDataCell extends IEssCell {
   public IEssDataCell(Object value, List linked) {
      super(EEssCellType.DATA, value);
      this.linked = linked;
   }

   public IEssIterator getLinkedObjects() {
      return new IEssIterator(linked);
   }

   private List linked;
}
