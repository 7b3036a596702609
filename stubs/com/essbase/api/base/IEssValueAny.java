/*
 * Stand-in for com.essbase.api.base.IEssValueAny of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.base;

/**
 * A value of a cell: a string or a number.
 */
public class IEssValueAny {
   public enum EEssDataType { STRING, DOUBLE }

   public IEssValueAny(Object value) {
      this.value = value;
   }

   public EEssDataType getDataType() {
      return value instanceof Number ? EEssDataType.DOUBLE : EEssDataType.STRING;
   }

   public String getString() {
      return value == null ? "" : value.toString();
   }

   public Object getObject() {
      return value;
   }

   private Object value;
}
