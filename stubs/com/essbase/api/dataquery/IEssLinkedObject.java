/*
 * Stand-in for com.essbase.api.dataquery.IEssLinkedObject of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

/**
 * An object linked to a data cell.
 */
public class IEssLinkedObject {
   public enum EEssLinkedObjectType { CELL_NOTE, HIS_DRILL_THROUGH }

   public IEssLinkedObject(EEssLinkedObjectType type) {
      this.type = type;
   }

   public EEssLinkedObjectType getType() {
      return type;
   }

   private EEssLinkedObjectType type;
}
