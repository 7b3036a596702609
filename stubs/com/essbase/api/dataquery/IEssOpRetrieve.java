/*
 * Stand-in for com.essbase.api.dataquery.IEssOpRetrieve of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

/**
 * A retrieve operation of a cube view: a report specification.
 */
public class IEssOpRetrieve {
   public void setQuery(String query, IEssCubeView.EEssQueryGrammar grammar) {
      this.query = query;
   }

   String query;
}
