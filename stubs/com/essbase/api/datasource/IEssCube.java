/*
 * Stand-in for com.essbase.api.datasource.IEssCube of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.datasource;

import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A cube (database) of an application: its outline's dimensions and the values of its cells,
 * each at the members that name it.
 */
public class IEssCube {
   public IEssCube(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void addDimension(IEssDimension dim) {
      dims.add(dim);
   }

   /**
    * Set the value of the cell at members (one of each dimension the cell names).
    */
   public void setCell(double value, String... members) {
      cells.put(new HashSet(Arrays.asList(members)), Double.valueOf(value));
   }

   /**
    * Get the value of the cell at members: the value set there, else the sum of the values at
    * the children of a parent member among them (as the server consolidates a parent), or null
    * if there are none.
    */
   public Object getCell(Collection members) {
      Object value = cells.get(new HashSet(members));

      for(Iterator it = members.iterator(); value == null && it.hasNext();) {
         Object member = it.next();
         List children = getChildren((String) member);

         for(int i = 0; i < children.size(); i++) {
            List at = new ArrayList(members);
            at.set(at.indexOf(member), children.get(i));
            Object child = getCell(at);

            if(child != null) {
               value = Double.valueOf((value == null ? 0 : ((Double) value).doubleValue()) +
                                      ((Double) child).doubleValue());
            }
         }
      }

      return value;
   }

   /**
    * Get the names of the children of a member of any dimension.
    */
   public List getChildren(String member) {
      List list = new ArrayList();

      for(int i = 0; i < dims.size(); i++) {
         List mbrs = ((IEssDimension) dims.get(i)).getMembersUnder(member, false);

         for(int j = 0; j < mbrs.size(); j++) {
            list.add(((IEssMember) mbrs.get(j)).getName());
         }
      }

      return list;
   }

   public IEssCubeOutline openOutline() {
      return new IEssCubeOutline(dims);
   }

   public IEssMemberSelection openMemberSelection(String name) {
      return new IEssMemberSelection(dims);
   }

   private String name;
   private List dims = new ArrayList();
   private Map cells = new HashMap();
}
