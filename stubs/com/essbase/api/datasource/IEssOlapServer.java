/*
 * Stand-in for com.essbase.api.datasource.IEssOlapServer of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.datasource;

import com.essbase.api.base.IEssIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * An OLAP server of a domain: its applications.
 */
public class IEssOlapServer {
   public IEssOlapServer(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void addApplication(IEssOlapApplication app) {
      apps.add(app);
   }

   public IEssIterator getApplications() {
      return new IEssIterator(apps);
   }

   public void connect() {
      connected = true;
   }

   public boolean isConnected() {
      return connected;
   }

   public void disconnect() {
      connected = false;
   }

   private String name;
   private List apps = new ArrayList();
   private boolean connected;
}
