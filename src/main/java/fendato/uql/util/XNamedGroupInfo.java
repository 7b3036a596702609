package fendato.uql.util;

import fendato.uql.ConditionList;

/**
 * XNamedGroupInfo defines named groups: each group name has the condition
 * that the values of the group meet.
 */
public interface XNamedGroupInfo {
   /**
    * Get the type of the named group info.
    */
   public int getType();

   /**
    * Get the condition of a named group.
    */
   public ConditionList getGroupCondition(String name);
}
