package fendato.graph.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * ExpandDataSet is a data set with columns added after those of a base
 * data set: each added column holds one value in every row, and is a
 * dimension or a measure as it was added.
 */
public class ExpandDataSet implements DataSet {
   /**
    * Create a data set over a base data set.
    */
   public ExpandDataSet(DataSet base) {
      this.base = base;
   }

   /**
    * Add a dimension column holding a value in every row.
    */
   public void addDimension(String name, Object val) {
      add(name, val, false);
   }

   /**
    * Add a measure column holding a value in every row.
    */
   public void addMeasure(String name, Object val) {
      add(name, val, true);
   }

   private void add(String name, Object val, boolean measure) {
      names.add(name);
      values.add(val);
      measures.add(measure);
   }

   @Override
   public Object getData(String name, int row) {
      return getData(indexOfHeader(name), row);
   }

   @Override
   public Object getData(int col, int row) {
      int n = base.getColCount();
      return col < n ? base.getData(col, row) : values.get(col - n);
   }

   @Override
   public String getHeader(int col) {
      int n = base.getColCount();
      return col < n ? base.getHeader(col) : names.get(col - n);
   }

   @Override
   public Class getType(String name) {
      int idx = names.indexOf(name);

      if(idx >= 0 && base.indexOfHeader(name) < 0) {
         Object val = values.get(idx);
         return val == null ? String.class : val.getClass();
      }

      return base.getType(name);
   }

   @Override
   public int indexOfHeader(String name) {
      int idx = base.indexOfHeader(name);

      if(idx < 0 && names.indexOf(name) >= 0) {
         idx = base.getColCount() + names.indexOf(name);
      }

      return idx;
   }

   @Override
   public Comparator getComparator(String name) {
      return base.indexOfHeader(name) >= 0 ? base.getComparator(name) : null;
   }

   @Override
   public boolean isMeasure(String name) {
      int idx = names.indexOf(name);
      return base.indexOfHeader(name) < 0 && idx >= 0 ? measures.get(idx) :
         base.isMeasure(name);
   }

   @Override
   public boolean isDimension(String name) {
      int idx = names.indexOf(name);
      return base.indexOfHeader(name) < 0 && idx >= 0 ? !measures.get(idx) :
         base.isDimension(name);
   }

   @Override
   public boolean isAggregate(String name) {
      return base.indexOfHeader(name) >= 0 && base.isAggregate(name);
   }

   @Override
   public int getRowCount() {
      return base.getRowCount();
   }

   @Override
   public int getColCount() {
      return base.getColCount() + names.size();
   }

   private DataSet base;
   private List<String> names = new ArrayList<>();
   private List<Object> values = new ArrayList<>();
   private List<Boolean> measures = new ArrayList<>();
}
