/*
 * Stand-in for com.essbase.api.datasource.IEssOlapApplication of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.datasource;

import com.essbase.api.base.IEssIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * An application of an OLAP server: its cubes.
 */
public class IEssOlapApplication {
   public IEssOlapApplication(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void addCube(IEssCube cube) {
      cubes.add(cube);
   }

   public IEssIterator getCubes() {
      return new IEssIterator(cubes);
   }

   private String name;
   private List cubes = new ArrayList();
}
