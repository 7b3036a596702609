/*
 * Stand-in for com.essbase.api.metadata.IEssDimension of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.metadata;

import com.essbase.api.base.IEssIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of an outline: its root member, of the dimension's name, and the members under it
 * in outline order.
 */
public class IEssDimension {
   public enum EEssDimensionCategory { NONE, TIME, ACCOUNTS, ATTRIBUTE, ATTRIBUTE_CALC }

   public IEssDimension(String name, EEssDimensionCategory category) {
      this.name = name;
      this.category = category;
      members.add(new IEssMember(name, null, this));
   }

   /**
    * Add a member under a parent member of the dimension.
    */
   public void addMember(String name, String parent) {
      members.add(new IEssMember(name, getMember(parent), this));
   }

   public String getName() {
      return name;
   }

   public IEssMember getDimensionRootMember() {
      return (IEssMember) members.get(0);
   }

   /**
    * The levels, one for each generation of the dimension's members.
    */
   public IEssIterator getLevels() {
      List levels = new ArrayList();

      for(int i = 0; i < members.size(); i++) {
         while(levels.size() < ((IEssMember) members.get(i)).getGenerationNumber()) {
            levels.add("Level " + levels.size());
         }
      }

      return new IEssIterator(levels);
   }

   /**
    * Get a member by name, or null.
    */
   public IEssMember getMember(String name) {
      for(int i = 0; i < members.size(); i++) {
         if(((IEssMember) members.get(i)).getName().equals(name)) {
            return (IEssMember) members.get(i);
         }
      }

      return null;
   }

   /**
    * Get the members under a member, all generations below it (descendants) or only the next.
    */
   public List getMembersUnder(String name, boolean descendants) {
      List list = new ArrayList();

      for(int i = 0; i < members.size(); i++) {
         IEssMember mbr = (IEssMember) members.get(i);

         for(IEssMember p = mbr; p.getParentMemberName() != null; p = getMember(p.getParentMemberName())) {
            if(p.getParentMemberName().equals(name)) {
               list.add(mbr);
               break;
            }
            else if(!descendants) {
               break;
            }
         }
      }

      return list;
   }

   EEssDimensionCategory category;
   private String name;
   private List members = new ArrayList();
}
