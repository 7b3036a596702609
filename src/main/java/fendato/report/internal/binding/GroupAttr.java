/*
 * Turns an ordered list of group fields, together with the aggregates and top-N settings inherited
 * from SummaryAttr, into sorted and grouped table lenses. Per-group order info and summarize flags
 * live in two hash tables keyed by the same Field objects held in the group list, so adding,
 * cloning or embedding groups must keep list and maps in step. Both createFilter variants share
 * one pipeline: they resolve field headers to column indexes, build aggregate formulas, sort
 * unless the groups are already sorted, and then wrap the result in a summary, group or top-N
 * filter. Variables given through replaceVariables are applied only to cloned order infos while
 * filters are built. The class also covers XML persistence, deep cloning, equality, and a check
 * for whether grouping can be merged into the query.
 */
package fendato.report.internal.binding;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.DefaultSortedTable;
import fendato.report.filter.Formula;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SortOrder;
import fendato.report.filter.SortedTable;
import fendato.report.filter.SummaryFilter;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.filter.TopNFilter;
import fendato.report.internal.Util;
import fendato.report.internal.table.DefaultSummaryTable;
import fendato.uql.ConditionList;
import fendato.uql.GroupInfo;
import fendato.uql.VariableTable;
import fendato.uql.XCondition;
import fendato.uql.asset.AssetRepository;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.RemovableEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GroupAttr contains the group fields and their orders.
 */
public class GroupAttr extends SummaryAttr implements GroupInfo {
   /**
    * Create a table lens to implement group on/off.
    */
   public TableLens createFilter(TableLens table, ReportSheet report,
                                 TableOption option)
   {
      // One row per group, holding the header of each member field, so a composite group of two
      // fields gives a two-element row.
      String[][] colss = new String[cols.size()][];

      for(int i = 0; i < cols.size(); i++) {
         // This still reads the group list field; the local array declared on the next line
         // shadows it only for the rest of this loop body.
         CompositeField cfield = (CompositeField) cols.get(i);
         String[] cols = new String[cfield.getFieldCount()];

         for(int j = 0; j < cfield.getFieldCount(); j++) {
            cols[j] = Util.getFieldHeader(cfield.getField(j));
         }

         colss[i] = cols;
      }

      // The result is parallel to colss, one index array per group; a null result means some
      // header was not found, and the input table is then returned unwrapped after logging.
      int[][] idxes = Util.findColumns(table, colss);

      if(idxes == null) {
         ReportLog.print("Group columns defined in group filter not found.",
            ReportLog.ERROR);
         return table;
      }

      // Flattens the per-group indexes in group order, for example [[2],[5,1]] becomes [2,5,1];
      // the sort arrays below are filled in this same flattened order.
      int[] groups = Tool.flatten(idxes);
      // aggregate fields
      String[] aggs = new String[getAggregateCount()];

      for(int i = 0; i < getAggregateCount(); i++) {
         aggs[i] = Util.getFieldHeader(getAggregate(i));
      }

      // Indexes line up with the aggregate positions; as with the group columns, one missing
      // header makes the whole call fall back to the input table.
      int[] aggrs = Util.findColumns(table, aggs);

      if(aggrs == null) {
         ReportLog.print(
            "Summary columns defined in group filter not found.",
            ReportLog.ERROR);
         return table;
      }

      // formulas for each aggregate field
      boolean empty = true;
      // empty becomes false as soon as any aggregate has a formula string, even when
      // Util.createFormula returns null for it and leaves that slot null.
      Formula[] formulas = new Formula[aggrs.length];

      for(int i = 0; i < formulas.length; i++) {
         AggregateField aggr = getAggregate(i);
         String formula = aggr.getFormula();

         if(formula != null) {
            formulas[i] = Util.createFormula(table, formula);

            if(formulas[i] != null) {
               formulas[i].setDefaultResult(report.isDesignTime());
            }

            empty = false;
         }
      }

      // At least one group takes the grouped path; with no groups the whole table is summarized in
      // a single pass.
      if(colss.length > 0) {
         SortedTable stable = null;

         if(isSorted()) {
            // An already sorted table is wrapped in DefaultSortedTable over the flattened group
            // columns instead of getting a SortFilter.
            stable = new DefaultSortedTable(table, groups);
         }
         else {
            boolean[] asc = new boolean[groups.length];
            boolean[] origorder = new boolean[groups.length];

            // k walks the flattened columns, so every member field takes its group's direction and
            // original flag; groups of one and two fields fill k=0 from the first group and k=1,2
            // from the second.
            for(int i = 0, k = 0; i < colss.length; i++) {
               // The stored order info is cloned so that variable replacement never alters the
               // copy held in ordermap; getGroupOrder supplies a fresh default when none is
               // stored.
               OrderInfo ooinfo = (OrderInfo) getGroupOrder((Field) cols.get(i)).clone();
               replaceOrderInfoVariables(ooinfo, vtable);

               for(int j = 0; j < colss[i].length; j++) {
                  asc[k] = ooinfo.isAsc();
                  origorder[k] = ooinfo.isOriginal();
                  k++;
               }
            }

            boolean using = false;

            // An incoming SortFilter is reused only when its leading sort columns and directions
            // match groups and asc position by position; for example, a table sorted ascending on
            // [2,5,1,7] serves ascending groups [2,5,1], while any mismatch layers a new
            // SortFilter on top.
            if(table instanceof SortFilter) {
               int[] cols = ((SortedTable) table).getSortCols();
               boolean[] asc2 = ((SortedTable) table).getOrders();

               if(cols.length >= groups.length) {
                  // to check whether the sorted columns are the same
                  using = true;

                  for(int i = 0; i < groups.length; i++) {
                     if(cols[i] != groups[i] || asc2[i] != asc[i]) {
                        using = false;
                        break;
                     }
                  }
               }
            }

            if(!using) {
               stable = new SortFilter(table, groups, asc);
            }
            else {
               stable = (SortedTable) table;
            }

            ((SortFilter) stable).setOriginalSortColumn(origorder);
         }

         // set is created only in the non-summary branch, where bit i marks group level i for a
         // page break.
         BitSet set = null;
         SummaryFilter summary = null;
         GroupFilter group = null;
         boolean usesummary = false;

         if(option.isSummaryOnly()) {
            // With no formulas there is nothing to compute, so only the sorted rows and the group
            // columns are kept.
            if(empty) {
               // no aggregate formulas, only keep the sorting information
               return new DefaultSummaryTable(stable, groups);
            }

            usesummary = true;
            // SummaryFilter takes the flattened group columns, and it receives the same formulas a
            // second time for the grand total only when one is requested.
            summary = new SummaryFilter(stable, groups, aggrs, formulas,
               option.isGrandTotal() ? formulas : null,
               option.isKeepHierarchy());
            summary.setGrandLabel(option.getGrandLabel());
            summary.setSummaryLabel(option.getSummaryLabel());
            summary.setDefaultResult(report.isDesignTime());
         }
         else {
            // GroupFilter takes the per-group index matrix and gets null formulas when none exist;
            // subtotals can be hidden only outside design time.
            set = new BitSet(colss.length);
            group = new GroupFilter(stable, idxes, aggrs,
               empty ? null : formulas,
               option.isGrandTotal() && !empty ? formulas : null);

            group.setDefaultResult(report.isDesignTime());
            group.setSubTotalHidden(option.isSubTotalHidden() &&
                                    !report.isDesignTime());
         }

         for(int i = 0; i < idxes.length; i++) {
            String[] headers = colss[i];
            // Order info is cloned and resolved again here because the sort block above is skipped
            // entirely when isSorted is true.
            OrderInfo ooinfo = (OrderInfo) getGroupOrder((Field) cols.get(i)).clone();

            replaceOrderInfoVariables(ooinfo, vtable);

            XNamedGroupInfo gi = ooinfo.getNamedGroupInfo();
            CompositeField cfield = (CompositeField) cols.get(i);

            // bind the named group info to its single field
            if(gi != null && gi.getType() == 2 &&
               cfield.getFieldCount() == 1)
            {
               ((SimpleNamedGroupInfo) gi).setField(cfield.getField(0));
            }

            // A non-null sort order is installed as the comparer only for the date member fields,
            // and it is passed to the filter as that group's order, null included.
            SortOrder order = ooinfo.createSortOrder(headers);

            if(order != null) {
               for(int j = 0; j < cfield.getFieldCount(); j++) {
                  if(cfield.getField(j).isDate()) {
                     stable.setComparer(idxes[i][j], order);
                  }
               }
            }

            // get break after group information
            if(set != null && option.isBreakAfterGroup((Field) cols.get(i))) {
               // The bit index is the group level i, not a column index.
               set.set(i);
            }

            // SummaryFilter takes the order once per member column, while GroupFilter takes it
            // once per group with all of its columns.
            if(usesummary) {
               for(int j = 0; j < idxes[i].length; j++) {
                  summary.setGroupOrder(idxes[i][j], order);
               }
            }
            else {
               group.setGroupOrder(idxes[i], order);
            }
         }

         if(usesummary) {
            // In summary-only mode top-N is set on the SummaryFilter for each member column of a
            // group, and topNFilter is never used; a negative summary column means the group has
            // no top-N.
            for(int i = 0; i < colss.length; i++) {
               TopNInfo topn = getTopN((Field) cols.get(i));

               if(topn != null && topn.getTopNSummaryCol() >= 0) {
                  for(int j = 0; j < idxes[i].length; j++) {
                     summary.setTopN(idxes[i][j], topn.getTopNSummaryCol(),
                        topn.getTopN(), topn.isTopNReverse(), false,
                        topn.isOthers());
                  }
               }
            }

            return summary;
         }

         // A grand summary row is requested only when both the option asks for one and formulas
         // exist, which matches the grand formulas passed to the constructor.
         group.setGrandSummary(option.isGrandTotal() && !empty);
         group.setMergeGroupCells(option.isMergeGroupCells());
         group.setAddGroupHeader(option.isShowHeader());
         group.setShowGroupColumns(option.isShowGroupCols());
         group.setGroupHeaderStyle(
            option.isInPlaceHeader() ? 2 : 1);
         group.setSummaryLabel(option.getSummaryLabel());
         group.setGrandLabel(option.getGrandLabel());

         // set the break after group information
         group.setPageBreakLevels(set);

         // Summarize flags are indexed by group level and read from summap, which defaults to
         // true.
         for(int i = 0; i < colss.length; i++) {
            group.setSummarize(i, isSummarize((Field) cols.get(i)));
         }

         // The GroupFilter may still be wrapped in a TopNFilter when any group defines top-N.
         return topNFilter(group);
      }
      else {
         if(empty) {
            // With neither groups nor formulas, an existing TableFilter is returned as it is, and
            // any other lens is wrapped as sorted on column 0.
            return (table instanceof TableFilter) ? (TableFilter) table :
               new DefaultSortedTable(table, new int[] {0});
         }

         String lbl = option.getGrandLabel();
         // A null or empty grand label falls back to the summary label.
         lbl = (lbl == null || lbl.equals("")) ? option.getSummaryLabel() : lbl;
         TableSummaryFilter summary = new TableSummaryFilter(table, lbl ,
            aggrs, formulas);

         summary.setSummaryOnly(option.isSummaryOnly());
         summary.setDefaultResult(report.isDesignTime());

         return summary;
      }
   }

   /**
    * Create a grouped table lens for a section.
    */
   public TableLens createFilter(TableLens table, ReportSheet report,
                                 SectionOption option)
   {
      // This follows the same column and formula resolution as the table variant, but the section
      // variant never reuses an existing SortFilter, always shows group headers and columns, and
      // ignores summary-only, page break and cell merge options.
      String[][] colss = new String[cols.size()][];

      for(int i = 0; i < cols.size(); i++) {
         CompositeField cfield = (CompositeField) cols.get(i);
         String[] cols2 = new String[cfield.getFieldCount()];

         for(int j = 0; j < cfield.getFieldCount(); j++) {
            cols2[j] = Util.getFieldHeader(cfield.getField(j));
         }

         colss[i] = cols2;
      }

      int[][] idxes = Util.findColumns(table, colss);

      if(idxes == null) {
         ReportLog.print("Group columns defined in group filter not found.",
            ReportLog.ERROR);
         return table;
      }

      int[] groups = Tool.flatten(idxes);
      // aggregate fields
      String[] aggs = new String[getAggregateCount()];

      for(int i = 0; i < getAggregateCount(); i++) {
         aggs[i] = Util.getFieldHeader(getAggregate(i));
      }

      int[] aggrs = Util.findColumns(table, aggs);

      if(aggrs == null) {
         ReportLog.print(
            "Summary columns defined in group filter not found.",
            ReportLog.ERROR);
         return table;
      }

      // formulas for each aggregate field
      boolean empty = true;
      Formula[] formulas = new Formula[aggrs.length];

      for(int i = 0; i < formulas.length; i++) {
         AggregateField aggr = getAggregate(i);
         String formula = aggr.getFormula();

         if(formula != null) {
            formulas[i] = Util.createFormula(table, formula);

            if(formulas[i] != null) {
               formulas[i].setDefaultResult(report.isDesignTime());
            }

            empty = false;
         }
      }

      if(colss.length > 0) {
         SortedTable stable = null;

         if(isSorted()) {
            stable = new DefaultSortedTable(table, groups);
         }
         else {
            boolean[] asc = new boolean[groups.length];
            boolean[] origorder = new boolean[groups.length];

            for(int i = 0, k = 0; i < colss.length; i++) {
               OrderInfo ooinfo = (OrderInfo) getGroupOrder((Field) cols.get(i)).clone();
               replaceOrderInfoVariables(ooinfo, vtable);

               for(int j = 0; j < colss[i].length; j++) {
                  asc[k] = ooinfo.isAsc();
                  origorder[k] = ooinfo.isOriginal();
                  k++;
               }
            }

            // The table is always re-sorted here; unlike the table path, there is no check for an
            // already matching SortFilter.
            stable = new SortFilter(table, groups, asc);
            ((SortFilter) stable).setOriginalSortColumn(origorder);
         }

         GroupFilter group = new GroupFilter(stable, idxes, aggrs, empty ? null : formulas,
            option.isGrandTotal() && !empty ? formulas : null);
         group.setAddGroupHeader(true);
         group.setShowGroupColumns(true);
         group.setGroupHeaderStyle(4097);

         for(int i = 0; i < colss.length; i++) {
            String[] headers = colss[i];
            OrderInfo ooinfo = (OrderInfo) getGroupOrder((Field) cols.get(i)).clone();
            replaceOrderInfoVariables(ooinfo, vtable);

            XNamedGroupInfo gi = ooinfo.getNamedGroupInfo();
            // getGroup(i) returns the same element as cols.get(i), so this is the group whose
            // headers are in colss[i].
            CompositeField cfield = (CompositeField) getGroup(i);

            if(gi != null && gi.getType() == 2 &&
               cfield.getFieldCount() == 1)
            {
               ((SimpleNamedGroupInfo) gi).setField(cfield.getField(0));
            }

            SortOrder order = ooinfo.createSortOrder(headers);

            if(order != null) {
               for(int j = 0; j < cfield.getFieldCount(); j++) {
                  if(cfield.getField(j).isDate()) {
                     stable.setComparer(idxes[i][j], order);
                  }
               }
            }

            group.setGroupOrder(idxes[i], order);
         }

         group.setGrandSummary(option.isGrandTotal() && !empty);

         for(int i = 0; i < colss.length; i++) {
            group.setSummarize(i, isSummarize((Field) cols.get(i)));
         }

         return topNFilter(group);
      }
      else {
         if(empty) {
            return (table instanceof TableFilter) ? (TableFilter) table :
               new DefaultSortedTable(table, new int[] {0});
         }

         // Without groups, the section summary row gets an empty label.
         return new TableSummaryFilter(table, "", aggrs, formulas);
      }
   }

   /*
    * Wrap the summary table as a topn filter if topn is specified.
    */
   private GroupedTable topNFilter(GroupFilter summary) {
      // Created lazily, so a single TopNFilter collects one top-N level for each qualifying group.
      TopNFilter topnfilter = null;

      // getTopNCount comes from the superclass; zero means no group has top-N, so the group filter
      // is returned unwrapped.
      if(getTopNCount() == 0) {
         return summary;
      }

      for(int i = 0; i < cols.size(); i++) {
         CompositeField field = (CompositeField) cols.get(i);
         TopNInfo topn = getTopN(field);

         // not topn?
         if(getAggregateCount() <= 0 || topn == null ||
            topn.getTopNSummaryCol() < 0 || topn.getTopN() <= 0)
         {
            continue;
         }

         // The group level is located by the header of the group's first member field in the group
         // filter's output columns.
         int col = Util.findColumn(summary, Util.getFieldHeader(field.getField(0)));
         int col2 = 0;
         // count the preceding equal aggregates to find the duplicated header
         AggregateField afield = getAggregate(topn.getTopNSummaryCol());

         // Counts the earlier aggregates equal to the chosen one to pick among duplicated headers;
         // if aggregates 0 and 2 are equal and top-N uses aggregate 2, col2 becomes 1 and the
         // second duplicate header is looked up.
         for(int j = 0; j < topn.getTopNSummaryCol(); j++) {
            if(getAggregate(j).equals(afield)) {
               col2++;
            }
         }

         col2 = Util.findColumn(summary, Util.getDuplicatedHeader(Util.
            getFieldHeader(afield), col2).toString());

         // Each missing column is logged separately, and the group is then skipped without failing
         // the other groups.
         if(col < 0) {
            ReportLog.print("Top N group column not found: " +
                            field.getAttribute(), ReportLog.ERROR);
         }

         if(col2 < 0) {
            ReportLog.print("Top N summary column not found: " +
                            topn.getTopNSummaryCol(), ReportLog.ERROR);
         }

         if(col < 0 || col2 < 0) {
            continue;
         }

         if(topnfilter == null) {
            topnfilter = new TopNFilter(summary);
         }

         // The group column is converted to its group level, the summary column is passed as a
         // one-element array, and the reverse flag is passed negated.
         topnfilter.setTopNInfo(summary.getGroupColLevel(col),
            topn.getTopN(), new int[] {col2}, !topn.isTopNReverse(),
            topn.isOthers());
      }

      if(topnfilter != null) {
         // The group filter's page break levels are handed to the top-N filter, which becomes the
         // outer lens.
         BitSet lvls = summary.getPageBreakLevels();

         topnfilter.setPageBreakLevels(lvls);

         for(int i = 0; i < lvls.size(); i++) {
            lvls.clear(i);
         }

         topnfilter.setMergeGroupCells(summary.isMergeGroupCells());
      }

      if(topnfilter != null) {
         // Subtotals are forced visible whenever a top-N filter wraps the group filter.
         summary.setSubTotalHidden(false);
      }

      return topnfilter == null ? summary : topnfilter;
   }

   /**
    * Add a group field.
    */
   public void addGroup(Field gcol) {
      // The added Field object itself becomes the key for order and summarize entries set later.
      cols.add(gcol);
   }

   /**
    * Set the ith group field.
    */
   public void setGroup(int idx, Field gcol) {
      // Only the list slot is replaced; order and summarize entries keyed by the old field stay in
      // the maps.
      cols.set(idx, gcol);
   }

   /**
    * Get the count of group fields.
    */
   public int getGroupCount() {
      return cols.size();
   }

   /**
    * Get the ith group field.
    */
   public Field getGroup(int idx) {
      return (Field) cols.get(idx);
   }

   public Field[] getGroups() {
      return (Field[]) cols.toArray(new Field[cols.size()]);
   }
   /**
    * Check a member field is a group field.
    * @return the categoryField if member field is the field of a category.
    * The result is null if member field is not a category's field.
    */
   public Field containsInGroup(Field field) {
      // Returns the first non-null result of Field.contains while scanning groups in order; null
      // when no group contains the field.
      Field cField = null;

      if (cField == null) {
         for (int i=0; i<getGroupCount(); i++) {
            cField = getGroup(i).contains(field) ;

            if (cField != null) {
               break;
            }
         }
      }

      return cField;
   }

   /**
    * Get the flattened count of group fields.
    */
   public int getFlattenGroupCount() {
      // Counts member fields over all groups, for example 4 for groups of 1 and 3 fields.
      int count = 0;

      for(int i = 0; i < getGroupCount(); i++) {
         Field field = getGroup(i);
         count += field.getFieldCount();
      }

      return count;
   }

   /**
    * Find the group containing the field.
    * @return index of group containing the field, negative if not found.
    */
   public int findGroup(Field field) {
      // Matches against every member field, so a field inside a composite group returns that
      // group's index; only the first match counts.
      for(int i = 0; i < getGroupCount(); i++) {
         for(int j = 0; j < getGroup(i).getFieldCount(); j++) {
            if(getGroup(i).getField(j).equals(field)) {
               return i;
            }
         }
      }

      return -1;
   }

   public Enumeration getGroupFields() {
      // Walks member fields across groups by a flattened position idx, rescanning from the first
      // group on each call; with group sizes 2 and 3, idx 3 skips the first group (base becomes 2)
      // and returns field 1 of the second group.
      return new Enumeration() {
         public boolean hasMoreElements() {
            // Counts are read live, so groups added or removed between calls change what remains.
            return idx + 1 < getFlattenGroupCount();
         }

         public Object nextElement() {
            idx++;

            for(int i = 0, base = 0; idx < getFlattenGroupCount() &&
                i < getGroupCount(); i++)
            {
               Field field = getGroup(i);
               int j = idx - base;

               if(j < field.getFieldCount()) {
                  return field.getField(j);
               }

               base += field.getFieldCount();
            }

            // shouldn't happen
            return null;
         }

         private int idx = -1;
      };
   }

   /**
    * Get all the data refs of the group calculation.
    */
   public Enumeration getGroupRefs() {
      // Yields member fields of groups that can be sorted by the query: groups with no Script
      // formula member, with no top-N or a blank one, and with ascending or descending order.
      return new RemovableEnumeration() {
         @Override
         public boolean hasMoreElements() {
            // The cursor advances only here, so hasMoreElements must be called before each
            // nextElement, and nextElement alone always repeats the current element.
            return nextAvailableFieldIndex() != -1;
         }

         @Override
         public Object nextElement() {
            Field field = getGroup(groupIdx);

            return field == null ? null : field.getField(fieldIdx);
         }

         @Override
         public Object removeElement() {
            // Removing drops the whole group that holds the current field, not just that field.
            Object cf = nextElement();
            removeGroup(groupIdx);
            rollbackIndex(); // rollback index
            return cf;
         }

         private void rollbackIndex() {
            // Stepping the group index back makes the next advance land on the group that shifted
            // into the removed slot.
            fieldIdx = 0;
            groupIdx--;
         }

         private int nextAvailableFieldIndex() {
            int next = -1;

            if(fieldIdx == 0) {
               // A fresh group is entered only once the member field index has wrapped back to 0.
               groupIdx++;
            }

            while(groupIdx < getGroupCount()) {
               boolean scriptField = false;
               Field field = getGroup(groupIdx);

               // disable the group sorting if group on script field
               for(int i = 0; i < field.getFieldCount(); i++) {
                  Field f = field.getField(i);

                  if(f instanceof FormulaField &&
                     "Script".equals(((FormulaField) f).getType()))
                  {
                     scriptField = true;
                     break;
                  }
               }

               if(!scriptField) {
                  OrderInfo order = getGroupOrder(field);
                  TopNInfo info = getTopN(field);

                  // Groups with a non-blank top-N or any other order type are passed over and the
                  // scan moves to the next group.
                  if((info == null || info.isBlank()) && (order.getOrder() == OrderInfo.SORT_ASC ||
                     order.getOrder() == OrderInfo.SORT_DESC))
                  {
                     int curIndex = fieldIdx;
                     fieldIdx++;

                     if(fieldIdx >= field.getFieldCount()) {
                        fieldIdx = 0;
                     }

                     next = curIndex;
                     break;
                  }
               }

               groupIdx++;
            }

            return next;
         }

         private int groupIdx = -1, fieldIdx = 0;
      };
   }

   public int getOrderType(DataRef column) {
      // The column is wrapped in a BaseField only for the equality search; a column in no group
      // yields the fixed value 1.
      int idx = findGroup(new BaseField(column));

      return idx != -1 ? getGroupOrder(getGroup(idx)).getOrder() : 1;
   }

   /**
    * Add a group of a data reference: a group of one field.
    */
   public void addGroupRef(DataRef ref) {
      CompositeField group = new CompositeField();
      group.addField(new BaseField(ref));
      addGroup(group);
   }

   /**
    * Remove group data ref.
    */
   public void removeGroupRef(DataRef ref) {
      // Only the first group containing the ref is removed, and its map entries are kept.
      int idx = findGroup(new BaseField(ref));

      if(idx != -1) {
         removeGroup(idx);
      }
   }

   /**
    * Remove the group of given index.
    */
   public void removeGroup(int idx) {
      // Order and summarize entries for the removed field are not dropped.
      cols.remove(idx);
   }

   /**
    * Remove all the groups.
    */
   public void removeAllGroups() {
      cols.clear();
   }

   /**
    * Set whether the table is sorted ahead of grouping.
    */
   public void setSorted(boolean sorted) {
      this.sorted = sorted;
   }

   /**
    * Check whether the table is sorted ahead of grouping.
    */
   public boolean isSorted() {
      // The explicit flag wins. Otherwise every group must have order 4; a group with no stored
      // order takes the default ascending order. An empty group list counts as sorted.
      if(sorted) {
         return true;
      }

      for(int i = 0; i < cols.size(); i++) {
         CompositeField field = (CompositeField) cols.get(i);
         OrderInfo oinfo = getGroupOrder(field);

         if(oinfo != null && oinfo.getOrder() != OrderInfo.SORT_ORIGINAL) {
            return false;
         }
      }

      return true;
   }

   /**
    * Set the summarize attribute of a field. Default is true.
    */
   public void setSummarize(Field field, boolean summarize) {
      // Entries are looked up through the field's equals and hashCode, so an equal but distinct
      // Field finds the same flag.
      summap.put(field, new Boolean(summarize));
   }

   /**
    * Check the summarize attribute of a field.
    */
   public boolean isSummarize(Field field) {
      Boolean b = (Boolean) summap.get(field);
      // A field without an entry counts as summarized.
      return b == null ? true : b.booleanValue();
   }

   /**
    * Remove all the summarizes.
    */
   public void removeAllSummarizes() {
      summap.clear();
   }

   /**
    * Set order info of a group field.
    */
   public void setGroupOrder(Field field, OrderInfo order) {
      ordermap.put(field, order);
   }

   /**
    * Get the order info of a group field.
    */
   public OrderInfo getGroupOrder(Field field) {
      OrderInfo order = (OrderInfo) ordermap.get(field);
      // A missing entry yields a new OrderInfo on each call that is never stored, so changing it
      // has no lasting effect unless setGroupOrder is called.
      return order == null ? new OrderInfo(1) : order;
   }

   /**
    * Remove all group orders.
    */
   public void removeAllGroupOrders() {
      ordermap.clear();
   }

   /**
    * Remove all group and aggregate field.
    */
   public void clear() {
      // Clears the aggregates through the superclass, then the groups and both maps; the sorted
      // flag and variable table are left as they are.
      super.clear();
      cols.clear();
      summap.clear();
      ordermap.clear();
   }

   public void update(AssetRepository rep, ReportSheet box) throws Exception {
      // Only stored order infos are updated; groups using the default order have nothing to
      // refresh.
      Iterator it = ordermap.values().iterator();

      while(it.hasNext()) {
         OrderInfo ooinfo = (OrderInfo) it.next();
         ooinfo.update(rep, box);
      }
   }

   /**
    * Create a crosstab attr from this one.
    */
   public CrosstabAttr createCrosstabAttr() {
      // Only the aggregates are carried over; groups, orders, summarize flags and top-N are not.
      CrosstabAttr cross = new CrosstabAttr();

      AggregateField[] aggrs = getAggregates();

      for(int i = 0; i < aggrs.length; i++) {
         cross.addAggregate(aggrs[i]);
      }

      return cross;
   }

   /**
    * Check if the group attribute can be merged into the column selection
    * attribute.
    */
   public boolean isMergeable(ColumnSelectionAttr table, ConditionList cond,
                              SQLHelper helper, BindingOption options,
                              QueryGenerator qgen) {
      // Every check must pass: the superclass check, a TableOption binding, the merge property
      // (default "true"), and summary-only mode; keeping hierarchy or a grand total additionally
      // needs supportsAOA, so a summary-only table with a grand total merges only when supportsAOA
      // returns true.
      if(!super.isMergeable(table, cond, helper, options, qgen)) {
         return false;
      }

      if(!(options instanceof TableOption)) {
         return false;
      }

      // check if query merge enabled
      if(!"true".equals(ReportEnv.getProperty("query.aggregate.merge", "true"))) {
         return false;
      }

      TableOption topt = (TableOption) options;
      boolean supportNTA = supportsAOA();

      // only summary-only tables can be merged
      if(!topt.isSummaryOnly()) {
         return false;
      }

      // keeping hierarchy requires aggregate on aggregate support
      if(topt.isKeepHierarchy() && !supportNTA) {
         return false;
      }

      if(topt.isGrandTotal() && !supportNTA) {
         return false;
      }

      return true;
   }

   public Enumeration getAllVariables() {
      Vector vars = new Vector();
      // Only specific orders are scanned; for each of their named groups, every non-null condition
      // adds its variables, and duplicates are kept.
      Enumeration orders = ordermap.elements();

      while(orders.hasMoreElements()) {
         OrderInfo order = (OrderInfo) orders.nextElement();

         if(!order.isSpecific()) {
            continue;
         }

         XNamedGroupInfo gi = order.getNamedGroupInfo();
         String[] groups = order.getGroups();

         for(int i = 0; i < groups.length; i++) {
            ConditionList condition = gi.getGroupCondition(groups[i]);
            int cnt = condition.getSize();

            for(int j = 0; j < cnt; j++) {
               XCondition xCondition = condition.getXCondition(j);

               if(xCondition != null) {
                  UserVariable[] uvars = xCondition.getAllVariables();

                  for(int k = 0; k < uvars.length; k++) {
                     vars.addElement(uvars[k]);
                  }
               }
            }
         }
      }

      return vars.elements();
   }

   /**
    * Set up runtime values for variables.
    */
   public void replaceVariables(VariableTable vars) {
      // Only the table is stored here; it takes effect when createFilter resolves the cloned order
      // infos.
      vtable = vars;
   }

   protected void writeAttributes(PrintWriter writer) {
      writer.print("sorted=\"" + sorted + "\" ");
   }

   /**
    * Writes aggregates through the superclass first, then one group element per group; since
    * getGroupOrder never returns null, an order element is written even for groups with no stored
    * order.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      writer.println("<groups>");

      // group fields
      for(int i = 0; i < getGroupCount(); i++) {
         Field col = getGroup(i);
         OrderInfo ooinfo = getGroupOrder(col);
         TopNInfo topn = getTopN(col);

         writer.println("<group summarize=\"" + isSummarize(col) + "\">");
         col.writeXML(writer);

         if(ooinfo != null) {
            ooinfo.writeXML(writer);
         }

         if(topn != null) {
            topn.writeXML(writer);
         }

         writer.println("</group>");
      }

      writer.println("</groups>");
   }

   protected void parseAttributes(Element elem) throws Exception {
      String attr = Tool.getAttribute(elem, "sorted");
      // A missing attribute reads as false.
      sorted = attr != null && attr.equals("true");
   }

   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      NodeList nodes = Tool.getChildNodesByTagName(elem, "groups");

      if(nodes.getLength() > 0) {
         parseGroups((Element) nodes.item(0));
      }
   }

   /**
    * Builds one group from its child elements; when several elements resolve to a Field, the last
    * one wins.
    */
   private void parseGroup(Element elem) throws Exception {
      Field col = null;
      // OrderInfo and TopNInfo are per field, and defined in group node
      OrderInfo ooinfo = null;
      TopNInfo topn = null;

      String attr = Tool.getAttribute(elem, "summarize");
      // A missing summarize attribute reads as false, unlike isSummarize, which defaults to true.
      boolean summarize = attr != null && attr.equals("true");
      NodeList nodes = elem.getChildNodes();

      for(int j = 0; j < nodes.getLength(); j++) {
         if(nodes.item(j) instanceof Element) {
            Element rootField = (Element) nodes.item(j);

            String type = Tool.getAttribute(rootField, "class");
            // The class attribute is resolved through DataAttr.getQualifiedClassName; elements
            // whose class is neither a Field nor a TopNInfo are ignored.
            Class<?> dataClass = DataAttr.getQualifiedClassName(type) != null
                  ? Class.forName(DataAttr.getQualifiedClassName(type)) : null;
            Object obj;

            if (dataClass != null && (obj = dataClass.newInstance()) != null) {
               if(obj instanceof Field) {
                  col = (Field) obj;
                  col.parseXML(rootField);
               }
               else if(obj instanceof TopNInfo) {
                  topn = (TopNInfo) obj;
                  topn.parseXML(rootField);
               }
            }

            // Order info is read from a groupSort element by tag name, independently of any class
            // attribute.
            if(rootField.getTagName().equalsIgnoreCase("groupSort")) {
               ooinfo = new OrderInfo();
               ooinfo.parseXML(rootField);
            }
         }
      }

      // A group element without a field adds nothing, and its order and top-N are discarded.
      if(col != null) {
         addGroup(col);
         setSummarize(col, summarize);

         if(ooinfo != null) {
            setGroupOrder(col, ooinfo);

            // Any parsed order other than the original one sets sorted back to false.
            if(!ooinfo.isOriginal()) {
               sorted = false;
            }

            ooinfo = null;
         }

         if(topn != null) {
            setTopN(col, topn);

            topn = null;
         }
      }
   }

   private void parseGroups(Element elem) throws Exception {
      NodeList nodes = elem.getChildNodes();

      for(int i = 0; i < nodes.getLength(); i++) {
         if(!(nodes.item(i) instanceof Element)) {
            continue;
         }

         Element felem = (Element) nodes.item(i);

         if(felem.getTagName().equals("group")) {
            parseGroup(felem);
         }
      }
   }

   @SneakyThrows
   public Object clone() {
      // Groups are cloned, and both maps are rebuilt keyed by the cloned fields so that lookups on
      // the clone's own groups succeed; order infos are cloned, Boolean flags are shared as they
      // are, and entries for fields not in the group list are not carried over.
      GroupAttr nobj = (GroupAttr) super.clone();

      nobj.cols = new ArrayList();
      nobj.ordermap = new Hashtable();
      nobj.summap = new Hashtable();

      for(int i = 0; i < cols.size(); i++) {
         Field field = (Field) cols.get(i);
         Field field2 = (Field) field.clone();
         nobj.cols.add(field2);

         Boolean summary = (Boolean) summap.get(field);
         OrderInfo orderinfo = (OrderInfo) ordermap.get(field);
         OrderInfo orderinfo2 =
            orderinfo == null ? null : (OrderInfo) orderinfo.clone();

         if(summary != null) {
            nobj.summap.put(field2, summary);
         }

         if(orderinfo2 != null) {
            nobj.ordermap.put(field2, orderinfo2);
         }
      }

      return nobj;
   }

   public boolean equalsGroup(GroupAttr obj) {
      // Groups are compared by position, so the same fields in a different order are not equal.
      if(getGroupCount() == obj.getGroupCount()) {
         for(int i = 0; i < getGroupCount(); i++) {
            if(!getGroup(i).equals(obj.getGroup(i))) {
               return false;
            }
         }
      }
      else {
         return false;
      }

      return true;
   }

   public boolean equals(Object obj) {
      // Equality covers the groups and aggregates in order only; orders, summarize flags, top-N
      // and the sorted flag are not compared.
      if(obj instanceof GroupAttr) {
         GroupAttr attr = (GroupAttr) obj;

         if(!equalsGroup(attr)) {
            return false;
         }

         if(getAggregateCount() == attr.getAggregateCount()) {
            for(int i = 0; i < getAggregateCount(); i++) {
               AggregateField field = getAggregate(i);

               if(!field.equals(attr.getAggregate(i))) {
                  return false;
               }
            }
         }
         else {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Create an embedded data attribute.
    */
   @Override
   public DataAttr createEmbeddedDataAttr() {
      // Group fields are replaced by their embedded forms, and both maps are rekeyed with embedded
      // fields; the order info and flag values are reused rather than copied.
      GroupAttr attr = (GroupAttr) super.createEmbeddedDataAttr();

      for(int i = 0; i < attr.cols.size(); i++) {
         Field field = (Field) attr.cols.get(i);
         attr.cols.set(i, field.createEmbeddedField());
      }

      attr.ordermap = new Hashtable();

      for(Field field : (Set<Field>) ordermap.keySet()) {
         Field field2 = field.createEmbeddedField();
         attr.ordermap.put(field2, ordermap.get(field));
      }

      attr.summap = new Hashtable();

      for(Field field: (Set<Field>) summap.keySet()) {
         Field field2 = field.createEmbeddedField();
         attr.summap.put(field2, summap.get(field));
      }

      return attr;
   }

   private static final int TABLE = 0;
   private static final int SECTION = 1;
   private static final int CHART = 2;
   /**
    * Group fields in order; createFilter casts each to CompositeField, so entries used there must
    * be composites.
    */
   private ArrayList cols = new ArrayList();
   /**
    * Explicit flag saying the table is already sorted; isSorted also returns true without it when
    * no stored order differs from the original one.
    */
   private boolean sorted = false;
   /**
    * OrderInfo per group field, keyed by the Field object held in cols.
    */
   private Hashtable ordermap = new Hashtable();
   /**
    * Boolean summarize flag per group field; an absent entry means true.
    */
   private Hashtable summap = new Hashtable();
   // runtime variable values used to resolve group orders
   private transient VariableTable vtable = null;
}
