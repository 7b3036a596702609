/*
 * Stand-in for com.essbase.api.dataquery.IEssCell of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.IEssValueAny;

/**
 * A cell of a grid: a member name, a data value or blank.
 */
public class IEssCell {
   public enum EEssCellType { BLANK, MEMBER, DATA }

   public IEssCell(EEssCellType type, Object value) {
      this.type = type;
      this.value = new IEssValueAny(value);
   }

   public EEssCellType getCellType() {
      return type;
   }

   public IEssValueAny getValue() {
      return value;
   }

   private EEssCellType type;
   private IEssValueAny value;
}
