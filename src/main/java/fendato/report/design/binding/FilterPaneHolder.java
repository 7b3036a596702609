/*
 * Holds an ordered series of filter panes and steps through them. prev and next first commit the
 * current pane via sync, which re-validates and repopulates each later pane against its
 * predecessor's column info. They then jump to the nearest visible pane.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.FilterAttr;
import fendato.report.internal.binding.FilterAttrHolder;

import java.util.Hashtable;

/**
 * This class contains the filter panes used in various bindings.
 */
public class FilterPaneHolder extends PaneHolder {
   public FilterPane currentPane() {
      return getFilterPane(current);
   }

   /**
    * Out-of-range indexes yield the PseudoPane placeholder rather than throwing.
    */
   public FilterPane getFilterPane(int i) {
      if (i >= 0 && i < size()) {
         return (FilterPane) holder.elementAt(i);
      }

      return PseudoPane.getPseudoPane();
   }

   /**
    * Get the filter attribute holder.
    */
   public FilterAttrHolder getFilterAttrHolder() {
      FilterAttrHolder fattrs = new FilterAttrHolder();
      Hashtable attrmap = new Hashtable();

      for(int i = 0; i < size(); i++) {
         FilterAttr fattr = getFilterPane(i).getFilterAttr();

         // The Hashtable is a seen-set by equals, keeping first occurrences in pane order:
         // attributes A, B, A give a holder of A, B.
         if(attrmap.get(fattr) == null) {
            fattrs.add(fattr);
            attrmap.put(fattr, fattr);
         }
      }

      return fattrs;
   }

   protected void setIndex(int index) {
      super.setIndex(index);
   
      currentPane().populate();
   }

   public void ready() {
      super.ready();
      currentPane().populate();
   }

   protected boolean sync() {
      FilterPane pane = currentPane();

      // A refused update leaves later panes untouched and returns false, so prev and next stay
      // put.
      if(pane.update()) {
         for(int i = current + 1; i < size(); i++) {
	    getFilterPane(i).validate(
	       getFilterPane(i - 1).getColumnInfo());
            getFilterPane(i).populate();
         }

	 return true;
      }
      else {
	 return false;
      }
   }

   public void prev() {
      if(sync()) {
         setIndex(findPrevVisible());
      }
   }

   public void next() {
      if(sync()) {
         setIndex(findNextVisible());
      }
   }

   private int findPrevVisible() {
      for(int i = current - 1; i >= 0; i--) {
         if(getFilterPane(i).isPaneVisible()) {
            return i;
         }
      }

      // With no visible pane before current, the index is kept and setIndex just repopulates the
      // current pane.
      return current;
   }

   private int findNextVisible() {
      for(int i = current + 1; i < size(); i++) {
         if(getFilterPane(i).isPaneVisible()) {
            return i;
         }
      }

      return current;
   }
}
