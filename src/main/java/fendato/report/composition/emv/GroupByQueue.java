/*
 * Holds aggregate groups as a priority queue in compareTo order. add merges a group into an equal
 * buffered one or stores it, and clears the sorted array so the next call re-sorts. next peeks at
 * the head without removing it; isEmpty counts a head whose next row is negative as exhausted.
 * getOriginalGroups walks the distinct groups in first-insertion order.
 */
package fendato.report.composition.emv;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

class GroupByQueue {
   public boolean isEmpty() {
      initGroupArray();
      return groups.length == 0 || groups[0].getNextRow() < 0; 
   }

   public AggregateGroup next() {
      initGroupArray();
      return groups[0];
   }

   public void add(AggregateGroup group) {
      if(!buffer.isEmpty() && buffer.containsKey(group)) {
         AggregateGroup oldValue = (AggregateGroup) buffer.get(group);
         oldValue.merge(group);
      }
      else {
         buffer.put(group, group);
      }

      groups = null;
   }

   /**
    * Binary-searches slots 1..end for the head's new place, then shifts the smaller groups left;
    * e.g. [h,a,b,c] with a<b<h<c becomes [a,b,h,c].
    */
   public void resort() {
      initGroupArray();

      int indexToResort = -1;
      int start = 1, end = groups.length - 1;

      while(start <= end) {
         int indexToCompare = (start + end) >> 1;
         int comparisonResult = groups[indexToCompare].compareTo(groups[0]);

         if(comparisonResult < 0) {
            start = indexToCompare + 1;
         }
         else if(comparisonResult > 0) {
            end = indexToCompare - 1;
         }
         else {
            indexToResort = indexToCompare;
            break;
         }
      }

      if(indexToResort < 0) {
         indexToResort = start;
      }

      if(indexToResort > 1) {
         AggregateGroup toResort = groups[0];
         System.arraycopy(groups, 1, groups, 0, indexToResort - 1);
         groups[indexToResort - 1] = toResort;
      }
   }

   public Iterator getOriginalGroups() {
      return buffer.keySet().iterator();
   }

   private void initGroupArray() {
      if(groups == null) {
         groups = new AggregateGroup[buffer.size()];

         buffer.keySet().toArray(groups);
         Arrays.sort(groups);
      }
   }

   private LinkedHashMap buffer = new LinkedHashMap();
   private AggregateGroup[] groups = null;
}
