/*
 * Chooses which groups of dimension columns to materialize. It starts with one main view over all
 * columns, then works through runs of columns from the same table. For each run it repeatedly
 * nominates smaller column subsets by dropping one column at a time and keeps the subset with the
 * best estimated benefit. Benefits come from distinct-row counts on sampled table data and are
 * memoized per column list, together with the space ratio and the distinct table. The materialized
 * set stops children of chosen views from being nominated again.
 */
package fendato.report.composition.optimize;

import fendato.report.TableLens;
import fendato.report.composition.execution.AssetDataCache;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.internal.Util;
import fendato.report.lens.DistinctTableLens;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.DataCache;
import fendato.util.OrderedSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MVSelector get nominated mv list and split them in logical level
 */
public class MVSelector {
   /**
    * The lookup worksheet is a clone, but the sandbox, which supplies the row limit and data, is
    * built from the worksheet passed in.
    */
   public MVSelector(List dims, Worksheet ws) {
      this.dims = dims;
      this.ws = ws == null ? null : (Worksheet) ws.clone();
      this.box = new AssetQuerySandbox(ws);
   }

   /**
    * Method select.
    * @return Collection
    * @throws Exception
    */
   public Collection select() throws Exception {
      // Sorts the caller's list in place. The loop below groups consecutive columns with the same
      // table name, so one table forms a single run only when the sort places its columns
      // together.
      Collections.sort(dims);
      NominatedMV mv = new NominatedMV(dims);

      // main mv
      mv.setSub(false);
      mv.setSpaceRatio(1f);
      views.add(mv);

      int idx = 0;

      while(idx < dims.size()) {
         List dups = new ArrayList();
         String tname = null;

         // A run ends at the first table change. For tables [T1,T1,T2], the first run takes two
         // columns and idx becomes 2.
         for(int i = idx; i < dims.size(); i++) {
            WSColumn column = (WSColumn) dims.get(i);

            if(tname != null && !tname.equals(column.getTableName())) {
               break;
            }

            tname = column.getTableName();
            dups.add(column);
         }

         // add all columns into pending, they will be removed from pending
         // if they are selected in round
         pending.clear();
         pending.addAll(dups);
         idx += dups.size();

         // find sub mvs
         while(pending.size() > 0) {
            Collection subviews = new HashSet();
            int size = views.size();
            // The whole pending list is itself a candidate, so a run with fewer than four columns
            // still has one.
            subviews.add(pending.clone());
            nominate(new ArrayList(pending), subviews);
            select(subviews);

            // if no candidates added, stop finding more
            if(views.size() == size) {
               break;
            }
         }
      }

      return views;
   }

   /**
    * Method nominate.
    * @param all
    * @param set
    * @throws Exception
    */
   private void nominate(List all, Collection set) throws Exception {
      // don't try to nominate if dimensions are not enough
      if(all.size() < 4) {
         return;
      }

      List best = null;
      int bestBenefit = 0;

      for(int i = 0; i < all.size(); i++) {
         List dims = getChild(all, i);

         // it's useless to add child which has the materialized parent
         if(materialized.contains(dims)) {
            continue;
         }

         int benefit = getViewBenefit(dims, all);

         // Using >= lets a later child win a tie.
         if(benefit >= bestBenefit) {
            bestBenefit = benefit;
            best = dims;
         }
      }

      if(best != null) {
         set.add(best);
         nominate(best, set);
      }
   }

   /**
    * Method select.
    * @param set
    * @throws Exception
    */
   private void select(Collection set) throws Exception {
      // The benefit call must come before getSpaceRatio, which reads the ratio that getViewBenefit
      // stores. The benefit is scaled by the number of benefit children plus two, and only a
      // strictly larger value wins, so when every candidate scores 0 nothing is chosen.
      long bestBenefit = 0;
      float bestRatio = 0f;
      List bestmv = null;
      Collection benefitChildren = null;

      for(Iterator it = set.iterator(); it.hasNext();) {
         List dims = (List) it.next();
         long benefit = getViewBenefit(dims, null);
         float ratio = getSpaceRatio(dims);
         Collection children = getBenefitChildren(dims);
         benefit *= (children.size() + 2);

         if(benefit > bestBenefit) {
            bestBenefit = benefit;
            bestmv = dims;
            bestRatio = ratio;
            benefitChildren = children;
         }
      }

      if(bestmv != null) {
         NominatedMV mv = new NominatedMV(bestmv);
         mv.setSub(true);
         mv.setSpaceRatio(bestRatio);

         // views is an ordered set, so a subset already chosen is not added twice, and the outer
         // loop treats that round as adding nothing.
         if(!views.contains(mv)) {
            views.add(mv);
         }

         materialized.add(bestmv);
         materialized.addAll(benefitChildren);
         pending.removeAll(bestmv);
      }
   }

   /**
    * Method getViews.
    * @return Collection
    */
   private Collection getViews() {
      return views;
   }

   /**
    * Method getSpaceRatio.
    * @param dims
    * @return float
    */
   private float getSpaceRatio(List dims) {
      return ((Float) ratiomap.get(dims)).floatValue();
   }

   /**
    * Method getViewBenefit.
    * @param dims
    * @param parent
    * @return int
    */
   private int getViewBenefit(List dims, List parent) throws Exception {
      // Memoized by list equality. When the parent's distinct table is cached it becomes the base,
      // and the size comes from the sample count of the table. Otherwise a sample is fetched.
      // Benefit is d times ln d, where d is sample rows minus distinct rows. For 1000 rows and 100
      // distinct, d is 900 and the benefit is about 6122, with a ratio of 0.1.
      Integer val = (Integer) benefitmap.get(dims);

      if(val != null) {
         return val.intValue();
      }

      String tname = ((WSColumn) dims.get(0)).getTableName();
      TableLens table = (TableLens) tblcache.get(parent);
      int size = 0;

      if(table != null) {
         Integer countobj = (Integer) sizecache.get(tname);
         size = countobj.intValue();
      }
      else if(table == null) {
         table = getSamples(tname);
         table.moreRows(Integer.MAX_VALUE);
         size = table.getRowCount();
         sizecache.put(tname, Integer.valueOf(size));
      }

      table = createDistinct(table, dims);

      table.moreRows(Integer.MAX_VALUE);

      int distinct = table.getRowCount();

      int benefit = size - distinct;
      // When d is 0 the product is NaN, which the int cast turns into 0.
      benefit = (int) (benefit * Math.log(benefit));
      benefitmap.put(dims, Integer.valueOf(benefit));
      ratiomap.put(dims, Float.valueOf(distinct / (float) size));
      tblcache.put(dims, table);

      return benefit;
   }

   /**
    * Method getSamples.
    * @param tname
    * @return TableLens
    * @throws Exception
    */
   private TableLens getSamples(String tname) throws Exception {
      TableAssembly base = (TableAssembly) ws.getAssembly(tname);
      Worksheet ws2 = box.getWorksheet();
      int oldlimit = ws2.getWorksheetInfo().getDesignMaxRows();
      double dc = dims.size();
      double ratio;

      // Up to six dimensions samples 400000 rows, sixteen or more samples 100000, and eleven
      // samples 250000.
      if(dc <= 6) {
         ratio = 1;
      }
      else if(dc >= 16) {
         ratio = 0;
      }
      else {
         ratio = (16  - dc) / 10;
      }

      int limit = (int) (100000 + 300000 * ratio);

      // get about 100k-400k rows to estimate the cardinality
      ws2.getWorksheetInfo().setDesignMaxRows(limit);

      // The finally block restores the design row limit even when fetching fails.
      try {
         return AssetDataCache.getData(base, box, 2, true, null);
      }
      finally {
         ws2.getWorksheetInfo().setDesignMaxRows(oldlimit);
      }
   }

   /**
    * Method createDistinct.
    * @param data
    * @param dims
    * @return TableLens
    */
   private TableLens createDistinct(TableLens data, List dims) {
      // Each dimension is matched to its column by data ref. A missing column aborts selection
      // with an exception.
      int[] cols = new int[dims.size()];

      for(int i = 0; i < cols.length; i++) {
         WSColumn column = (WSColumn) dims.get(i);
         cols[i] = Util.findColumn(data, column.getDataRef());

         if(cols[i] < 0) {
            throw new RuntimeException("Column not found: " + column);
         }
      }

      return new DistinctTableLens(data, cols);
   }

   /**
    * Method getBenefitChildren.
    * @param dims
    * @return Collection
    */
   private Collection getBenefitChildren(List dims) {
      HashSet set = new HashSet();
      getBenefitChildren0(dims, set);
      return set;
   }

   /**
    * Method getBenefitChildren0.
    * @param all
    * @param set
    */
   private void getBenefitChildren0(List all, Set set) {
      // Collects dims and every subset reachable by removing one column at a time, but passes only
      // through subsets not yet materialized. The set doubles as the visited list, and recursion
      // stops once a subset has fewer than two columns.
      if(set.contains(all)) {
         return;
      }

      set.add(all);

      if(all.size() < 2) {
         return;
      }

      for(int i = 0; i < all.size(); i++) {
         List dims = getChild(all, i);

         // add mv who benefits from its child and its child's materialized
         // children.
         if(!materialized.contains(dims)) {
            getBenefitChildren0(dims, set);
         }
      }
   }

   /**
    * Method getChild.
    * @param dims
    * @param index
    * @return List
    */
   private List getChild(List dims, int index) {
      // Works on a copy so the parent list is unchanged.
      List child = new ArrayList(dims);
      child.remove(index);
      return child;
   }

   private Worksheet ws;
   private List dims;
   /**
    * Result in insertion order, with the main view first.
    */
   private Set views = new OrderedSet();
   /**
    * Columns of the current run not yet covered by a chosen view.
    */
   private ArrayList pending = new ArrayList();
   /**
    * Column lists already chosen or covered by a chosen view; nominate skips them.
    */
   private Set materialized = new HashSet();
   private Map benefitmap = new HashMap();
   private Map ratiomap = new HashMap();
   private transient DataCache tblcache = new DataCache(50, 600000L);

   private transient Map sizecache = new HashMap();
   private AssetQuerySandbox box;
}
