/*
 * Stand-in for com.essbase.api.metadata.IEssMemberSelection of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A member query on the outline of a cube.
 */
public class IEssMemberSelection {
   public IEssMemberSelection(List dims) {
      this.dims = dims;
   }

   /**
    * Select the members under a member of a dimension: its children (type 1) or all its
    * descendants (type 2).
    */
   public void executeQuery(String member, int type, int options, String dim, String format,
                            String filter) throws EssException
   {
      for(int i = 0; i < dims.size(); i++) {
         IEssDimension edim = (IEssDimension) dims.get(i);

         if(edim.getName().equals(dim)) {
            members = edim.getMembersUnder(member, type == 2);
            return;
         }
      }

      throw new EssException("Unknown dimension: " + dim);
   }

   public IEssIterator getMembers() {
      return new IEssIterator(members);
   }

   public void close() {
   }

   private List dims;
   private List members = new ArrayList();
}
