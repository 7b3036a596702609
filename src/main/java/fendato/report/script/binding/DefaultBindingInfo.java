package fendato.report.script.binding;

import fendato.report.ReportLog;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.CompositeField;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TopNInfo;
import fendato.report.script.ElementScriptable;
import fendato.report.script.PropertyDescriptor;
import fendato.uql.ColumnSelection;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * BindingInfo implementation.
 *
 */
public abstract class DefaultBindingInfo implements BindingInfo, Scriptable, Cloneable {
   /**
    * Create a DefaultBindingInfo.
    * @param sc the parent scriptable.
    */
   public DefaultBindingInfo(ElementScriptable sc) {
      this.scriptable = sc;
   }

   /**
    * Get the specified field in composite field forms.
    * @param field the specified field.
    */
   protected Field getCompositeField(Field field) {
      if(field instanceof CompositeField) {
         return field;
      }

      CompositeField cfield = new CompositeField();
      cfield.addField(field);
      return cfield;
   }

   /**
    * Get a field.
    * @param info the specified binding info.
    * @param field the specified field.
    * @return the field with the same field name, null if no such field exits.
    */
   protected Field getGroupField(BindingAttr info, Field field) {
      // Group-table groups are stored as composite fields, so the probe is wrapped before the
      // equals test. Crosstab headers are compared with the field as given.
      SummaryAttr summary = info.getSummaryAttr();

      if(summary instanceof GroupAttr) {
         GroupAttr attr = (GroupAttr) summary;
         field = getCompositeField(field);

         for(int i = 0; i < attr.getGroupCount(); i++) {
            if(attr.getGroup(i).equals(field)) {
               return attr.getGroup(i);
            }
         }

         return null;
      }
      else if(summary instanceof CrosstabAttr) {
         CrosstabAttr attr = (CrosstabAttr) summary;

         // Column headers are searched before row headers, so a column header wins when both
         // match.
         for(int i = 0; i < attr.getColHeaderCount(); i++) {
            if(attr.getColHeader(i).equals(field)) {
               return attr.getColHeader(i);
            }
         }

         for(int i = 0; i < attr.getRowHeaderCount(); i++) {
            if(attr.getRowHeader(i).equals(field)) {
               return attr.getRowHeader(i);
            }
         }

         return null;
      }

      // Any other summary type, including null, is rejected here. Every by-name group accessor
      // below depends on this.
      throw new RuntimeException("Unsupported info found: " + summary);
   }

   /**
    * Get group column count.
    * @return group column count.
    */
   public int getGroupColCount() {
      SummaryAttr summary = getBindingAttr().getSummaryAttr();

      if(summary instanceof GroupAttr) {
         return ((GroupAttr) summary).getGroupCount();
      }

      return 0;
   }

   /**
    * Get group column at specified index.
    * @param idx the specified index of the group column.
    * @return the group column name.
    */
   public String getGroupCol(int idx) {
      SummaryAttr summary = getBindingAttr().getSummaryAttr();

      if(!(summary instanceof GroupAttr) ||
         idx < 0 || idx >= ((GroupAttr) summary).getGroupCount())
      {
         return null;
      }

      GroupAttr ginfo = (GroupAttr) summary;
      // Group entries are expected to be composite fields. Their sub-field names are joined with
      // commas, for example "state,city".
      CompositeField cfield = (CompositeField) ginfo.getGroup(idx);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < cfield.getFieldCount(); i++) {
         if(i > 0) {
            buffer.append(",");
         }

         buffer.append(cfield.getField(i).getName());
      }

      return buffer.toString();
   }

   /**
    * Get specified group order.
    * @param name the specified group name.
    * @return the order, 0 if not found.
    */
   public int getGroupOrder(String name) {
      OrderInfo info = null;
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      // Crosstab headers may match by name, but group order exists only on a group table.
      if(group != null && summary instanceof GroupAttr) {
         info = ((GroupAttr) summary).getGroupOrder(group);
      }

      return (info == null) ? 0 : info.getOrder();
   }

   /**
    * Set specified group order.
    * @param name the specified group name.
    * @param order the specified order
    */
   public void setGroupOrder(String name, int order) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      // Invalid order values are rejected, and that case is logged as if the column were missing.
      if(group != null && summary instanceof GroupAttr &&
         OrderInfo.isValidOrder(order))
      {
         ((GroupAttr) summary).setGroupOrder(group, new OrderInfo(order));
         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group column not found: " + name, ReportLog.WARNING);
      }
   }

   /**
    * Test whether the group value should be hidden and displayed on the
    * bottom of the group block.
    * @param name the specified group column.
    * @return true if summary row.
    */
   public boolean isSummarize(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null && summary instanceof GroupAttr) {
         return ((GroupAttr) summary).isSummarize(group);
      }

      return false;
   }

   /**
    * Set whether the group value should be hidden and displayed on the
    * bottom of the group block.
    * @param name the specified group column.
    * @param summarize true if summary row.
    */
   public void setSummarize(String name, boolean summarize) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null && summary instanceof GroupAttr) {
         ((GroupAttr) summary).setSummarize(group, summarize);
         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group column not found: " + name, ReportLog.WARNING);
      }
   }

   /**
    * Specify count of topN rows on specified.
    * @param name the specified column.
    * @param topN number of topN records.
    */
   public void setTopN(String name, int topN) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null) {
         TopNInfo ninfo = summary.getTopN(group);

         // The ranking info is created on first use, so setTopN can be called before any other
         // TopN setter.
         if(ninfo != null) {
            ninfo.setTopN(topN);
         }
         else {
            ninfo = new TopNInfo();
            ninfo.setTopN(topN);
            summary.setTopN(group, ninfo);
         }

         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group column not found: " + name, ReportLog.WARNING);
      }
   }

   /**
    * Obtain count of topN rows on specified.
    * @param name the specified column.
    * @return topN number of topN records, zero if no topN setting or field not
    * found.
    */
   public int getTopN(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null) {
         TopNInfo ninfo = summary.getTopN(group);

         if(ninfo != null) {
            return ninfo.getTopN();
         }
      }

      return 0;
   }

   /**
    * Set summary column index to compare on for ranking.
    * @param col the specified column.
    * @param scol the specified summary col.
    *
    */
   public void setTopNSummaryCol(String col, String scol) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(col, false);
      Field aggregate = createField(scol, false);

      group = getGroupField(binding, group);
      aggregate = (Field) summary.containsInAggregate(aggregate);

      if(group != null && aggregate != null) {
         // The summary column is stored as the aggregate's index. If the group has no ranking info
         // yet, nothing is stored, but the binding is still committed.
         TopNInfo ninfo = summary.getTopN(group);

         if(ninfo != null) {
            ninfo.setTopNSummaryCol(summary.getAggregateIndex(aggregate));
         }

         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group/summary column not found: " + col + "/" +
                           scol, ReportLog.WARNING);
      }
   }

   /**
    * Conditional column used when ranking is enabled (used for single summary row).
    * @param name the specified column name.
    * @return column name, null if no such column.
    */
   public String getTopNSummaryCol(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null) {
         TopNInfo ninfo = summary.getTopN(group);

         // -1 means no summary column has been chosen for ranking.
         if(ninfo != null && ninfo.getTopNSummaryCol() != -1) {
            int col = ninfo.getTopNSummaryCol();
            return summary.getAggregate(col).getName();
         }
      }

      return null;
   }

   /**
    * Reverse the sort order for this group.
    * @param column the specified column.
    * @param reverse true sort the group in descending order (highest values
    * first). false otherwise.
    */
   public void setTopNReverse(String column, boolean reverse) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(column, false);

      group = getGroupField(binding, group);

      if(group != null) {
         // Only an existing ranking is updated. No TopNInfo is created here, unlike in setTopN.
         TopNInfo ninfo = summary.getTopN(group);

         if(ninfo != null) {
            ninfo.setTopNReverse(reverse);
         }

         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group column not found: " + column, ReportLog.WARNING);
      }
   }

   /**
    * Whether sort in descending order(highest value first).
    * @param name the specified column.
    * @return the sort sequence.
    */
   public boolean isTopNReverse(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(name, false);

      group = getGroupField(binding, group);

      if(group != null) {
         TopNInfo ninfo = summary.getTopN(group);

         if(ninfo != null) {
            return ninfo.isTopNReverse();
         }
      }

      return false;
   }

   /**
    * Conditional group column used when ranking is enabled.
    * @param col the specified column.
    * @param newCol the specified new column.
    */
   public void setTopNGroupCol(String col, String newCol) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(col, false);
      Field cgroup = createField(newCol, false);

      group = getGroupField(binding, group);
      cgroup = getGroupField(binding, cgroup);

      if(group != null && cgroup != null) {
         TopNInfo ninfo = summary.getTopN(group);

         // The info is removed before it is re-added. When both names resolve to the same group,
         // the ranking is therefore kept and not dropped.
         summary.removeTopN(group);
         summary.setTopN(cgroup, ninfo);

         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Group/summary column not found: " + col + "/" + newCol, ReportLog.WARNING);
      }
   }

   /**
    * Conditional column used when ranking is enabled.
    * @param col the specified column.
    * @return the column name, null if no ranking on the column.
    */
   public String getTopNGroupCol(String col) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(col, false);

      group = getGroupField(binding, group);

      if(group != null) {
         TopNInfo ninfo = summary.getTopN(group);

         // A ranking counts only when its row count is positive. The name passed in is returned as
         // given.
         if(ninfo != null && ninfo.getTopN() > 0) {
            return col;
         }
      }

      return null;
   }

   /**
    * Set an option.
    * @param option the specified option name.
    * @param val the specified value.
    */
   public void setOption(String option, Object val) {
      // Option names are matched case-insensitively because keys are stored lower-cased.
      Method method = getOptionMethod(option);

      if(method == null) {
         ReportLog.print("Option not available: " + option, ReportLog.ERROR);
         return;
      }

      try {
         BindingAttr binding = getBindingAttr();
         BindingOption oinfo = binding.getBindingOption();

         // Without an option object the call silently does nothing.
         if(oinfo != null) {
            // The registered setter applies only if the current option object is of the setter's
            // declaring class or a subclass. Otherwise the call is logged and skipped.
            if(method.getDeclaringClass().isAssignableFrom(oinfo.getClass())) {
               method.invoke(oinfo, new Object[] {val});
               setBindingAttr(binding);
            }
            else {
               ReportLog.print("Option[" + option + "] not supported on: " +
                                 oinfo.getClass(), ReportLog.ERROR);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.INFO);
      }
   }

   /**
    * Whether a column is visible.
    * @param name the specified column.
    */
   public boolean isColumnVisible(String name) {
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();

      // With no explicit selection, every column counts as visible.
      if(cinfo.getColumnSelection().getAttributeCount() > 0) {
         Field field = createField(name, false);
         Field found = cinfo.contains(field);

         if(found == null) {
            ColumnSelection cols = cinfo.getQueryColumnSelection();
            // A column that is missing from the selection is hidden if the query selects it.
            // Otherwise it is visible.
            return cols == null || !cols.containsAttribute(field);
         }

         return found.isVisible();
      }

      return true;
   }

   /**
    * Set specified column visiblity.
    * @param col the specified column.
    * @param visible true if column visible, false otherwise.
    */
   public void setColumnVisible(String col, boolean visible) {
      setVisibility(col, visible);
   }

   /**
    * Add a hidden column.
    * @param column the specified column.
    */
   public void addHiddenColumn(String column) {
      setVisibility(column, false);
   }

   /**
    * Remove an hidden column.
    * @param column the specified column.
    */
   public void removeHiddenColumn(String column) {
      setVisibility(column, true);
   }

   /**
    * Make all the selected columns visible.
    */
   public void removeAllHiddenColumns() {
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();

      if(cinfo != null) {
         ColumnSelection cols = cinfo.getColumnSelection();

         for(int i = 0; i < cols.getAttributeCount(); i++) {
            // Entries of the column selection are expected to be Field instances.
            Field field = (Field) cols.getAttribute(i);

            field.setVisible(true);
         }
      }
   }

   private void setVisibility(String colName, boolean visible) {
      BindingAttr binding = getBindingAttr();
      ColumnSelectionAttr cinfo = binding.getColumnSelectionAttr();
      Field field;

      // When nothing is selected yet, the query columns are copied in first. This way, changing
      // one column does not leave a selection holding only that column.
      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols = cinfo.getQueryColumnSelection();

         if(cols != null && cols.getAttributeCount() > 0) {
            cinfo.setColumnSelection((ColumnSelection) cols.clone());
         }
      }

      field = createField(colName, false);
      field = cinfo.contains(field);

      // A column that is not yet in the selection is added with the requested visibility.
      if(field == null) {
         field = createField(colName, false);
         field.setVisible(visible);
         cinfo.addField(field);
      }
      else {
         field.setVisible(visible);
      }

      setBindingAttr(binding);
   }

   /**
    * Add a summary column.
    * @param name the specified column name.
    */
   public void addSummaryCol(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field field = createField(name, false);

      // A column that is already a group is not added as a summary.
      if(summary != null && summary.containsInGroup(field) == null) {
         summary.addAggregate(new AggregateField(field));
         setBindingAttr(binding);
      }
   }

   /**
    * Remove a summary column.
    * @param idx the specified index.
    */
   public void removeSummaryCol(int idx) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         summary.removeAggregate(idx);
         setBindingAttr(binding);
      }
   }

   /**
    * Remove a summary column.
    * @param name the specified column name.
    */
   public void removeSummaryCol(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         // Only the first aggregate with that name is removed.
         for(int i = 0; i < summary.getAggregateCount(); i++) {
            if(summary.getAggregate(i).getName().equals(name)) {
               summary.removeAggregate(i);
               setBindingAttr(binding);
               return;
            }
         }
      }

      ReportLog.print("Summary column not found: " + name, ReportLog.WARNING);
   }

   /**
    * Remove all summary columns.
    */
   public void removeAllSummaryCols() {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         summary.removeAllAggregates();
      }
   }

   /**
    * Get summary column at specified index.
    * @param idx the specified index.
    * @return the column name.
    */
   public String getSummaryCol(int idx) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         return summary.getAggregate(idx).getName();
      }

      return null;
   }

   /**
    * Get summary column count.
    * @return column count.
    */
   public int getSummaryColCount() {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         return summary.getAggregateCount();
      }

      return 0;
   }

   /**
    * Get the formula of the specified summary column.
    * @param idx the specified index.
    * @return the formula.
    */
   public String getFormula(int idx) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary != null) {
         return summary.getAggregate(idx).getFormula();
      }

      return null;
   }

   /**
    * Set the formula of the specified summary column.
    * @param idx the specified index.
    * @param formula the specified the formula.
    */
   public void setFormula(int idx, String formula) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(idx < summary.getAggregateCount()) {
         summary.getAggregate(idx).setFormula(formula);
         setBindingAttr(binding);
      }
   }

   /**
    * Set the formula of the specified summary column.
    * @param column the specified summary column.
    * @param formula the specified the formula.
    */
   public void setFormula(String column, String formula) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field field = createField(column, false);
      AggregateField aggregate = summary.containsInAggregate(
         field);

      if(aggregate != null) {
         aggregate.setFormula(formula);
         setBindingAttr(binding);
      }
      else {
         ReportLog.print("Summary column not found: " + column, ReportLog.WARNING);
      }
   }

   /**
    * Add a group column.
    * @param name the specified column name.
    */
   public void addGroupCol(String name) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      // Groups can only be added to a group table. For other summary types the call does nothing.
      if(summary instanceof GroupAttr) {
         GroupAttr ginfo = (GroupAttr) summary;
         Field field = createField(name, false);

         if(ginfo.containsInGroup(field) == null) {
            // The group is wrapped as a composite so that getGroupField can find it again. New
            // groups start with order 1.
            field = getCompositeField(field);
            ginfo.addGroup(field);
            ginfo.setGroupOrder(field, new OrderInfo(OrderInfo.SORT_ASC));
            setBindingAttr(binding);
         }
      }
   }

   /**
    * Remove a group column.
    * @param col the specified group name.
    */
   public void removeGroupCol(String col) {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      Field group = createField(col, false);

      group = getGroupField(binding, group);

      // The summary is checked for GroupAttr again because getGroupField also matches crosstab
      // headers.
      if(group != null && summary instanceof GroupAttr) {
         GroupAttr ginfo = (GroupAttr) summary;

         for(int i = 0; i < ginfo.getGroupCount(); i++) {
            if(ginfo.getGroup(i).equals(group)) {
               ginfo.removeGroup(i);
               setBindingAttr(binding);
               return;
            }
         }
      }

      ReportLog.print("Group column not found: " + col, ReportLog.WARNING);
   }

   /**
    * Remove all the group column.
    */
   public void removeAllGroupCols() {
      BindingAttr binding = getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();

      if(summary instanceof GroupAttr) {
         GroupAttr ginfo = (GroupAttr) summary;
         ginfo.removeAllGroups();
         setBindingAttr(binding);
      }
   }

   /**
    * Set column order.
    * @param col the specified column.
    * @param order the specified order.
    */
   public void setColumnOrder(String col, int order) {
      BindingAttr binding = getBindingAttr();
      ColumnSelectionAttr cinfo = binding.getColumnSelectionAttr();
      Field field;

      // Same seeding from the query columns as in setVisibility, for the same reason.
      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols = cinfo.getQueryColumnSelection();

         if(cols != null && cols.getAttributeCount() > 0) {
            cinfo.setColumnSelection((ColumnSelection) cols.clone());
         }
      }

      field = createField(col, false);
      field = cinfo.contains(field);

      // A column that is not yet in the selection is added with the requested order.
      if(field == null) {
         field = createField(col, false);
         field.setOrder(order);
         cinfo.addField(field);
      }
      else {
         field.setOrder(order);
      }

      setBindingAttr(binding);
   }

   /**
    * Get column order.
    * @param col the specified column.
    * @return the order, 0 if not found.
    */
   public int getColumnOrder(String col) {
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();

      if(cinfo.getColumnSelection().getAttributeCount() > 0) {
         Field field = createField(col, false);
         field = cinfo.contains(field);

         if(field != null) {
            return field.getOrder();
         }
      }

      return 0;
   }

   /**
    * Get column count.
    * @return column count.
    */
   public int getColumnCount() {
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();
      ColumnSelection cols = cinfo.getColumnSelection();

      // With no explicit selection, the query columns are counted instead. getColumnName and
      // getColumnIndex use the same fallback, so indexes agree across the three methods.
      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols2 = cinfo.getQueryColumnSelection();

         if(cols2 != null && cols2.getAttributeCount() > 0) {
            cols = cols2;
         }
      }

      return cols.getAttributeCount();
   }

   /**
    * Get column name at specified order.
    * @param order the specified order.
    * @return column name at specified order, null if out of range.
    */
   public String getColumnName(int order) {
      String col = null;
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();
      ColumnSelection cols = cinfo.getColumnSelection();

      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols2 = cinfo.getQueryColumnSelection();

         if(cols2 != null && cols2.getAttributeCount() > 0) {
            cols = cols2;
         }
      }

      // An order outside 0..count-1 yields null and does not throw.
      DataRef ref = (order >= 0 && order < cols.getAttributeCount()) ?
         cols.getAttribute(order) : null;

      col = (ref == null) ? null : ref.getName();

      return col;
   }

   /**
    * Get the index of a column in the column selection, falling back to the
    * query column selection when no columns are selected.
    * @param col the specified column.
    * @return the column index.
    */
   public int getColumnIndex(String col) {
      BindingAttr info = getBindingAttr();
      ColumnSelectionAttr cinfo = info.getColumnSelectionAttr();
      ColumnSelection cols = cinfo.getColumnSelection();

      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols2 = cinfo.getQueryColumnSelection();

         if(cols2 != null && cols2.getAttributeCount() > 0) {
            cols = cols2;
         }
      }

      return cols.indexOfAttribute(createField(col, false));
   }

   /**
    * Set column sequence.
    * @param seq the specified sequence.
    */
   public void setColumnSequence(String seq) throws Exception {
      // Accepts "idx:[2,0,1]" or "name:[a,b]". Without a prefix, "idx" is assumed. "[2,0,1]"
      // reorders the selection so that the old column 2 comes first, then 0, then 1.
      BindingAttr binding = getBindingAttr();
      ColumnSelectionAttr cinfo = binding.getColumnSelectionAttr();

      // "[]" or anything shorter carries no order. The binding is only re-committed.
      if(seq == null || seq.length() <= 2) {
         setBindingAttr(binding);
         return;
      }

      // When nothing is selected yet, the query columns are copied in so there is a list to
      // reorder.
      if(cinfo.getColumnSelection().getAttributeCount() == 0) {
         ColumnSelection cols = cinfo.getQueryColumnSelection();

         if(cols != null && cols.getAttributeCount() > 0) {
            cinfo.setColumnSelection((ColumnSelection) cols.clone());
         }
      }

      String prefix = "idx";
      String val = seq;

      // check for a prefix
      int i = seq.indexOf(":");

      // A colon at position 0 is not taken as a prefix separator.
      if(i > 0) {
         prefix = seq.substring(0, i).trim();
         val = seq.substring(i + 1).trim();
      }

      val = val.trim();

      if((!prefix.equalsIgnoreCase("idx") && !prefix.equalsIgnoreCase("name")) ||
          !val.startsWith("[") || !val.endsWith("]"))
      {
         throw new Exception("Column sequence format error: " + seq);
      }

      // Strips the first and last characters, which are expected to be the brackets.
      val = val.substring(1, val.length() - 1);

      // Tolerates one trailing comma, so "[1,2,]" is read as "1,2".
      if(val.length() > 0 && val.charAt(val.length() - 1) == ',') {
         val = val.substring(0, val.length() - 1);
      }

      String[] auris = Tool.split(val, ',');
      int[] order = new int[auris.length];
      boolean validset = false;

      for(int z = 0; z < auris.length; z++) {
         if("idx".equalsIgnoreCase(prefix)) {
            try {
               order[z] = Integer.parseInt(auris[z]);
            }
            catch(NumberFormatException ex) {
               ReportLog.print("Number format error at column sequence[" + z +
                                 "]:" + auris[z], ReportLog.INFO);
               // An index that does not parse becomes -1 and is skipped later instead of aborting
               // the whole sequence.
               order[z] = -1;
            }
         }
         else {
            // Name entries are resolved to their current position in the selection.
            order[z] = cinfo.find(createField(auris[z], false));
         }

         // One in-range entry is enough to rebuild the selection. If no entry is in range, the
         // selection is left untouched.
         if(order[z] >= 0 && order[z] < cinfo.getColumnSelection().getAttributeCount()) {
            validset = true;
         }
      }

      if(order.length > 0 && validset) {
         // The fields are snapshotted before clear() so that the indexes in order still refer to
         // the old positions.
         Field[] cols =
            new Field[cinfo.getColumnSelection().getAttributeCount()];

         for(i = 0; i < cols.length; i++) {
            cols[i] = cinfo.getField(i);
         }

         cinfo.getColumnSelection().clear();

         // Only listed, in-range positions are added back. Columns not named in the sequence drop
         // out of the selection.
         for(i = 0; i < order.length; i++) {
            int idx = order[i];

            if(idx >= 0 && idx < cols.length) {
               cinfo.addField(cols[idx]);
            }
         }
      }

      setBindingAttr(binding);
   }

   /**
    * Add a property object.
    * An extended API to allow scripting BindingInfo.
    * @param name the property name.
    * @param val the specified value.
    */
   protected void addProperty(String name, Object val) {
      // A null value removes the entry because Hashtable does not accept null values.
      if(val == null) {
         propmap.remove(name);
      }
      else {
         propmap.put(name, val);
      }
   }

   /**
    * Remove a property object.
    * @param name the property name.
    */
   protected void removeProperty(String name) {
      propmap.remove(name);
   }

   /**
    * Add an option set method.
    * @param name the specified name.
    * @param method the specified method.
    */
   protected void addOption(String name, Method method) {
      // Keys are lower-cased so that getOptionMethod and removeOption match regardless of case.
      optionSetMethodTable.put(name.toLowerCase(), method);
   }

   /**
    * Remove an option set method.
    * @param name the specified name.
    */
   protected void removeOption(String name) {
      optionSetMethodTable.remove(name.toLowerCase());
   }

   /**
    * Get the method to set the specified option.
    * @param name the specified name.
    * @return the method associated with the option or null if cannot find one.
    */
   protected Method getOptionMethod(String name) {
      return (Method) optionSetMethodTable.get(name.toLowerCase());
   }

   /**
    * Crate a field by the specified name.
    * @param name the specified field name. For compositie field, the name could
    * be a comma seperated list of sub-field names.
    * @param bool true if force to create a composite field.
    */
   protected Field createField(String name, boolean bool) {
      // Example: "orders.total, region" gives a composite of BaseField("orders","total") and
      // BaseField(null,"region"). The last dot splits the name, so "a.b.c" gives entity "a.b" and
      // attribute "c".
      CompositeField cfield = new CompositeField();
      String[] fields = Tool.split(name, ',');

      for(int i = 0; i < fields.length; i++) {
         String fname = fields[i].trim();
         int j = fname.lastIndexOf('.');
         Field field = (j < 0) ? new BaseField(null, fname) :
            new BaseField(fname.substring(0, j), fname.substring(j + 1));

         cfield.addField(field);
      }

      // A single name is returned as a plain field unless bool forces the composite form.
      return (!bool && cfield.getFieldCount() == 1) ?
         cfield.getField(0) : cfield;
   }

   /**
    * Delete the property specifed by index.
    * @param name the specified property index.
    */
   public void delete(int name) {
   }

   /**
    * Delete the property specifed by name.
    * @param name the specified property name.
    */
   public void delete(String name) {
   }

   /**
    * Get the property specifed by index.
    * @param idx the specified index.
    * @param scope scope.
    * @return always Undefined.instance.
    */
   public Object get(int idx, Scriptable scope) {
      return Undefined.instance;
   }

   /**
    * Get the property specifed by name.
    * @param name the specified property name.
    * @param scope scope.
    * @return the property with the name, or Scriptable.NOT_FOUND if not found.
    */
   public Object get(String name, Scriptable scope) {
      Object val = NOT_FOUND;

      try {
         val = propmap.get(name);

         // Property descriptors are read through the element on each access, while other entries
         // are returned as stored.
         if(val instanceof PropertyDescriptor) {
            val = ((PropertyDescriptor) val).get(getElement());
         }
         else if(val == null) {
            // A missing name must report NOT_FOUND rather than null for the script engine.
            val = NOT_FOUND;
         }
      }
      catch(Exception ex) {
         ReportLog.print("Get property failed: " + name, ReportLog.ERROR);
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return val;
   }

   /**
    * Get the scriptable class name.
    * @return the class name of the object.
    */
   public String getClassName() {
      return "BindingInfo";
   }

   /**
    * Get the default value of the object.
    * @param typeHint type hint.
    * @return the default value.
    */
   public Object getDefaultValue(Class typeHint) {
      return "Binding Info";
   }

   /**
    * Get all the property names in the info.
    * @return the properties names.
    */
   public Object[] getIds() {
      Object[] ids = new Object[propmap.size()];
      // Hashtable enumeration order is unspecified, so ids come back in no fixed order.
      Enumeration enumeration = propmap.keys();

      for(int i = 0; enumeration.hasMoreElements(); i++) {
         ids[i] = enumeration.nextElement();
      }

      return ids;
   }

   /**
    * Get the parent context of the object.
    * @return the parent context of the object.
    */
   public Scriptable getParentScope() {
      return parent;
   }

   /**
    * Get the prototype of the object.
    * @return the prototype of the object.
    */
   public Scriptable getPrototype() {
      return prototype;
   }

   /**
    * Whether a property specified by its index exists.
    * @param idx the specifed index.
    * @param scope scope.
    * @return true if exists, false otherwise.
    */
   public boolean has(int idx, Scriptable scope) {
      return false;
   }

   /**
    * Whether a property specified by its name exists.
    * @param name the specifed name.
    * @param scope scope.
    * @return true if exists, false otherwise.
    */
   public boolean has(String name, Scriptable scope) {
      // Only names registered through addProperty exist. Index access never finds anything.
      return propmap.get(name) != null;
   }

   /**
    * Check if the script belongs to the specified instance.
    * @param instance the specified instance.
    * @return true if belongs to the specified instance, false otherwise.
    */
   public boolean hasInstance(Scriptable instance) {
      return false;
   }

   /**
    * Associate the specified value with an index in the property.
    * @param idx the specifed index.
    * @param scope scope.
    * @param val the specified value.
    */
   public void put(int idx, Scriptable scope, Object val) {
   }

   /**
    * Associate the specified value with an key in the property.
    * @param name the specifed name.
    * @param scope scope.
    * @param val the specified value.
    */
   public void put(String name, Scriptable scope, Object val) {
      try {
         Object attr = propmap.get(name);

         // Descriptor-backed properties write through to the element.
         if(attr instanceof PropertyDescriptor) {
            ((PropertyDescriptor) attr).set(getElement(), val);
         }
         else if(attr != null) {
            addProperty(name, val);
         }
      }
      catch(Exception ex) {
         ReportLog.print("Set property failed: " + name, ReportLog.ERROR);

         // Runtime exceptions are logged and then rethrown to the caller. Checked exceptions are
         // only logged.
         if(ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
         }

         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the parent context of the object.
    * @param parent the parent context of the object.
    */
   public void setParentScope(Scriptable parent) {
      this.parent = parent;
   }

   /**
    * Set the prototype of the object.
    * @param prototype the prototype of the object.
    */
   public void setPrototype(Scriptable prototype) {
      this.prototype = prototype;
   }

   /**
    * Get the parent element.
    * @return the parent element.
    */
   protected BindableElement getElement() {
      // The element behind the scriptable is expected to be a BindableElement. setBindingAttr and
      // getBindingAttr also cast it to BaseElement.
      return (BindableElement) getScriptable().getElement();
   }

   /**
    * Set the binding attribute.
    * @param attr the specified binding attribute.
    */
   protected void setBindingAttr(BindingAttr attr) {
      BindableElement element = getElement();
      BindingAttr binding = element.getBindingAttr();

      // Changes made after the element was printed are still stored. They are only logged as not
      // visible until the next refresh.
      if(((BaseElement) element).getElementInfo().isPrinted()) {
         ReportLog.print("Element already printed, binding change will not " +
                           "take effect until next refresh: " + element, ReportLog.INFO);
      }

      // The element keeps its own binding and, before printing, a separate runtime binding (see
      // getBindingAttr). If the edited attr is not that runtime binding, its runtime link is
      // cleared and it becomes the element's binding. If it is the runtime binding, the element's
      // own binding is reassigned unchanged, so the edit stays on the runtime copy only.
      if(binding == null || attr != binding.getRuntimeBindingAttr()) {
         attr.setRuntimeBindingAttr(null);
         element.setBindingAttr(attr);
      }
      else {
         // the modified attr is the element's runtime binding, keep the
         // element's own binding in place
         element.setBindingAttr(binding);
      }
   }

   /**
    * Get the binding attribute.
    * @return the binding attribute.
    */
   protected BindingAttr getBindingAttr() {
      BindableElement element = getElement();
      BindingAttr binding = null;

      try {
         // The design session is asked first. If that fails, the error is logged and the element's
         // stored binding is used instead.
         binding = DesignSession.getDesignSession().fixBindingAttr(element);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.DEBUG);

         binding = element.getBindingAttr();
      }

      // use the runtime binding while the element has not been printed
      if(!((BaseElement) element).getElementInfo().isPrinted()) {
         if(binding != null && binding.getRuntimeBindingAttr() != null) {
            binding = binding.getRuntimeBindingAttr();
         }
      }

      return binding;
   }

   /**
    * Clone the binding info.
    */
   @Override
   public Object clone() {
      try {
         // This is a shallow copy. The clone shares the property map, the option table and the
         // scriptable with the original.
         return (DefaultBindingInfo) super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the script instance.
    */
   public ElementScriptable getScriptable() {
      return scriptable;
   }

   private Hashtable propmap = new Hashtable();
   private Scriptable parent;
   private Scriptable prototype;
   private ElementScriptable scriptable;
   private Hashtable optionSetMethodTable = new Hashtable();
}
