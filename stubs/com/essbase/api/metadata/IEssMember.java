/*
 * Stand-in for com.essbase.api.metadata.IEssMember of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.metadata;

/**
 * A member of a dimension of an outline.
 */
public class IEssMember {
   public IEssMember(String name, IEssMember parent, IEssDimension dim) {
      this.name = name;
      this.parent = parent;
      this.dim = dim;
   }

   public String getName() {
      return name;
   }

   /**
    * The generation: 1 for the root member (the dimension), 2 for its children ...
    */
   public int getGenerationNumber() {
      return parent == null ? 1 : parent.getGenerationNumber() + 1;
   }

   public String getParentMemberName() {
      return parent == null ? null : parent.getName();
   }

   public String getDimensionName() {
      return dim.getName();
   }

   public IEssDimension.EEssDimensionCategory getDimensionCategory() {
      return dim.category;
   }

   private String name;
   private IEssMember parent;
   private IEssDimension dim;
}
