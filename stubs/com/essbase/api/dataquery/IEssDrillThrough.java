/*
 * Stand-in for com.essbase.api.dataquery.IEssDrillThrough of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.IEssIterator;
import java.util.List;

/**
 * A drill-through link of a data cell to the reports of an integration server.
 */
public class IEssDrillThrough extends IEssLinkedObject {
   public IEssDrillThrough(String server, List reports) {
      super(EEssLinkedObjectType.HIS_DRILL_THROUGH);
      this.server = server;
      this.reports = reports;
   }

   public String getIntegrationServerName() {
      return server;
   }

   public IEssIterator getReports() {
      return new IEssIterator(reports);
   }

   private String server;
   private List reports;
}
