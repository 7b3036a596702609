/*
 * Turns a report table into a grouped, sorted or summarized view, using the group columns, group
 * orders and summary formulas from the superclass and the TableOptionInfo held here. createFilter
 * first maps column names to indexes. If any name is missing, it logs the fact and returns the
 * input unchanged. Otherwise it picks one of these outputs: a plain sort, a summary-only filter, a
 * group filter (optionally narrowed to top N), a pass-through table, or a single grand-summary
 * table.
 */
package fendato.report.internal.binding;

import fendato.report.Common;
import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.DefaultSortedTable;
import fendato.report.filter.Formula;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SortOrder;
import fendato.report.filter.SortedTable;
import fendato.report.filter.SummaryFilter;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.filter.TopNFilter;
import fendato.report.ReportLog;
import fendato.report.internal.Util;

/**
 * NormalSummaryInfo, it provides a default "Normal" summary info.
 *
 */
public class NormalSummaryInfo extends DefaultSummaryInfo  {
   /**
    * getType returns this value; SectionSummaryInfo hides it with its own "section" field.
    */
   public static String type = "table";
   /**
    * Set the summary option info.
    */
   public void setOptionInfo(SummaryOptionInfo opinfo) {
      // Any option object other than a TableOptionInfo fails this cast with a ClassCastException.
      this.opinfo = (TableOptionInfo) opinfo;
   }

   /**
    * Get the grouping summary option info.
    */
   public SummaryOptionInfo getOptionInfo() {
      return this.opinfo;
   }

   /**
    * Create summary filter.
    */
   public TableLens createFilter(TableLens tbl, ReportSheet report) {
      String[][] gcols = getGroupCols();
      String[] scols = getSummaryCols();

      int[][] gidxs = Util.findColumns(tbl, gcols);
      int[] sidxs = Util.findColumns(tbl, scols);
      // Stays true unless at least one summary column has a formula. It decides whether
      // GroupFilter receives formulas and, when there are no groups, which table is returned.
      boolean nosum = true;

      if(gidxs == null) {
         ReportLog.print("Group columns defined in group filter not found in " +
                         "table: " + toString(getGroupCols()) + " in " + toString(tbl));
         return tbl;
      }
      else if(sidxs == null) {
         ReportLog.print("Summary columns defined in group filter not found in " +
                         "table" + toString(getSummaryCols()) + " in " + toString(tbl));
         return tbl;
      }

      Formula[] summarys = new Formula[sidxs.length];

      for(int i = 0; i < summarys.length; i++) {
	 // A null formula leaves summarys[i] null, so that summary column is carried without a
	 // computed value.
	 String ftype = getFormula(i);

	 if(ftype != null) {
	    nosum = false;
            summarys[i] = Util.createFormula(tbl, ftype);
	 }
      }

      if(gidxs.length > 0) {
	 int[] ecols = flatten(gidxs);
	 SortedTable stable = null;

	 if(!isSorted()) {
	    boolean[] asc = new boolean[ecols.length];
            boolean[] orig = new boolean[ecols.length];
	    int k = 0;

	    // Each group's order fills one flag per column in that group. For example, gcols
	    // {{"A"},{"B","C"}} writes the first group's order at k=0 and the second group's at k=1
	    // and k=2.
	    for(int i = 0; i < gcols.length; i++) {
	       OrderInfo order = getGroupOrder(gcols[i]);

	       for(int j = 0; j < gcols[i].length; j++) {
		  asc[k] = order.isAsc();
                  orig[k] = order.isOriginal();
		  k++;
	       }
	    }

	    SortFilter sortfilter = new SortFilter(tbl, ecols, asc);
            sortfilter.setOriginalSortColumn(orig);
	    stable = sortfilter;

	    // Sort-only returns before any grouping. Summary-only applies only when a formula exists;
	    // otherwise control falls through to the group filter over the sorted table.
	    if(opinfo.isSortOnly()) {
	       return sortfilter;
	    }
	    else if(opinfo.isSummaryOnly() && !nosum) { // summary only
	       SummaryFilter sfilter = new SummaryFilter(sortfilter,
		     ecols, sidxs, summarys, opinfo.isGrandTotal() ? summarys : null);

	       sfilter.setGrandLabel(opinfo.getGrandLabel());
	       return sfilter;
	    }
	 }
	 else {
            // the data is already sorted, wrap it without sorting again
	    stable = new DefaultSortedTable(tbl, ecols);
	 }

         // Grand totals reuse the same formulas and are passed only when the option is on and
         // summaries exist.
         GroupFilter gfilter = new GroupFilter(stable,
               gidxs, sidxs, nosum ? null : summarys,
                         (opinfo.isGrandTotal() && !nosum) ? summarys : null);
         String[] gnames = flatten(gcols);

	 int k = 0;

	 for(int i = 0; i < gcols.length; i++) {
            OrderInfo order = getGroupOrder(gcols[i]);
            SortOrder sorder = order.createSortOrder(gnames);

            // The comparer is replaced only when the group has a custom order, is a single column
            // and is one of several groups.
            if(sorder != null && gidxs[i].length == 1 && gidxs.length > 1) {
               int idx = gidxs[i][0];

               // a date group column can't be compared correctly with the
               // default comparison, so use the group sort order instead
               if(Common.isDateClass(tbl.getColType(idx))) {
         	  stable.setComparer(idx, sorder);
               }
            }

            gfilter.setGroupOrder(gidxs[i], sorder);
	 }
	
	 gfilter.setGrandSummary(opinfo.isGrandTotal() && !nosum);
	 gfilter.setAddGroupHeader(opinfo.isShowHeader());
	 gfilter.setShowGroupColumns(opinfo.isShowGroupCols());
	 // Style 2 is used for in-place headers and style 1 otherwise.
	 gfilter.setGroupHeaderStyle(opinfo.isInPlaceHeader() ? 2 : 1);
	 gfilter.setBreakAfterSection(opinfo.isBreakAfter());
	 gfilter.setSummaryLabel(opinfo.getSummaryLabel());
         gfilter.setGrandLabel(opinfo.getGrandLabel());

         for(int i = 0 ; i < gcols.length; i++) {
            gfilter.setSummarize(i, isSummarize(gcols[i]));
         }

         if(!topn.isBlank()) {
            // Both top-N names are resolved against the group filter's columns, not the source
            // table. If either is missing, it is logged and the plain group filter is returned.
            int groupIdx = Util.findColumn(gfilter, topn.getTopNGroupCol());
            int sumIdx = Util.findColumn(gfilter, topn.getTopNSummaryColName());

            if(groupIdx < 0) {
               ReportLog.print("Top N group column not found: " +
                               topn.getTopNGroupCol());
            }

            if(sumIdx < 0) {
               ReportLog.print("Top N summary column not found: " +
                               topn.getTopNSummaryColName());
            }

            if(groupIdx >= 0 && sumIdx >= 0) {
               TopNFilter topnFilter = new TopNFilter(gfilter);
               // The ascending flag is the inverse of isTopNReverse.
               topnFilter.setTopNInfo(gfilter.getGroupColLevel(groupIdx),
                  topn.getTopN(), new int[] {sumIdx}, !topn.isTopNReverse(), false);

               return topnFilter;
            }
         }

	 return gfilter; 
      }
      else if(nosum) { // no group or summary
         // With no groups and no formulas, an existing TableFilter passes through. Any other table
         // is wrapped as sorted on column 0.
         return (tbl instanceof TableFilter) ?
            ((TableFilter) tbl) : new DefaultSortedTable(tbl, new int[] {0});
      }

      // With summaries but no groups, one summary row is added. Its label is the grand label, or
      // the summary label when that is null or empty.
      String text = opinfo.getGrandLabel();

      if(text == null || text.equals("")) {
	 text = opinfo.getSummaryLabel();
      }

      return new TableSummaryFilter(tbl, text, sidxs, summarys);
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      NormalSummaryInfo tinfo = (NormalSummaryInfo) super.clone();

      // Gives the clone its own option object instead of the superclass copy's.
      tinfo.opinfo = (TableOptionInfo) opinfo.clone();
      return tinfo;
   }

   /**
    * Get the summary information type.
    */
   public String getType() {
      return type;
   }

   /**
    * Create a clone object.
    */
   protected DefaultSummaryInfo getCloneObject() {
      // Subclasses override this so the clone keeps their concrete type.
      return new NormalSummaryInfo();
   }
   /**
    * Grouping summary option information.
    */
   private TableOptionInfo opinfo = new TableOptionInfo();
}
