package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A holder of the filter attributes.
 *
 */
public class FilterAttrHolder implements Cloneable, Serializable {
   /**
    * Constructor.
    */
   public FilterAttrHolder() {
      reset();
   }
   
   /**
    * Add a filter attribute.
    */
   public void add(FilterAttr attr) {
      attrs.add(attr);
   }

   /**
    * Insert a filter attribute.
    */
   public void add(int idx, FilterAttr attr) {
      attrs.add(idx, attr);
   }

   /**
    * Remove a filter attribute.
    */
   public void remove(int idx) {
      attrs.remove(idx);
   }

   /**
    * Create a filter with all the filter attributes.
    */
   public TableLens createFilter(TableLens table, ReportSheet helper, int start) {
      return createFilter(table, helper, start, size());
   }

   /**
    * Create a filter with all the filter attributes.
    */
   public TableLens createFilter(TableLens table, ReportSheet helper, int start,
      int end)
   {
      // start and end are clamped to [0, size()]. Each filter wraps the previous result, so list
      // order is application order, and an empty range returns the input table unchanged.
      for(int i = Math.max(0, start); i < Math.min(end, size()); i++) {
         FilterAttr filter = getFilterAttr(i);
         table = filter.createFilter(table, helper);
      }
   
      return table;     
   }

   /**
    * Get the size of the filter attributes.
    */
   public int size() {
      return attrs.size();
   }
   
   /**
    * Get the filter attribute at the specified index.
    */
   public FilterAttr getFilterAttr(int idx) {
      return (FilterAttr) attrs.elementAt(idx);
   }

   /**
    * Get the filter attribute with a specified name.
    */
   public FilterAttr getFilterAttr(String name) {
      for(int i = 0; i < size(); i++) {
         if(name.equals(getFilterAttr(i).getName())) {
            return getFilterAttr(i);
         }
      }

      return null;
   }

   /**
    * Get the filter attribute index with a specified name.
    */
   public int getFilterAttrIndex(String name) {
      for(int i = 0; i < size(); i++) {
         if(name.equals(getFilterAttr(i).getName())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Create the columninfo using all the filter attributes. 
    */
   public ColumnInfo getColumnInfo(FilterContext ctx) {
      return getColumnInfo(ctx, size());
   }
   
   /**
    * Create the columninfo using all the filter attributes. 
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, int idx) {
      // Each attribute receives the previous result. idx 0 returns the bare "Fields" info, and idx
      // above size() throws.
      ColumnInfo orig = new ColumnInfo("Fields");
      ColumnInfo ncol = orig;

      for(int i = 0; i < idx; i++) {
         ncol = getFilterAttr(i).getColumnInfo(ctx, orig);
         orig = ncol;
      }
      
      return ncol;
   }
   
   /**
    * Get all the variables.
    */
   public Enumeration getAllVariables() {
      // Arrays are keyed by identity, so every attribute's array is kept. The enumeration order is
      // not list order.
      Hashtable vars = new Hashtable();
      
      for(int i = 0; i < size(); i++) {
         Object[] arr = getFilterAttr(i).getVariables();
         
         if(arr != null) {
            vars.put(arr, arr);
         }
      }
      
      return vars.keys();
   }
   
   /**
    * Replace the VariableTable containing values.
    */
   public void replaceVariables(VariableTable vartable) {
      for(int i = 0; i < size(); i++) {
         FilterAttr attr = getFilterAttr(i);
         
         attr.replaceVariables(vartable);
      }
   }
   
   /**
    * Write this holder to xml.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<filters>");

      for(int i = 0; i < size(); i++) {
         getFilterAttr(i).writeXML(writer);
      }

      writer.println("</filters>");
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      FilterAttrHolder holder = new FilterAttrHolder();
      // Each attribute is cloned, so the copy does not share the list or its entries with this
      // holder.
      holder.attrs = new Vector(this.size());
      
      for(int i = 0; i < size(); i++) {
         holder.add((FilterAttr)this.getFilterAttr(i).clone());
      }
      
      return holder;
   }
   
   /**
    * Check equality.
    */
   public boolean equals(Object obj) {
      FilterAttrHolder holder = (FilterAttrHolder) obj;

      // Attributes are compared pairwise in list order, so the same attributes in a different
      // order are not equal.
      if(holder.size() == size()) {
         for(int i = 0; i < size(); i++) {
            if(!holder.getFilterAttr(i).equals(getFilterAttr(i))) {
               return false;
            }
         }

         return true;
      }

      return false;
   }
   
   /**
    * Reset this object.
    */
   private void reset() {
      // A new vector is used rather than clearing, so earlier references to attrs are left
      // untouched.
      attrs = new Vector();
   }
   
   /**
    * Holds all the filter attributes.
    */
   Vector attrs = new Vector();
}
