/*
 * Stand-in for com.essbase.api.base.IEssIterator of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.base;

import java.util.List;

/**
 * A list of API objects.
 */
public class IEssIterator {
   public IEssIterator(List items) {
      this.items = items;
   }

   public int getCount() {
      return items.size();
   }

   public Object getAt(int idx) {
      return items.get(idx);
   }

   private List items;
}
