package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.execution.AssetDataCache;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.TableMetaData;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.lens.DistinctTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.RangeCondition;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the metadata of an table, and can be used to
 * query the values of a column in the table given a list of selection
 * values. The metadata is typically created to query the possible values
 * of a selection assembly.
 */
public class MVTableMetaData extends TableMetaData {
   /**
    * Create a table meta data.
    * @param vbox viewsheet sandbox.
    * @param vs viewsheet.
    * @param name table name.
    * @param table table assembly.
    * @param wbox worksheet sandbox, it is used to executed query. The sandbox
    * should not be used by others.
    */
   public MVTableMetaData(ViewsheetSandbox vbox, Viewsheet vs, String name,
                          TableAssembly table, AssetQuerySandbox wbox, boolean range) {
      super(name);

      this.vbox = vbox;
      // Works on a copy of the worksheet so the tables and mirrors added by getDistinctTable never
      // reach the caller's worksheet; mvtable is taken from that copy.
      this.ws = (Worksheet) table.getWorksheet().clone();
      this.vs = vs;
      this.mvtable = (TableAssembly) ws.getAssembly(table.getName());
      this.wbox = wbox;
      this.range = range;
   }

   /**
    * Get the values of the specified columns.
    * @param headers the column header names.
    */
   public synchronized XTable getColumnTable(String[] headers) {
      SelectionSet.Tuple projs0 = new SelectionSet.Tuple(
         headers, headers.length);
      TableAssembly dtab = this.getDistinctTable(headers, null,
                                                 headers.length > 1);
      // A null list sets the base table's pre-runtime conditions to null, so the listed columns
      // are read with no selection filter.
      this.pushDownPreRuntimeCondition((MirrorTableAssembly) dtab, null);

      try {
         TableLens table = this.getTableLens(dtab);

         for(int i = 0; i < headers.length; i++) {
            // Column i of the result is header i because getDistinctTable puts the visible columns
            // first, in header order.
            this.typemap.put(headers[i], Tool.getDataType(table.getColType(i)));
         }

         return table;
      }
      catch(Exception ex) {
         // On failure null is returned and getType stays null for these headers.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Reset the meta data, this method should be called every time the
    * Selection values changes.
    * @param assemblies Selection VS assemblies.
    * @param lselections the selections on each dimension.
    */
   public void reset(SelectionVSAssembly[] assemblies, Map lselections) {
      Map selections = lselections;
      List mirrors = new ArrayList();

      // the lselections haven't change, since last time, so the values in the
      // table don't change.
      if(Tool.equals(selections, this.lselections)) {
         return;
      }

      // A copy is kept so later changes to the caller's map cannot make the next comparison
      // falsely equal. A non-null map must be a HashMap or the cast fails.
      this.lselections = selections == null ? null :
         (Map) ((HashMap) selections).clone();

      // first group the VS assemblies by their condition lists (all the
      // assemblies in a group share the same condition list)
      for(int i = 0; i < assemblies.length; i++) {
         ConditionList list = getConditionList(assemblies[i], selections);
         SelectionGroup mgroup = new SelectionGroup(assemblies[i], list);
         // SelectionGroup equality compares only the condition lists, so an assembly joins the
         // first group with an equal list.
         int idx = mirrors.indexOf(mgroup);

         if(idx < 0) {
            mirrors.add(mgroup);
         }
         else {
            ((SelectionGroup) mirrors.get(idx)).addAssembly(assemblies[i], list);
         }
      }

      // Replacing the list drops every group built earlier and the data they cached.
      this.groups = new ArrayList();

      // splits each group into smaller pieces. in each piece, the assemblies
      // are associate, that is, if all datas used for Childs selection exist
      // on Parents selection.
      for(int i = 0; i < mirrors.size(); i++) {
         SelectionGroup group = (SelectionGroup) mirrors.get(i);
         SelectionGroup[] ggroups = group.split();

         for(int j = 0; j < ggroups.length; j++) {
            groups.add(ggroups[j]);
         }
      }
   }

   /**
    * Get the condition list of a selection assembly.
    * @param assembly the selection assembly.
    * @return the condition list of the selection assembly.
    */
   private ConditionList getConditionList(SelectionVSAssembly assembly,
                                          Map selections)
   {
      DataRef[] refs = assembly.getDataRefs();

      // Keys are removed from a copy, so the caller's map is left as is. A null map gives an empty
      // condition list.
      selections = selections == null ? new HashMap() :
         (Map) ((HashMap) selections).clone();
      // remove the selection path conditions
      String skey = VSUtil.getSelectionKey(refs);
      // The assembly's own path, values and implied values are dropped so its choices are not
      // narrowed by its own selection.
      selections.remove("SELECTION_PATH__" + skey);
      // remove the condition values of the selection assembly
      // may have multiple dims selection (e.g. tree)
      for(int i = 0; i < refs.length; i++) {
         selections.remove(refs[i].getName());
         selections.remove("IMPLIED__" + refs[i].getName());
      }

      Map lselections = selections;
      Iterator lkeys = selections.keySet().iterator();
      Map projs0 = new HashMap();
      ConditionList clist = new ConditionList();

      while(lkeys.hasNext()) {
         String lkey = (String) lkeys.next();
         String lheader = lkey;

         if(lheader.startsWith("IMPLIED__")) {
            // Implied values are gathered under the plain header and joined with that header's
            // selected values.
            lheader = lheader.substring("IMPLIED__".length());
         }
         else if(lheader.startsWith("SELECTION_PATH__")) {
            continue;
         }
         else if(lheader.startsWith("RANGE__")) {
            // collect all range conditions
            List ranges = (List) lselections.get(lheader);
            List lists = new ArrayList();
            String header = lheader.substring("RANGE__".length());
            SelectionVSAssembly ssassembly = null;

            for(int i = 0; i < ranges.size(); i++) {
               RangeCondition range = (RangeCondition) ranges.get(i);
               ConditionList list = range.createConditionList();
               lists.add(list);
               ssassembly = range.getSelection();
            }

            // The conditions built so far are merged last, after the range lists.
            lists.add(clist);

            // merge all corresponding range conds firstly
            clist = VSUtil.mergeConditionList(lists, 0);

            // for the corresponding selection viewsheet mv(range), the column
            // also is mv(range), so transform range list to column list
            if(ssassembly != null && range) {
               RangeInfo info = RangeInfo.getRangeInfo(ssassembly);

               if(info != null && header != null) {
                  DataRef ref = new AttributeRef(null, header);
                  transformRange(clist, ref, info);
               }
            }

            continue;
         }

         List lvalues = (List) projs0.get(lheader);

         if(lvalues == null) {
            lvalues = new ArrayList();
            projs0.put(lheader, lvalues);
         }

         // Each value must be a Collection; its elements are added to that header's value list.
         lvalues.addAll((Collection) lselections.get(lkey));
      }

      Iterator projs = projs0.keySet().iterator();

      while(projs.hasNext()) {
         String lheader = (String) projs.next();
         List values = (List) projs0.get(lheader);
         List lists = new ArrayList();

         // Columns are qualified with the materialized table's name so the conditions bind to that
         // table.
         AttributeRef column = new AttributeRef(mvtable.getName(), lheader);
         ConditionList citem = VSUtil.createConditionList(new ColumnRef(column), values);
         lists.add(clist);
         lists.add(citem);
         clist = VSUtil.mergeConditionList(lists, 0);
      }

      return clist;
   }

   // transform range as column, change range column name and expression to
   // normal names in current worksheet
   private void transformRange(ConditionListWrapper clist, DataRef ref, RangeInfo info) {
      int rtype = info.getRangeType();

      // convert date comparison values to numbers, except for range type 3
      if(rtype != 3) {
         RangeInfo.dateToNumber(clist, ref, rtype);
      }

      String rname = info.getRangeName(ref);
      DataRef lref = new AttributeRef(ref.getEntity(), rname);

      // replace ref name to new range name
      RangeInfo.renameColumn(clist, ref, new ColumnRef(lref));
   }

   /**
    * Get the possible values for the combination of the specified columns.
    * @param lselections a combination of Selection conditions
    * (column name, ArrayList(selected values)).
    * @param refs the columns whose Selection values are queried.
    * @return a set of the possible value tuples of the columns.
    */
   public Set getAssociatedValues(Map lselections, DataRef[] refs) {
      Iterator lkeys = lselections.keySet().iterator();
      Map selections = new HashMap();

      while(lkeys.hasNext()) {
         String lkey = (String) lkeys.next();
         String lheader = lkey;

         if(lheader.startsWith("SELECTION_PATH__")) {
            Set refs2 = (Set) lselections.get(lkey);

            if(refs2.size() > 0) {
               String[] projs2 = VSUtil.parseSelectionKey(
                  lheader.substring("SELECTION_PATH__".length()));
               int[] cols = new int[projs2.length];

               for(int i = 0; i < projs2.length; i++) {
                  boolean found = false;

                  for(int j = 0; j < refs.length; j++) {
                     if(projs2[i].equals(getColumnName(refs[j]))) {
                        cols[i] = j;
                        found = true;
                        break;
                     }
                  }

                  if(!found) {
                     selections.remove(cols);
                     break;
                  }
                  else {
                     // An int[] key uses identity hashing, so each path key adds its own entry
                     // even when two arrays hold the same indexes.
                     selections.put(cols, refs2);
                  }
               }
            }
         }
      }

      SelectionGroup group = null;

      for(int i = 0; i < groups.size(); i++) {
         SelectionGroup group2 = (SelectionGroup) groups.get(i);

         // Uses the first group holding an assembly whose data refs equal refs.
         if(group2.hit(refs)) {
            group = group2;
            break;
         }
      }

      Set result = new SelectionSet();

      // no associated group found
      if(group == null) {
         ReportLog.print(
            "Group not found for: " + Arrays.asList(refs) + "!", ReportLog.WARNING);
         // With no matching group the result is an empty set, never null.
         return result;
      }

      try {
         TableLens table = group.getTableLens(refs);

         for(int i = 0; table.moreRows(i); i++) {
            Object[] row = new Object[refs.length];

            for(int k = 0; k < row.length; k++) {
               row[k] = table.getObject(i, k);
               // Values are normalized so they compare equal to the values stored in the selection
               // sets.
               row[k] = SelectionSet.normalize(row[k]);
            }

            Iterator idx = selections.keySet().iterator();
            boolean found = true;

            while(idx.hasNext()) {
               int[] index = (int[]) idx.next();
               Set refs2 = (Set) selections.get(index);
               String path = getPath(row, index);

               // automatically implying when a child is selected should be
               // limited to when at least one is selected within a level of
               // the same hierarchy.
               int ctl = path.lastIndexOf('/');
               // A row passes a path unless the set holds the marker for the row's parent prefix;
               // then the full path must be in the set. For path "East/NY" the marker checked is
               // "East/CHILD_SELECTION_EXISTS"; for the one-level path "East", ctl is -1 and the
               // marker is just "CHILD_SELECTION_EXISTS".
               boolean marked = refs2.contains(path.substring(0, ctl + 1) + "CHILD_SELECTION_EXISTS");
               found = !marked ? true : refs2.contains(path);

               if(!found) {
                  break;
               }
            }

            // all selection condition(s) are satisfied, this row is valid
            if(found) {
               // Adds one tuple per prefix length. A row (A, B, C) adds tuples of its first 1, 2
               // and 3 values, so every level of a hierarchy is found as selectable.
               for(int k = 1; k <= refs.length; k++) {
                  SelectionSet.Tuple rstub = new SelectionSet.Tuple(row, k);
                  result.add(rstub);
               }
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return result;
   }

   private String toString(int[] array) {
      String result = "[";

      for(int i = 0; i < array.length; i++) {
         if(i > 0) {
            result = result + ',';
         }

         result += array[i];
      }

      return result + "]";
   }

   private String getPath(Object[] row, int[] index) {
      StringBuffer px = new StringBuffer();

      for(int i = 0; i < index.length; i++) {
         if(i > 0) {
            px.append("/");
         }

         // Values are joined with "/", in the order given by index, e.g. "East/NY".
         px.append(Tool.getDataString(row[index[i]]));
      }

      return px.toString();
   }

   /**
    * Get the type of a column.
    * @param header column header name.
    * @return the data type of the column. returns null if not
    * yet queried.
    */
   public String getType(String header) {
      return (String) this.typemap.get(header);
   }

   /**
    * Get next available table name.
    */
   private String getNextName() {
      // Gives "t1", "t2" and so on; nidx only increases, so each mirror added to the worksheet
      // copy gets a new name.
      return "t" + nidx++;
   }

   /**
    * Get the table lens of an assembly.
    */
   private TableLens getTableLens(TableAssembly assembly) throws Exception {
      assembly.setProperty("MV", "true");

      if(ReportLog.isDebugging("mv_trace")) {
         System.err.println("Get table lens in MVTableMetaData______");
         StringBuffer px = new StringBuffer();
         assembly.print(0, px);
         System.err.println(px);
      }

      return AssetDataCache.getData(assembly, this.wbox,
                                    4, false,
                                    vbox.getTouchTimestamp(), null);
   }

   /**
    * Create a table which is used to execute the query.
    * @param headers the columns to query, as names or data refs.
    * @param lrconds the run-time conditions applied to the table.
    */
   private TableAssembly createTable(Object[] headers,
                                     ConditionListWrapper lrconds) {
      try {
         // Works on a clone so the shared materialized table keeps all its groups and aggregates.
         TableAssembly assembly = (TableAssembly) this.mvtable.clone();
         AggregateInfo info = assembly.getAggregateInfo();

         // remove the group columns which are not used
         for(int i = info.getGroupCount() - 1; i >= 0; i--) {
            DataRef ref = info.getGroup(i).getDataRef();
            boolean vcond = containsColumn(headers, ref, assembly);
            vcond = vcond || containsColumn(lrconds, ref, assembly);

            // group column not used in select values and run-time conditions
            // skip it, so it won't add to the group by clause
            if(!vcond) {
               info.removeGroup(i);
            }
         }

         ConditionListWrapper rwrapper = assembly.getPostConditionList();
         ConditionList rconds = rwrapper == null ? new ConditionList() :
            rwrapper.getConditionList();

         // remove the aggregate columns which are not used
         for(int i = info.getAggregateCount() - 1; i >= 0; i--) {
            DataRef ref = info.getAggregate(i).getDataRef();
            boolean vcond = containsColumn(headers, ref, assembly);
            vcond = vcond || containsColumn(lrconds, ref, assembly);

            // check if used in post run-time condition
            for(int j = 0; !vcond && j < rconds.getSize(); j++) {
               ConditionItem citem = rconds.getConditionItem(j);
               DataRef ref2 = citem.getAttribute();

               // An aggregate is also kept when a post condition filters on an AggregateRef that
               // wraps it.
               if(ref2 instanceof AggregateRef &&
                  ((AggregateRef) ref2).getDataRef().equals(ref))
               {
                  vcond = true;
               }
            }

            // aggregate column not used in select values, run-time condition,
            // and post run-time condition, skip it and its aggregate info
            if(!vcond) {
               info.removeAggregate(i);
            }
         }

         // The column selection is rebuilt after groups and aggregates were removed.
         assembly.resetColumnSelection();

         return assembly;
      }
      catch(Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Get the distinct table of the columns. The lrconds are the run-time
    * conditions used to decide which columns the table keeps. The sort
    * flag decides whether the table is sorted on the columns.
    */
   private TableAssembly getDistinctTable(Object[] headers,
                                          ConditionListWrapper lrconds,
                                          boolean sort)
   {
      TableAssembly assembly = createTable(headers, lrconds);
      wbox.resetDefaultColumnSelection(assembly.getName());
      ws.addAssembly(assembly);

      // create a mirror table which is used to query the distinct
      // values of the columns.
      String mname = getNextName();
      MirrorTableAssembly mirror = new MirrorTableAssembly(ws, mname, null, false, assembly);
      ColumnSelection lcols = mirror.getColumnSelection();
      ColumnSelection lvisible = new ColumnSelection();
      SortInfo sinfo = new SortInfo();

      // fill column selection and sort info with column selections of
      // the mirror table. this keep the column order same as the
      // select values.
      for(int i = 0; i < headers.length; i++) {
         String header = (String) (headers[i] instanceof String ?
                                   headers[i] : getColumnName((DataRef) headers[i]));
         int idx = indexOfColumn(header, assembly, null);
         ColumnRef column = (ColumnRef) lcols.getAttribute(idx);
         column.setVisible(true);
         lvisible.addAttribute(column);

         SortRef sort1 = new SortRef(column);
         sort1.setOrder(1);
         sinfo.addSort(sort1);
      }

      // fill column selection with rest columns of the table assembly,
      // these columns are set to invisible, so won't be shown in the
      // table.
      for(int i = 0; i < lcols.getAttributeCount(); i++) {
         ColumnRef column = (ColumnRef) lcols.getAttribute(i);

         if(!lvisible.containsAttribute(column)) {
            column.setVisible(false);
            lvisible.addAttribute(column);
         }
      }

      mirror.setColumnSelection(lvisible);
      mirror.setDistinct(true);

      // getColumnTable sorts only when more than one header is asked for; group data is never
      // sorted here.
      if(sort) {
         mirror.setSortInfo(sinfo);
      }

      return mirror;
   }

   /**
    * Push down pre run-time conditions to the scope of mirror assembly.
    */
   private void pushDownPreRuntimeCondition(MirrorTableAssembly mirror,
                                            ConditionList clist)
   {
      String assembly1 = mirror.getAssemblyName();
      TableAssembly assembly = (TableAssembly)
         ws.getAssembly(assembly1);
      ColumnSelection lcols = assembly.getColumnSelection(true);
      clist = clist == null ? null : (ConditionList) clist.clone();

      // Condition items sit at even positions and are read two apart. The list is cloned first so
      // the group's own conds keep their original attributes.
      for(int i = 0; clist != null && i < clist.getSize(); i += 2) {
         ConditionItem citem = clist.getConditionItem(i);
         DataRef attr = citem.getAttribute();

         // condition attribute may not be qualified.
         // unqualified column reference is ambiguous when it is in a
         // composite assembly.
         String header = getColumnName(attr);
         int idx = indexOfColumn(header, assembly, null);

         if(idx < 0) {
            throw new RuntimeException("column not found: " + attr);
         }

         // Each attribute is swapped for the base table's column at the resolved index, which may
         // be a column found only through a source assembly.
         citem.setAttribute(lcols.getAttribute(idx));
      }

      assembly.setPreRuntimeConditionList(clist);

      if(ReportLog.isDebugging("mv_trace")) {
         System.err.println("push down conds in MVTableMetaData______" + clist);
         StringBuffer px = new StringBuffer();
         mirror.print(0, px);
         System.err.println(px);
      }
   }

   /**
    * Check if the list contains the specified column.
    * @param lrconds run-time condition list.
    * @param ref column before aliasing.
    * @param assembly table assembly does the mapping from alias column
    * to expression.
    * @return true if it does, false otherwise.
    */
   private boolean containsColumn(ConditionListWrapper lrconds, DataRef ref,
                                  TableAssembly assembly)
   {
      // A null list never contains a column.
      if(lrconds == null) {
         return false;
      }

      ConditionList clist = lrconds.getConditionList();

      for(int i = 0; i < clist.getSize(); i += 2) {
         ConditionItem citem = clist.getConditionItem(i);
         DataRef attr = citem.getAttribute();
         String cname = getColumnName(attr);

         if(matchColumn(cname, assembly, ref)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if the header array contains the specified column.
    * @param headers column headers.
    * @param ref column before aliasing.
    * @param assembly table assembly does the mapping from alias column
    * to expression.
    */
   private boolean containsColumn(Object[] headers, DataRef ref,
                                  TableAssembly assembly)
   {
      for(int i = 0; i < headers.length; i++) {
         String header = (String) (headers[i] instanceof String ?
                                   headers[i] : getColumnName((DataRef) headers[i]));

         if(matchColumn(header, assembly, ref)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the column header of a ref.
    */
   private final String getColumnName(DataRef ref) {
      // A non-empty alias wins over the attribute name.
      if(ref instanceof ColumnRef) {
         String alias = ((ColumnRef) ref).getAlias();

         if(alias != null && alias.length() > 0) {
            return alias;
         }
      }

      return ref.getAttribute();
   }

   /**
    * Check if a column in a table assembly or its source contains
    * a specific column.
    * @param cname the referenced column.
    * @param assembly table assembly.
    * @param ref column before alias or null to simply match column by name.
    */
   private boolean matchColumn(String cname, TableAssembly assembly,
                               DataRef ref)
   {
      String key = cname + "::" + getColumnName(ref);
      // The key holds only the two names, not the assembly, so a result stays cached for the life
      // of this object and is reused for any assembly passed later with the same names.
      Boolean v = (Boolean) matchmap.get(key);

      if(v == null) {
         v = new Boolean(matchColumn0(cname, assembly, ref));
         matchmap.put(key, v);
      }

      return v;
   }

   /**
    * Check if a column in a table assembly or its source contains
    * a specific column.
    * @param cname the referenced column.
    * @param assembly table assembly.
    * @param ref column before alias or null to simply match column by name.
    */
   private boolean matchColumn0(String cname, TableAssembly assembly,
                               DataRef ref)
   {
      ColumnSelection columns = assembly.getColumnSelection(true);
      ComposedTableAssembly cassembly =
         (assembly instanceof ComposedTableAssembly) ? (ComposedTableAssembly) assembly : null;
      int cnt = columns.getAttributeCount();

      // A direct name match with ref needs no search of the columns.
      if(ref != null && getColumnName(ref).equals(cname)) {
         return true;
      }

      // search the column from this assembly and its source
      for(int i = 0; i < cnt; i++) {
         DataRef attr = columns.getAttribute(i);

         // With a ref given, only the column equal to it is followed into its source.
         if(ref != null && !ref.equals(attr)) {
            continue;
         }

         String entity = attr.getEntity();

         // search from a source assembly?
         if(entity != null && cassembly != null) {
            TableAssembly assembly2 = cassembly.getTableAssembly(entity);

            if(assembly2 != null) {
               ColumnSelection columns2 = assembly2.getColumnSelection(true);
               String header = attr.getAttribute();
               // loosely matching from inside out, include same named column
               // defined in source

               // find source's matched column
               ColumnRef column2 = null;

               // prefer alias
               for(int j = 0; j < columns2.getAttributeCount(); j++) {
                  ColumnRef col = (ColumnRef) columns2.getAttribute(j);

                  // found? attr is outer column
                  if(header.equals(col.getAlias())) {
                     column2 = col;
                     break;
                  }
               }

               if(column2 == null) {
                  // or with equal attribute name
                  for(int j = 0; j < columns2.getAttributeCount(); j++) {
                     ColumnRef col = (ColumnRef) columns2.getAttribute(j);

                     // find column? attr is outer column
                     if(header.equals(col.getAttribute())) {
                        column2 = col;
                        break;
                     }
                  }
               }

               // Recurses into the source assembly with the source column, so matches may be found
               // several levels down.
               if(column2 != null && matchColumn0(cname, assembly2, column2)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Get the index of a column in a table assembly or its source.
    * @param cname the referenced column.
    * @param assembly table assembly.
    * @param ref column before alias or null to simply match column by name.
    */
   private int indexOfColumn(String cname, TableAssembly assembly,
                             DataRef ref)
   {
      ColumnSelection columns = assembly.getColumnSelection(true);
      ComposedTableAssembly cassembly =
         (assembly instanceof ComposedTableAssembly) ? (ComposedTableAssembly) assembly : null;
      int cnt = columns.getAttributeCount();

      // first, search this assembly, no recurse here
      for(int i = 0; i < cnt; i++) {
         DataRef attr = columns.getAttribute(i);

         if(ref != null && !ref.equals(attr)) {
            continue;
         }

         String header = getColumnName(attr);

         if(header.equals(cname)) {
            return i;
         }
      }

      // no same named, check its source
      for(int i = 0; i < cnt; i++) {
         DataRef attr = columns.getAttribute(i);

         if(ref != null && !ref.equals(attr)) {
            continue;
         }

         String entity = attr.getEntity();

         // search from a source assembly?
         if(entity != null && cassembly != null) {
            TableAssembly assembly2 = cassembly.getTableAssembly(entity);

            if(assembly2 != null) {
               ColumnSelection columns2 = assembly2.getColumnSelection(true);
               String header = attr.getAttribute();
               // loosely matching from inside out, include same named column
               // defined in source

               // find source's matched column
               ColumnRef column2 = null;

               // prefer alias
               for(int j = 0; j < columns2.getAttributeCount(); j++) {
                  ColumnRef col = (ColumnRef) columns2.getAttribute(j);

                  // found? attr is outer column
                  if(header.equals(col.getAlias())) {
                     column2 = col;
                     break;
                  }
               }

               if(column2 == null) {
                  // or with equal attribute name
                  for(int j = 0; j < columns2.getAttributeCount(); j++) {
                     ColumnRef col = (ColumnRef) columns2.getAttribute(j);

                     // find column? attr is outer column
                     if(header.equals(col.getAttribute())) {
                        column2 = col;
                        break;
                     }
                  }
               }

               int idx = column2 == null ? -1 : indexOfColumn(cname, assembly2, column2);

               if(idx >= 0) {
                  // Returns the outer column's index in this assembly, not the index in the
                  // source.
                  return i;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         MVTableMetaData meta = (MVTableMetaData) super.clone();
         // The clone starts with no groups, so it shares no cached group data and finds no group
         // in getAssociatedValues until reset builds new ones.
         meta.groups = new ArrayList();
         meta.lselections = null;
         return meta;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Check if is embedded mv.
    */
   private boolean isEmbeddedMV() {
      return vs.getViewsheetInfo().getMVType() == 2;
   }

   /**
    * A mirror group conditions for the assemblies within.
    */
   private class SelectionGroup implements Serializable {
      /**
       * Create a selection group containing one selection assembly.
       */
      public SelectionGroup(SelectionVSAssembly assembly, ConditionList conds) {
         this.conds = conds;
         this.assemblies = new HashSet();
         this.assemblies.add(assembly);
         // -1 marks the hash as not yet computed; conds must not change once it is set.
         this.hash = -1;
      }

      /**
       * Check if this group contains the specified Selection assembly.
       */
      public boolean containsAssembly(SelectionVSAssembly assembly) {
         return assemblies.contains(assembly);
      }

      /**
       * Get all the assemblies coverd by this group.
       */
      public SelectionVSAssembly[] getAssemblies() {
         SelectionVSAssembly[] result = new SelectionVSAssembly[assemblies.size()];
         assemblies.toArray(result);
         return result;
      }

      /**
       * Add a selection assembly to this table group. The Selection assembly
       * is only added if the Selection conditions are the same.
       * @param assembly the table assembly to be added.
       * @return true if the assembly is added, false otherwise.
       */
      public boolean addAssembly(SelectionVSAssembly assembly, ConditionList c) {
         // Duplicates and assemblies with a different condition list are rejected.
         if(assemblies.contains(assembly)) {
            return false;
         }

         if(!Tool.equals(c, this.conds)) {
            return false;
         }

         assemblies.add(assembly);
         return true;
      }

      /**
       * Get the hash code.
       */
      public int hashCode() {
         // not thread safe
         if(hash < 0) {
            hash = conds == null ? 0 : Math.abs(conds.toString().hashCode());
         }

         return hash;
      }

      /**
       * Check if equals to another object.
       */
      public boolean equals(Object obj) {
         if(!(obj instanceof SelectionGroup)) {
            return false;
         }

         SelectionGroup mgroup = (SelectionGroup) obj;
         return Tool.equals(conds, mgroup.conds);
      }

      /**
       * Check if this object hit the condition.
       * @param refs data refs.
       * @return true if hit, false otherwise.
       */
      public boolean hit(DataRef[] refs) {
         Iterator iter = assemblies.iterator();

         while(iter.hasNext()) {
            SelectionVSAssembly assembly = (SelectionVSAssembly) iter.next();

            if(Tool.equals(refs, assembly.getDataRefs())) {
               return true;
            }
         }

         return false;
      }

      /**
       * Check if the assemblies in the group can be resolved from a
       * sub mv.
       */
      private boolean hitSubMV() {
         // Get all datarefs of all assemblies in this time
         List projs0 = new ArrayList();
         Iterator iter = assemblies.iterator();

         while(iter.hasNext()) {
            SelectionVSAssembly assembly = (SelectionVSAssembly) iter.next();
            DataRef[] refs = assembly.getDataRefs();

            for(int i = 0; i < refs.length; i++) {
               projs0.add(refs[i]);
            }
         }

         DataRef[] projs = new DataRef[projs0.size()];
         projs0.toArray(projs);

         // Create sub tableassembly
         TableAssembly ta = createTable(projs, conds);
         VariableTable vtable =
            wbox.getVariableTable();
         JDBCQuery query = null;
         MaterializedView superv = null;
         ta.setProperty("MV", "true");
         wbox.resetDefaultColumnSelection(ta.getName());

         if(isEmbeddedMV()) {
            superv =
               MaterializedView.createMV(1,
                                         null, null, "", "", ta);
         }
         else {
            try {
               AssetQuery assetquery =
                  AssetQuery.createAssetQuery(ta, 4,
                                              wbox, false, -1L);
               // Variables are merged into a clone, so the sandbox's own variable table is not
               // changed by this check.
               assetquery.merge((VariableTable) vtable.clone());
               query = assetquery.getQuery();
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.WARNING);
            }

            // A query that could not be built, including one whose creation threw, counts as no
            // hit.
            if(query == null) {
               return false;
            }

            UniformSQL usql = (UniformSQL) query.getSQLDefinition();
            superv = MaterializedView.createMV(
               1, usql, usql.getDataSource().getName(),
               "", "", ta);
         }

         MVManager mvm = MVManager.getMVManager();
         String[] mvs = mvm.getMVNames();
         List list = new ArrayList();

         for(int i = 0; i < mvs.length; i++) {
            MaterializedView mv = mvm.getMV(mvs[i]);

            // Collect every registered MV that the group's combined definition hits; the group is
            // kept together only if one of these is a sub MV of another.
            if(mv.hit(vs.getRuntimeEntry(), superv, vtable)) {
               list.add(mv);
            }
         }

         for(int i = 0; i < list.size(); i++) {
            for(int j = 0; j < list.size(); j++) {
               if(i == j) {
                  continue;
               }

               MaterializedView submv = (MaterializedView) list.get(i);
               MaterializedView superv2 = (MaterializedView) list.get(j);

               if(submv.isSubMV(vs.getRuntimeEntry(), superv2, vtable)) {
                  return true;
               }
            }
         }

         return false;
      }

      /**
       * Split the group into smaller groups, each group is internal associate.
       */
      public SelectionGroup[] split() {
         List groups = new ArrayList();

         // Each round seeds a new group with one remaining assembly and removes its members. The
         // seed is always a member, so the loop ends; afterwards this group holds no assemblies.
         while(assemblies.size() > 0) {
            SelectionGroup group = createGroup(getAssemblies()[0]);
            assemblies.removeAll(group.assemblies);
            groups.add(group);
         }

         SelectionGroup[] garray = new SelectionGroup[groups.size()];
         groups.toArray(garray);
         return garray;
      }

      /**
       * Create mirror group for internal assemblies.
       * If child selection can't hit view of parent's, child will been
       * removed from internal, a new group will been created for child.
       */
      private SelectionGroup createGroup(SelectionVSAssembly assembly1) {
         SelectionGroup mgroup = new SelectionGroup(assembly1, conds);
         DataRef[] refs1 = assembly1.getDataRefs();
         Iterator iter = assemblies.iterator();

         while(iter.hasNext()) {
            SelectionVSAssembly assembly2 = (SelectionVSAssembly) iter.next();

            if(assembly2.equals(assembly1)) {
               continue;
            }

            mgroup.addAssembly(assembly2, conds);

            // The trial assembly is kept only if the combined data can be resolved from a sub MV.
            if(!mgroup.hitSubMV()) {
               mgroup.assemblies.remove(assembly2);
            }
            else {
               // Returns as soon as one other assembly is kept, so a group built here holds at
               // most two assemblies; the rest stay in the source group for later rounds of split.
               return mgroup;
            }
         }

         return mgroup;
      }

      /**
       * Get table lens for the data refs.
       */
      public TableLens getTableLens(DataRef[] refs) throws Exception {
         if(!executed) {
            try {
               data = getData();
            }
            finally {
               // Set in finally so a failed fetch is never retried; every later call on this group
               // finds data null and throws.
               executed = true;
            }
         }

         if(data == null) {
            throw new RuntimeException("Data unavailable for: " +
                                       Arrays.asList(refs) + "!");
         }

         int[] cols = new int[refs.length];
         String tname = mvtable.getName();

         // map datarefs to columns in the data table lens
         for(int i = 0; i < refs.length; i++) {
            DataRef ref = refs[i];
            // With range on, colmap maps each original ref to its range-named ref, filled in by
            // getData.
            DataRef mref = (DataRef) colmap.get(ref);

            if(mref != null) {
               ref = mref;
            }

            String cname = getColumnName(ref);
            int idx = indexOfColumn(cname, mvtable, null);
            // The column is looked up in mvtable, then qualified with the table name to find it in
            // the fetched data.
            DataRef column = AssetUtil.getOuterAttribute(
               tname, mvtable.getColumnSelection(true).getAttribute(idx));
            cols[i] = AssetUtil.findColumn(data, column);
         }

         // Only the requested columns are kept, and repeated value combinations are removed.
         return new DistinctTableLens(data, cols);
      }

      /**
       * Get data of the assemblies in this group.
       */
      private TableLens getData() throws Exception {
         List projs0 = new ArrayList();
         Iterator iter = assemblies.iterator();

         // Get all datarefs of all assemblies in this time
         while(iter.hasNext()) {
            SelectionVSAssembly assembly = (SelectionVSAssembly) iter.next();
            DataRef[] refs = assembly.getDataRefs();
            RangeInfo info = RangeInfo.getRangeInfo(assembly);

            for(int i = 0; i < refs.length; i++) {
               DataRef ref = refs[i];

               // for corresponding range
               if(range && info != null) {
                  // With range on, each column is replaced by its range-named column and the
                  // mapping is recorded in colmap.
                  String rname = info.getRangeName(ref);
                  ref = new AttributeRef(ref.getEntity(), rname);
               }

               projs0.add(ref);
               colmap.put(refs[i], ref);
            }
         }

         DataRef[] projs = new DataRef[projs0.size()];
         projs0.toArray(projs);

         // Create sub tableassembly
         TableAssembly ta = getDistinctTable(projs, conds, false);

         if(isEmbeddedMV()) {
            // For an embedded MV the mirror is not marked distinct.
            ta.setDistinct(false);
         }

         // The group's conditions become pre-runtime conditions on the base table before the query
         // runs.
         MVTableMetaData.this.pushDownPreRuntimeCondition((MirrorTableAssembly) ta, conds);
         return MVTableMetaData.this.getTableLens(ta);
      }

      /**
       * Get the string representation of this object.
       */
      public String toString() {
         return "Group[" + assemblies + "]";
      }

      private Set assemblies;
      private ConditionList conds;
      private int hash;
      private TableLens data;
      private boolean executed;
      private Map colmap = new HashMap();
   }

   /**
    * Rethrows any Throwable, checked or not, without wrapping it. The RuntimeException return type
    * lets callers write "throw rethrow(ex)" so the branch ends there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private ViewsheetSandbox vbox = null;
   /**
    * Filled only by getColumnTable.
    */
   private Map typemap = new HashMap(); // column header -> data type
   private List groups = new ArrayList();
   private Map lselections = null;
   private int nidx = 1;
   private boolean range = true;
   private Worksheet ws = null;   // worksheet copy for distinct query
   private Viewsheet vs = null;
   private AssetQuerySandbox wbox = null;
   private TableAssembly mvtable = null;
   /**
    * Cache of matchColumn results keyed by "cname::refname".
    */
   private Map matchmap = new HashMap();
}
