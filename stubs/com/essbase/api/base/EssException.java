/*
 * Stand-in for com.essbase.api.base.EssException of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.base;

/**
 * An error of the API, with its code.
 */
public class EssException extends Exception {
   public EssException(String msg) {
      this(msg, 1);
   }

   public EssException(String msg, int code) {
      super(msg);
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   private int code;
}
