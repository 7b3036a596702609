package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.util.XNamedGroupInfo;
import fendato.uql.Condition;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the group columns (HierField) and summary columns (Field) of a binding. Group order and
 * summarize flags are kept in maps keyed by HierField, and formulas sit in a vector that lines up
 * with sumCols by index.
 */
public abstract class DefaultSummaryInfo implements SummaryInfo {
   /**
    * Create an summary info for the specified type.
    */
   public static DefaultSummaryInfo createSummaryInfo(String type) {
      // A null type throws here. Any type other than the chart or section one, including an
      // unknown string, yields a NormalSummaryInfo.
      if(type.equals(ChartSummaryInfo.type)) {
         return new ChartSummaryInfo();
      }
      else if(type.equals(SectionSummaryInfo.type)) {
         return new SectionSummaryInfo();
      }
      else {
         return new NormalSummaryInfo();
      }
   }

   protected DefaultSummaryInfo() {

   }

   /**
    * Get the column info.
    * @param ncol the newly created column info.
    * @return the new column info.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo ncol) {
      // Groups are added before summaries, each in list order.
      GroupedColumnInfo info = GroupedColumnInfo.getGroupedColumnInfo(ncol);

      for(int i = 0; i < groupCols.size(); i++) {
         info.addGroup((HierField) groupCols.elementAt(i));
      }

      for(int i = 0; i < sumCols.size(); i++) {
         info.addSummary((Field) sumCols.elementAt(i));
      }

      return info;
   }

   /**
    * Set the group and summary options.
    * @param options about the group and summary options.
    */
   public abstract void setOptionInfo(SummaryOptionInfo options);

   /**
    * Get the group and summary options.
    * @return about the group and summary options.
    */
   public abstract SummaryOptionInfo getOptionInfo();

   /**
    * Set the topn setting.
    */
   public void setTopNInfo(TopNInfo info) {
      this.topn = info;
   }

   /**
    * Get the topn setting.
    */
   public TopNInfo getTopNInfo() {
      return topn;
   }

   /**
    * Get the variables of this binding. The returned variable array
    * is put into an array.
    */
   public Object[] getVariables() {
      // Slot 0 holds an empty string and slot 1 the UserVariable array from the group conditions.
      Object[] objs = new Object[2];
      objs[0] = "";
      objs[1] = getAllVariables();

      return objs;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // The subclass supplies the instance. Vector and Hashtable clones are shallow, so the
      // HierField, Field and OrderInfo elements are shared with the original; only topn is cloned
      // itself.
      DefaultSummaryInfo info = getCloneObject();

      info.groupCols = (Vector) this.groupCols.clone();
      info.ordermap = (Hashtable) this.ordermap.clone();
      info.summap = (Hashtable) this.summap.clone();
      info.sumCols = (Vector) this.sumCols.clone();
      info.formulas = (Vector) this.formulas.clone();
      info.topn = (TopNInfo) this.topn.clone();

      return info;
   }

   /**
    * Reset to empty data.
    */
   public void reset() {
      // topn and the sorted flag are left as they are.
      removeAllGroupCols();
      removeAllGroupOrders();
      removeAllSummarizes();
      removeAllSummaryCols();
      removeAllFormulas();
   }

   /**
    * Check if this object is empty.
    */
   public boolean isBlank() {
      // Orders, summarize flags, formulas and topn do not count toward blankness.
      return groupCols.size() == 0 && sumCols.size() == 0;
   }

   /**
    * Get the component type.
    */
   public abstract String getType();

   /**
    * Write to xml.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      this.writeHeaderXML(writer);
      this.writeSummaryXML(writer);
      // The element order is header, summary, options, footer.
      this.getOptionInfo().writeXML(writer);
      this.writeFooterXML(writer);
   }

   /**
    * Get the header xml.
    */
   protected void writeHeaderXML(PrintWriter writer) {
      writer.println("<summary type=\"" + getType() + "\" sorted=\"" +
         sorted + "\">");
   }

   /**
    * Get the footer xml.
    */
   protected void writeFooterXML(PrintWriter writer) {
      writer.println("</summary>");
   }

   /**
    * Write the summary information to xml.
    */
   protected void writeSummaryXML(PrintWriter writer) {
      // group
      HierField[] groups = getGroupColFields();

      for(int i = 0; i < groups.length; i++) {
         HierField col = groups[i];
         // Groups with no stored order or flag are written with the defaults: order from new
         // OrderInfo(1), and summarize true.
         writer.println("<groupCol summarize=\"" + this.isSummarize(col) + "\"" +
                        " order=\"" +
                        getGroupOrder(col).getOrder() + "\">");
         getGroupOrder(col).writeXML(writer);

         for(int j = 0; j < col.size(); j++) {
            writer.println("<column><![CDATA[" + col.fieldAt(j) + "]]></column>");
         }

         writer.println("</groupCol>");
      }

      // summary
      for(int i = 0; i < sumCols.size(); i++) {
         String summary = getSummaryCol(i);
         // formulas may be shorter than sumCols; a missing entry, like a null padding entry
         // from setFormula, leaves the attribute out.
         String formula = i < formulas.size() ? getFormula(i) : null;
         writer.print("<sumCol");

         if(formula != null) {
            // The formula goes into an attribute, so it is escaped; the summary name is written
            // raw inside CDATA.
            writer.print(" formula=\"" + Tool.escape(formula) + "\"");
         }

         writer.println("><![CDATA[" + summary + "]]></sumCol>");
      }

      topn.writeXML(writer);
   }

   /**
    * Add a group column.
    * @param group the group columns, each in a name array.
    */
   public boolean addGroupCol(String[] group) {
      return addGroupCol(new HierField(group));
   }

   /**
    * Add a group column.
    * @param group the group columns.
    */
   public boolean addGroupCol(HierField group) {
      // Duplicates are allowed, and this always returns true.
      groupCols.addElement(group);
      return true;
   }

   /**
    * Remove all the group columns.
    */
   public void removeAllGroupCols() {
      groupCols.removeAllElements();
   }

   /**
    * Remove a group column.
    */
   public void removeGroupCol(String[] arr) {
      // Only the first group holding any of the names is removed. Its entries in ordermap and
      // summap stay.
      for(int i = 0; i < groupCols.size(); i++) {
         HierField fld = (HierField) groupCols.elementAt(i);

         for(int j = 0; j < arr.length; j++) {
            if(fld.findField(arr[j]) != null) {
               groupCols.removeElementAt(i);
               return;
            }
         }
      }
   }

   /**
    * Get all group columns.
    * @return the group columns.
    */
   public HierField[] getGroupColFields() {
      HierField[] arr = new HierField[groupCols.size()];

      for(int i = 0; i < groupCols.size(); i++) {
         arr[i] = (HierField) groupCols.elementAt(i);
      }

      return arr;
   }

   /**
    * Get all group columns.
    * @return the group columns, each in a name array.
    */
   public String[][] getGroupCols() {
      String[][] arr = new String[groupCols.size()][];

      for(int i = 0; i < groupCols.size(); i++) {
         arr[i] = ((HierField) groupCols.elementAt(i)).toStringArray();
      }

      return arr;
   }

   /**
    * Add summary column.
    * @param summary the specified summary column name.
    */
   public void addSummaryCol(String summary) {
      addSummaryCol(new Field(summary));
   }

   /**
    * Add summary column.
    * @param summary the specified summary column.
    */
   public void addSummaryCol(Field summary) {
      sumCols.addElement(summary);
   }

   /**
    * Remove all the summary columns.
    */
   public void removeAllSummaryCols() {
      sumCols.removeAllElements();
   }

   /**
    * Set a summary column at the specified position.
    */
   public void setSummaryCol(String summary, int idx) {
      setSummaryCol(new Field(summary), idx);
   }

   /**
    * Set a summary column at the specified position.
    */
   public void setSummaryCol(Field summary, int idx) {
      // An out-of-range index is ignored silently.
      if(idx >= 0 && idx < sumCols.size()) {
         sumCols.setElementAt(summary, idx);
      }
   }

   /**
    * Remove a summary column.
    * @param summary the specified summary column name.
    * @param idx the duplicated summary column names.
    */
   public void removeSummaryCol(String summary, int idx) {
      // idx is the occurrence among equal names, 0 being the first. A missing column leaves the
      // list unchanged.
      int index = findSummaryCol(summary, idx);

      if(index >= 0) {
         sumCols.removeElementAt(index);

         if(index < formulas.size()) {
            formulas.removeElementAt(index);
         }
      }
   }

   /**
    * Remove a summary column.
    * @param summary the specified summary column name.
    */
   public void removeSummaryCol(String summary) {
      removeSummaryCol(summary, 0);
   }

   /**
    * Remove a summary column.
    * @param summary the specified summary column .
    * @param idx the duplicated summary column names.
    */
   public void removeSummaryCol(Field summary, int idx) {
      int index = findSummaryCol(summary.toString(), idx);

      if(index >= 0) {
         sumCols.removeElementAt(index);

         if(index < formulas.size()) {
            formulas.removeElementAt(index);
         }
      }
   }

   /**
    * Remove a summary column.
    * @param summary the specified summary column name.
    */
   public void removeSummaryCol(Field summary) {
      removeSummaryCol(summary, 0);
   }

   /**
    * Get a summary column.
    * @return the specified summary column name.
    */
   public String getSummaryCol(int idx) {
      String col = null;

      if(idx >= 0 && idx < sumCols.size()) {
         col = sumCols.elementAt(idx).toString();
      }

      return col;
   }

   /**
    * Get a summary column.
    * @return the specified summary column.
    */
   public Field getSummaryColField(int idx) {
      Field col = null;

      if(idx >= 0 && idx < sumCols.size()) {
         col = (Field) sumCols.elementAt(idx);
      }

      return col;
   }

   /**
    * Get all summary columns.
    * @return the summary columns, each in a name array.
    */
   public String[] getSummaryCols() {
      String[] arr = new String[sumCols.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = sumCols.elementAt(i).toString();
      }

      return arr;
   }

   /**
    * Get all summary columns.
    * @return the summary columns.
    */
   public Field[] getSummaryColFields() {
      Field[] arr = new Field[sumCols.size()];
      sumCols.copyInto(arr);
      return arr;
   }

   /**
    * Find the summary column index.
    * @param summary the specified summary column.
    * @param idx the duplicated summary column names.
    * @return the summary column.
    */
   public int findSummaryCol(String summary, int idx) {
      // Starting at -1 makes the first match occurrence 0. For example, with [A, B, A],
      // findSummaryCol("A", 1) returns 2.
      int count = -1;

      for(int i = 0; i < sumCols.size(); i++) {
         Object col = sumCols.elementAt(i);

         if(col.toString().equals(summary)) {
            count++;

            if(count == idx) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Find the summary column index.
    * @param summary the specified summary column.
    * @return the summary column.
    */
   public int findSummaryCol(String summary) {
      // An exact name wins first, even when it contains a dot.
      int idx = findSummaryCol(summary, 0);

      if(idx != -1) {
         return idx;
      }

      // Otherwise the text after the last dot is read as the occurrence index. "A.1" finds the
      // second A; a non-numeric suffix such as "T.amt" gives -1.
      int dot = summary.lastIndexOf('.');

      if(dot >= 0) {
         // get the duplicate index
         String dup = summary.substring(dot + 1);
         summary = summary.substring(0, dot);

         try {
            idx = Integer.parseInt(dup);
            return findSummaryCol(summary, idx);
         }
         catch(NumberFormatException ex) {
         }
      }

      return -1;
   }

   /**
    * Get the count of total summary columns.
    * @return the count of all the summary columns.
    */
   public int getSummaryColCount() {
      return sumCols.size();
   }

   /**
    * Set a group order.
    * @param group the specified group column.
    * @param order the specified group order.
    */
   public void setGroupOrder(String[] group, OrderInfo order) {
      setGroupOrder(new HierField(group), order);
   }

   /**
    * Set a group order.
    * @param group the specified group column.
    * @param order the specified group order.
    */
   public void setGroupOrder(HierField group, OrderInfo order) {
      // The String[] overloads build a new HierField for the lookup, so they find this entry only
      // if HierField compares by value.
      ordermap.put(group, order);
   }

   /**
    * Get a group order.
    * @param group the specified group column.
    */
   public OrderInfo getGroupOrder(String[] group) {
      return getGroupOrder(new HierField(group));
   }

   /**
    * Get a group order.
    * @param group the specified group column.
    */
   public OrderInfo getGroupOrder(HierField group) {
      OrderInfo info = (OrderInfo) ordermap.get(group);
      // The default is created on each call and never stored, so changes made to it are lost.
      return info == null ? new OrderInfo(OrderInfo.SORT_ASC) : info;
   }

   /**
    * Remove all group orders.
    */
   public void removeAllGroupOrders() {
      ordermap = new Hashtable();
   }

   /**
    * Set a summary state.
    * @param group the specified group column.
    * @param summarize the specified summary state.
    */
   public void setSummarize(String[] group, boolean summarize) {
      setSummarize(new HierField(group), summarize);
   }

   /**
    * Set a summary state.
    * @param group the specified group column.
    * @param summarize the specified summary state.
    */
   public void setSummarize(HierField group, boolean summarize) {
      summap.put(group, new Boolean(summarize));
   }

   /**
    * Check a group column, if it's summarized.
    */
   public boolean isSummarize(String[] group) {
      return isSummarize(new HierField(group));
   }

   /**
    * Check a group column, if it's summarized.
    */
   public boolean isSummarize(HierField group) {
      Boolean b = (Boolean) summap.get(group);
      // An unset flag counts as summarized.
      return b == null ? true : b.booleanValue();
   }

   /**
    * Remove all summarize states.
    */
   public void removeAllSummarizes() {
      summap = new Hashtable();
   }

   /**
    * Change the summary result state.
    */
   public void setSorted(boolean b) {
      this.sorted = b;
   }

   /**
    * Get the summary result state.
    */
   public boolean isSorted() {
      return sorted;
   }

   /**
    * Set the formula to a column.
    */
   public void setFormula(int ind, String formula) {
      // The vector grows with nulls so a formula keeps the index of its summary column. For
      // example, an empty vector given setFormula(2, f) becomes [null, null, f].
      if(formulas.size() < ind + 1) {
         formulas.setSize(ind + 1);
      }

      formulas.setElementAt(formula, ind);
   }

   /**
    * Get the formula of a column.
    */
   public String getFormula(int ind) {
      // An index past the end throws instead of returning null.
      return (String) formulas.elementAt(ind);
   }

   /**
    * Get number of formulas.
    */
   public int getFormulaCount() {
      return formulas.size();
   }

   /**
    * Clear all the formulas.
    */
   public void removeAllFormulas() {
      formulas.removeAllElements();
   }

   /**
    * Get all the variables.
    */
   private UserVariable[] getAllVariables() {
      Vector vars = new Vector();
      HierField[] groups = getGroupColFields();

      for(int i = 0; i < groups.length; i++) {
         OrderInfo order = getGroupOrder(groups[i]);

         // Only specific orders carry named groups whose conditions can hold variables.
         if(!order.isSpecific()) {
            continue;
         }

         XNamedGroupInfo ninfo = order.getNamedGroupInfo();
         String[] groupNames = order.getGroupNames();

         for(int j = 0; j < groupNames.length; j++) {
            ConditionList conds = ninfo.getGroupCondition(groupNames[j]);

            // Null conditions are skipped. The same variable may be added more than once.
            for(int k = 0; k < conds.getSize(); k++) {
               Condition cond = conds.getCondition(k);

               if(cond != null) {
                  UserVariable[] vs = cond.getAllVariables();

                  for(int t = 0; t < vs.length; t++) {
                     vars.addElement(vs[t]);
                  }
               }
            }
         }
      }

      UserVariable[] vs = new UserVariable[vars.size()];
      vars.copyInto(vs);
      return vs;
   }

   /**
    * Replace the VariableTable containing values.
    */
   public void replaceVariables(VariableTable vartable)  {
      HierField[] groups = getGroupColFields();

      for(int i = 0; i < groups.length; i++) {
         OrderInfo order = getGroupOrder(groups[i]);

         if(!order.isSpecific()) {
            continue;
         }

         XNamedGroupInfo ninfo = order.getNamedGroupInfo();
         String[] groupNames = order.getGroupNames();

         for(int j = 0; j < groupNames.length; j++) {
            ConditionList conds = ninfo.getGroupCondition(groupNames[j]);

            for(int k = 0; k < conds.getSize(); k++) {
               Condition cond = conds.getCondition(k);

               if(cond != null) {
                  cond.replaceVariable(vartable);
               }
            }
         }
      }
   }

   /**
    * Check if the columns are in the specified XDataSelection.
    */
   public void checkColumns(XDataSelection sel) {
      // Each attribute goes in both bare and as "entity.attribute", so either form of a column
      // name matches.
      Hashtable names = new Hashtable();
      Enumeration attrs = sel.getAttributes();

      while(attrs.hasMoreElements()) {
         AttributeRef attr = (AttributeRef)attrs.nextElement();
         String an = attr.getAttribute();
         names.put(an, an);

         if(attr.getEntity() != null) {
            String ean = attr.getEntity() + "." + an;
            names.put(ean, ean);
         }
      }

      // group
      for(int i = 0; i < groupCols.size(); i++) {
         HierField fld = (HierField) groupCols.elementAt(i);
         String[] groups = fld.toStringArray();

         for(int j = 0; j < groups.length; j++) {
            if(names.get(groups[j]) == null) {
               groupCols.removeElementAt(i);
               ordermap.remove(fld);
               summap.remove(fld);
               // The next element has shifted into slot i, so i is stepped back to test it.
               i--;
               break;
            }
         }
      }

      // summary
      for(int i= 0; i < sumCols.size(); i++) {
         Object obj = sumCols.elementAt(i);

         if(names.get(obj.toString()) == null) {
            sumCols.removeElementAt(i);

            // The formula is removed at the same index to keep the two vectors aligned. formulas
            // may be shorter than sumCols.
            if(i < formulas.size()) {
               formulas.removeElementAt(i);
            }

            i--;
         }
      }
   }

   /**
    * Flatten names.
    */
   String[] flatten(String[][] names) {
      Vector v = new Vector();

      for(int i = 0; i < names.length; i++) {
         for(int j = 0; j < names[i].length; j++) {
            v.addElement(names[i][j]);
         }
      }

      String[] arr = new String[v.size()];
      v.copyInto(arr);
      return arr;
   }

   /**
    * Flatten indexes.
    */
   int[] flatten(int[][] index) {
      // The first pass sizes the array and the second fills it. For example, {{1,2},{3}} becomes
      // {1,2,3}.
      int size = 0;

      for(int i = 0; i < index.length; i++) {
         size += index[i].length;
      }

      int[] arr = new int[size];
      size = 0;

      for(int i = 0; i < index.length; i++) {
         for(int j = 0; j < index[i].length; j++) {
            arr[size++] = index[i][j];
         }
      }

      return arr;
   }

   /**
    * Nesting is flattened, so {{a},{b}} and {{a,b}} both give "[a,b]".
    */
   String toString(String[][] names) {
      return toString(flatten(names));
   }

   String toString(String[] names) {
      StringBuffer r = new StringBuffer();
      r.append("[");

      for(int i = 0; i < names.length; i++) {
         if(i > 0) {
            r.append(",");
         }

         r.append(names[i]);
      }

      r.append("]");
      return r.toString();
   }

   /**
    * Only the values of row 0 are joined. A null table gives "[]".
    */
   String toString(TableLens table) {
      if(table == null) {
         return "[]";
      }

      StringBuffer r = new StringBuffer();
      r.append("[");

      for(int i = 0; i < table.getColCount(); i++) {
         if(i > 0) {
            r.append(",");
         }

         r.append(table.getObject(0, i));
      }

      r.append("]");
      return r.toString();
   }

   /**
    * Compare group col list.
    */
   public boolean equalsGroupList(DefaultSummaryInfo info) {
      // The lists are compared through their joined strings, so order matters and group boundaries
      // do not.
      return toString(info.getGroupCols()).equals(toString(getGroupCols()));
   }

   /**
    * Compare summary col list.
    */
   public boolean equalsSummaryList(DefaultSummaryInfo info) {
      return toString(info.getSummaryCols()).equals(toString(getSummaryCols()));
   }

   /**
    * Get the clone object of this method.
    */
   protected abstract DefaultSummaryInfo getCloneObject();

   /**
    * Create a filter.
    */
   public abstract TableLens createFilter(TableLens table, ReportSheet appHelper);

   /**
    * Group columns.
    */
   protected Vector groupCols = new Vector();

   /**
    * Group orders.
    */
   protected Hashtable ordermap = new Hashtable();

   /**
    * Summarize flags of group columns.
    */
   protected Hashtable summap = new Hashtable();

   /**
    * Summary columns.
    */
   protected Vector sumCols = new Vector();

   /**
    * Formulas applied to summary COLUMN.
    */
   protected Vector formulas = new Vector();

   /**
    * Sorted flag.
    */
   protected boolean sorted = false;

   /**
    * The topn info.
    */
   protected TopNInfo topn = new TopNInfo();
}
