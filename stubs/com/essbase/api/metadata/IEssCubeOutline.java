/*
 * Stand-in for com.essbase.api.metadata.IEssCubeOutline of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.metadata;

import com.essbase.api.base.IEssIterator;
import java.util.List;

/**
 * The outline of a cube: its dimensions.
 */
public class IEssCubeOutline {
   public IEssCubeOutline(List dims) {
      this.dims = dims;
   }

   public IEssIterator getDimensions() {
      return new IEssIterator(dims);
   }

   public void close() {
   }

   private List dims;
}
