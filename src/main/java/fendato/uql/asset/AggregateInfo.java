package fendato.uql.asset;

import fendato.uql.ColumnSelection;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AggregateInfo is the grouping and summarizing of a worksheet table: its
 * group columns and its aggregate columns. A table with an empty aggregate
 * info shows its rows as they are.
 */
public class AggregateInfo implements AssetObject {
   /**
    * Create an empty aggregate info.
    */
   public AggregateInfo() {
      super();
   }

   /**
    * Get the number of groups.
    */
   public int getGroupCount() {
      return groups.size();
   }

   /**
    * Get the group at an index.
    */
   public GroupRef getGroup(int idx) {
      return (GroupRef) groups.get(idx);
   }

   /**
    * Get the group of a column.
    * @param ref the group itself, or the column it groups.
    * @return the group, or null if the column is not grouped.
    */
   public GroupRef getGroup(DataRef ref) {
      return (GroupRef) find(groups, ref);
   }

   /**
    * Get the groups.
    */
   public GroupRef[] getGroups() {
      GroupRef[] arr = new GroupRef[groups.size()];
      groups.copyInto(arr);
      return arr;
   }

   /**
    * Replace the groups.
    */
   public void setGroups(GroupRef[] arr) {
      groups.clear();

      for(int i = 0; arr != null && i < arr.length; i++) {
         groups.add(arr[i]);
      }
   }

   /**
    * Add a group at the end.
    */
   public void addGroup(GroupRef group) {
      groups.add(group);
   }

   /**
    * Remove the group at an index.
    */
   public void removeGroup(int idx) {
      groups.remove(idx);
   }

   /**
    * Check if a column is grouped.
    * @param ref a group, or the column it groups.
    */
   public boolean containsGroup(DataRef ref) {
      return find(groups, ref) != null;
   }

   /**
    * Get the number of aggregates.
    */
   public int getAggregateCount() {
      return aggregates.size();
   }

   /**
    * Get the aggregate at an index.
    */
   public AggregateRef getAggregate(int idx) {
      return (AggregateRef) aggregates.get(idx);
   }

   /**
    * Get the aggregate of a column.
    * @param ref the aggregate itself, or the column it summarizes.
    * @return the aggregate, or null if the column is not summarized.
    */
   public AggregateRef getAggregate(DataRef ref) {
      return (AggregateRef) find(aggregates, ref);
   }

   /**
    * Get the aggregates.
    */
   public AggregateRef[] getAggregates() {
      AggregateRef[] arr = new AggregateRef[aggregates.size()];
      aggregates.copyInto(arr);
      return arr;
   }

   /**
    * Replace the aggregates.
    */
   public void setAggregates(AggregateRef[] arr) {
      aggregates.clear();

      for(int i = 0; arr != null && i < arr.length; i++) {
         aggregates.add(arr[i]);
      }
   }

   /**
    * Add an aggregate at the end.
    */
   public void addAggregate(AggregateRef agg) {
      aggregates.add(agg);
   }

   /**
    * Remove the aggregate at an index.
    */
   public void removeAggregate(int idx) {
      aggregates.remove(idx);
   }

   /**
    * Check if a column is summarized.
    * @param ref an aggregate, or the column it summarizes.
    */
   public boolean containsAggregate(DataRef ref) {
      return find(aggregates, ref) != null;
   }

   /**
    * Check if the info holds no group and no aggregate.
    */
   public boolean isEmpty() {
      return groups.size() == 0 && aggregates.size() == 0;
   }

   /**
    * Check if the groups are shown as a crosstab (the last group across).
    */
   public boolean isCrosstab() {
      return crosstab;
   }

   /**
    * Set if the groups are shown as a crosstab.
    */
   public void setCrosstab(boolean crosstab) {
      this.crosstab = crosstab;
   }

   /**
    * Remove all groups and aggregates.
    */
   public void clear() {
      groups.clear();
      aggregates.clear();
   }

   /**
    * Get the secondary aggregates: aggregates of columns that are
    * aggregated already, each to be made a column of its own.
    */
   public AggregateRef[] getSecondaryAggregates() {
      return (AggregateRef[]) secondaries.toArray(new AggregateRef[0]);
   }

   /**
    * Remove the secondary aggregates.
    */
   public void removeSecondaryAggregates() {
      secondaries.clear();
   }

   /**
    * Remove the groups and aggregates of columns a table no longer has.
    * @param columns the columns of the table.
    */
   public void validate(ColumnSelection columns) {
      validate(groups, columns);
      validate(aggregates, columns);
   }

   private static void validate(Vector list, ColumnSelection columns) {
      for(int i = list.size() - 1; i >= 0; i--) {
         DataRef item = (DataRef) list.get(i);
         DataRef col = item instanceof GroupRef ? ((GroupRef) item).getDataRef() :
            ((AggregateRef) item).getDataRef();

         if(!columns.containsAttribute(col)) {
            list.remove(i);
         }
      }
   }

   /**
    * Find the group or aggregate that is, or wraps, a column.
    */
   private static DataRef find(Vector list, DataRef ref) {
      for(int i = 0; i < list.size(); i++) {
         DataRef item = (DataRef) list.get(i);
         DataRef col = item instanceof GroupRef ? ((GroupRef) item).getDataRef() :
            ((AggregateRef) item).getDataRef();

         if(item.equals(ref) || Tool.equals(col, ref)) {
            return item;
         }
      }

      return null;
   }

   /**
    * Write the groups and the aggregates.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<aggregateInfo crosstab=\"" + crosstab + "\">");
      writer.println("<groups>");

      for(int i = 0; i < groups.size(); i++) {
         getGroup(i).writeXML(writer);
      }

      writer.println("</groups>");
      writer.println("<aggregates>");

      for(int i = 0; i < aggregates.size(); i++) {
         getAggregate(i).writeXML(writer);
      }

      writer.println("</aggregates>");

      if(secondaries.size() > 0) {
         writer.println("<secondaryAggregates>");

         for(int i = 0; i < secondaries.size(); i++) {
            ((AggregateRef) secondaries.get(i)).writeXML(writer);
         }

         writer.println("</secondaryAggregates>");
      }

      writer.println("</aggregateInfo>");
   }

   /**
    * Read the info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      clear();
      crosstab = "true".equals(elem.getAttribute("crosstab"));
      NodeList list = Tool.getChildNodesByTagName(
         Tool.getChildNodeByTagName(elem, "groups"), "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         groups.add(AbstractDataRef.createDataRef((Element) list.item(i)));
      }

      list = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(elem, "aggregates"),
         "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         aggregates.add(AbstractDataRef.createDataRef((Element) list.item(i)));
      }

      secondaries = new Vector();
      Element node = Tool.getChildNodeByTagName(elem, "secondaryAggregates");
      list = node == null ? null : Tool.getChildNodesByTagName(node, "dataRef");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         secondaries.add(AbstractDataRef.createDataRef((Element) list.item(i)));
      }
   }

   /**
    * Clone the info with copies of its groups and aggregates.
    */
   @Override
   public Object clone() {
      try {
         AggregateInfo info = (AggregateInfo) super.clone();
         info.groups = new Vector();
         info.aggregates = new Vector();

         for(int i = 0; i < groups.size(); i++) {
            info.groups.add(getGroup(i).clone());
         }

         for(int i = 0; i < aggregates.size(); i++) {
            info.aggregates.add(getAggregate(i).clone());
         }

         info.secondaries = new Vector();

         for(int i = 0; i < secondaries.size(); i++) {
            info.secondaries.add(((AggregateRef) secondaries.get(i)).clone());
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Infos of equal groups and aggregates, in the same order, are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof AggregateInfo && groups.equals(((AggregateInfo) obj).groups) &&
         aggregates.equals(((AggregateInfo) obj).aggregates);
   }

   @Override
   public int hashCode() {
      return groups.hashCode() + aggregates.hashCode();
   }

   /**
    * Get the groups and aggregates as text.
    */
   @Override
   public String toString() {
      return "AggregateInfo[" + groups + ", " + aggregates + "]";
   }

   private Vector groups = new Vector();
   private Vector aggregates = new Vector();
   private boolean crosstab;
   private Vector secondaries = new Vector();
}
