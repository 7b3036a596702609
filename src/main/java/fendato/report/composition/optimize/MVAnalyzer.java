/*
 * Works out which worksheet tables can back materialized views, either for every table-bound
 * assembly of a viewsheet or for the one assembly already named in a given optimization
 * descriptor. analyze picks the tables and hands each to analyzeAssembly. That method picks
 * candidate column sets, resets pseudo conditions on a worksheet clone and runs four transformers
 * over the descriptor. generate then walks the query tree of the transformed worksheet, and
 * createMaterializedViews validates each table, builds its SQL and stores an MVInfo for each
 * principal. The descriptor, variable table, principal list and result map are shared instance
 * state. The static helpers add, find and strip the pseudo conditions that mark selection columns
 * on table condition lists.
 */
package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.VSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XPrincipal;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.XRepository;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.XDataModel;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.util.HierarchyListModel;
import fendato.uql.util.Identity;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.DataVSAssembly;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.InputVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.ScalarBindingInfo;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.ViewsheetInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance holds the descriptor, variable table, principal list and result map. analyze fills
 * the map, and getAssemblies and getMVs read it back afterwards.
 */
public class MVAnalyzer {
   /**
    * Check if to enable mv optimization.
    * @param mvType the materialized view type.
    * @param ds the specified data source.
    * @return true to enable mv optimization, false otherwise.
    */
   public static boolean supportsMV(int mvType, XDataSource ds) {
      // The answer rests only on whether a DAO exists for the pair. createMaterializedViews passes
      // a null data source here when an embedded MV has no JDBC query.
      return MVDAO.getMVDAO(mvType, ds) != null;
   }

   /**
    * Check whether the Viewsheet needs VPM.
    *
    * @param vs the specified Viewsheet.
    *
    * @return <code>true</code> if the Viewsheet needs VPM,
    * <code>false</code> otherwise.
    */
   public static boolean requiresVPM(Viewsheet vs) throws Exception {
      if(vs == null) {
         return false;
      }

      Worksheet ws = vs.getBaseWorksheet();

      if(ws == null) {
         return false;
      }

      Assembly[] assemblies = ws.getAssemblies();
      // Collecting source names in a set means each data model is looked up once, however many
      // tables share it.
      Set tableSet = new HashSet();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof TableAssembly) {
            String model = ((TableAssembly) assemblies[i]).getSource();

            // Tables with a null or empty source name are left out and never reach the repository
            // lookup.
            if(model != null && model.length() != 0) {
               tableSet.add(model);
            }
         }
      }

      XRepository engine = XFactory.getRepository();
      Iterator iterator = tableSet.iterator();

      while(iterator.hasNext()) {
         XDataModel dataModel = engine.getDataModel((String) iterator.next());

         // A source name with no matching data model is skipped rather than treated as an error.
         if(dataModel == null) {
            continue;
         }

         // Returns at the first model that has any virtual private model. The enumeration is only
         // checked for a first element.
         if(dataModel.getVirtualPrivateModels().hasMoreElements()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Create pseudo conditions for the columns.
    */
   public static void createPseudoConditions(Worksheet ws, List wcolumns) {
      // For each selection column, makes sure its table carries a condition on that column, adding
      // a pseudo condition when none exists. analyzeAssembly calls this after stripping
      // conditions, so the transformers see the nominated columns as conditioned.
      for(int i = 0; i < wcolumns.size(); i++) {
         WSColumn wcolumn = (WSColumn) wcolumns.get(i);
         // The column's table name must resolve to a TableAssembly in this worksheet, or the cast
         // or the later calls fail.
         TableAssembly table =
            (TableAssembly) ws.getAssembly(wcolumn.getTableName());
         // A table that is not plain or has aggregate info gets the condition in its post-runtime
         // list, and a plain table without aggregates gets it in its pre-runtime list.
         boolean prt = !table.isPlain() ||
            !table.getAggregateInfo().isEmpty();
         ColumnSelection cols = table.getColumnSelection(prt);
         DataRef ref = wcolumn.getDataRef();
         // Normalizing against the same column selection the lists use lets the Tool.equals
         // comparison in containsDataRef match an existing condition.
         ref = QueryTransformer.normalizeColumn(ref, cols);
         ConditionListWrapper cwrapper = prt ?
            table.getPostRuntimeConditionList() :
            table.getPreRuntimeConditionList();

         // A column that already has a condition is left alone, so calling this twice with the
         // same columns adds only one pseudo condition per column.
         if(!containsDataRef(cwrapper, ref)) {
            ConditionListWrapper cond = createPseudoConditions(ref);

            if(cwrapper == null) {
               cwrapper = cond;
            }
            else {
               List list = new ArrayList();
               list.add(cwrapper);
               list.add(cond);
               // The existing conditions come first in the list handed to mergeConditionList, and
               // the new pseudo condition comes after them.
               cwrapper = VSUtil.mergeConditionList(list, 0);
            }

            ConditionList clist = cwrapper == null ? null :
               cwrapper.getConditionList();

            if(prt) {
               table.setPostRuntimeConditionList(clist);
            }
            else {
               table.setPreRuntimeConditionList(clist);
            }
         }
      }
   }

   /**
    * Clear pseudo conditions from the table.
    */
   public static void clearPseudoConditions(TableAssembly table, boolean pre) {
      // With pre true, only operation-12 items are removed from both lists and real conditions
      // stay. With pre false, both lists are replaced with empty ones and every condition is
      // dropped.
      if(pre) {
         ConditionListWrapper wrapper = table.getPreRuntimeConditionList();
         clearPseudoConditions(wrapper);
         wrapper = table.getPostRuntimeConditionList();
         clearPseudoConditions(wrapper);
      }
      else {
         table.setPreRuntimeConditionList(new ConditionList());
         table.setPostRuntimeConditionList(new ConditionList());
      }
   }

   /**
    * Clear pseudo conditions from the worksheet.
    */
   public static void clearPseudoConditions(Worksheet ws, boolean pre) {
      if(ws == null) {
         return;
      }

      // Every table assembly in the worksheet is visited; other assemblies are ignored.
      Assembly[] assemblies = ws.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         Assembly assembly = assemblies[i];

         if(assembly instanceof TableAssembly) {
            TableAssembly table = (TableAssembly) assembly;
            clearPseudoConditions(table, pre);
         }
      }
   }

   /**
    * Create pseudo condition list for a column attribute. The pseudo condition
    * is a dummy condition (operation 12) with a single null value.
    */
   private static ConditionList createPseudoConditions(DataRef ref) {
      // The condition's type is copied from the column so it matches the attribute it is attached
      // to. The item is built at level 0 and is the only entry of the new list.
      Condition cond = new Condition();
      cond.setOperation(12);
      cond.addValue(null);
      cond.setType(ref.getDataType());
      ConditionItem citem = new ConditionItem(ref, cond, 0);
      ConditionList clist = new ConditionList();
      clist.append(citem);
      return clist;
   }

   /**
    * Clear pseudo conditions from a condition list.
    */
   private static void clearPseudoConditions(ConditionListWrapper wrapper) {
      if(wrapper == null) {
         return;
      }

      ConditionList clist = wrapper.getConditionList();
      // Removing through the model edits clist itself, so the table holding the wrapper sees the
      // change without any setter call.
      HierarchyListModel model = new HierarchyListModel(clist);

      // step by 2, skip operator
      for(int i = model.getSize() - 1; i >= 0; i -= 2) {
         // Items sit at even indices and operators at odd ones. Walking back from the last index,
         // e.g. 4, 2, 0 for a size of 5, keeps a removal from shifting positions not yet visited.
         ConditionItem item = (ConditionItem) model.getElementAt(i);
         int oper = item.getXCondition().getOperation();

         if(oper == 12) {
            model.removeConditionItem(i);
         }
      }
   }

   /**
    * Check if a condition list contains a certain column attribute.
    */
   public static boolean containsDataRef(ConditionListWrapper wrapper,
                                         DataRef ref)
   {
      // A null wrapper or null list yields false.
      ConditionList clist = wrapper == null ? null :
         wrapper.getConditionList();

      // step by 2, skip operator
      for(int j = 0; clist != null && j < clist.getSize(); j += 2) {
         // Only even indices are read, e.g. 0 and 2 for a list of size 3, because the odd slots
         // hold the joining operators.
         ConditionItem item = clist.getConditionItem(j);
         DataRef ref2 = item.getAttribute();

         if(Tool.equals(ref, ref2)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Ensure content of property <tt>MV</tt> of a <code>TableAssembly</code>.
    * @param table the specified table.
    */
   public static void validateMVTable(TableAssembly table) {
      // clear all pseudo conditions
      clearPseudoConditions(table, false);

      // set the table to be used to create reusable MV
      table.setProperty("MV", "true");

      // Because the call above passes false, all pre- and post-runtime conditions are dropped, not
      // only pseudo ones.
      AggregateInfo ainfo = table.getAggregateInfo();
      ColumnSelection columns = table.getColumnSelection();

      // set the aggregates and group fields as visible
      for(int i = 0; i < columns.getAttributeCount(); i++) {
         ColumnRef column = (ColumnRef) columns.getAttribute(i);

         // Group and aggregate columns are forced visible. Visibility of every other column is
         // left as it was.
         if(ainfo.containsGroup(column)) {
            column.setVisible(true);
         }

         if(ainfo.containsAggregate(column)) {
            column.setVisible(true);
         }
      }

      // column selection re-ordering
      table.resetColumnSelection();
      // The same reordering is applied to this selection and to the one read before the reset, so
      // both keep groups first.
      ColumnSelection pcolumns = table.getColumnSelection(true);

      // move the consecutive groups to the beginning
      for(int i = ainfo.getGroupCount() - 1; i >= 0; i--) {
         // Groups are walked from last to first and each is inserted at index 0, so they end up
         // leading in their original order. For example, groups g0 and g1 give [g0, g1, ...].
         // Every group ref must be present in both selections, or indexOfAttribute yields an index
         // the following calls cannot use.
         DataRef ref = ainfo.getGroup(i).getDataRef();
         int index = columns.indexOfAttribute(ref);
         DataRef attr = columns.getAttribute(index);
         columns.removeAttribute(index);
         columns.addAttribute(0, attr);

         index = pcolumns.indexOfAttribute(ref);
         attr = pcolumns.getAttribute(index);
         pcolumns.removeAttribute(index);
         pcolumns.addAttribute(0, attr);
      }
   }

   /**
    * Leaves the descriptor, viewsheet and variable table unset and the principal list empty.
    */
   public MVAnalyzer() {
   }

   /**
    * With a descriptor set, analyze skips the viewsheet scan. The single principal given here is
    * the only one MVs are created for. vs stays null, so the viewsheet is read from the descriptor
    * elsewhere.
    */
   public MVAnalyzer(OptimizationDescriptor odesc, VariableTable params,
                     Principal user)
   {
      this();

      this.odesc = odesc;
      users.add(user);
      this.vars = params;
   }

   /**
    * Builds the principal list from the viewsheet's schedule identities. createMaterializedViews
    * later attempts one MV per principal in this list.
    */
   public MVAnalyzer(Viewsheet vs) {
      this();

      this.vs = vs;

      Identity[] roles = vs.getViewsheetInfo().getScheduleIdentities();

      try {
         final String[] EMPTY_ARRAY = {};
         SecurityEngine engine = SecurityEngine.getSecurity();
         final SecurityProvider provider = engine.getSecurityProvider();

         // Without a security provider or any schedule identity, a single anonymous principal with
         // no roles and no groups is used.
         if(provider == null || roles == null || roles.length <= 0) {
            users.add(new XPrincipal("anonymous",
                                     EMPTY_ARRAY, EMPTY_ARRAY));
         }
         else {
            for(int i = 0; i < roles.length; i++) {
               Identity identity = roles[i];

               // Identities the security engine rejects add nothing to the list.
               if(!engine.isValidIdentity(identity)) {
                  continue;
               }

               String name = identity.getName();
               XPrincipal user = null;

               // Type 0 looks the user up through the provider and copies its roles and groups.
               // Type 1 puts the name in the third constructor argument and type 2 in the second,
               // both under the name "unknown_user". Any other type leaves user null, and that
               // null is still added.
               switch(identity.getType()) {
               case 0:
                  User user0 = provider.getUser(name);
                  user = new SRPrincipal(name, user0.getRoles(),
                     user0.getGroups(), 0L);
                  break;
               case 1:
                  user = new XPrincipal("unknown_user",
                                        EMPTY_ARRAY, new String[] {name});
                  break;
               case 2:
                  user = new XPrincipal("unknown_user",
                                        new String[] {name}, EMPTY_ARRAY);
                  break;
               }

               users.add(user);
            }
         }
      }
      catch(Exception e) {
         // An exception here, for example from a failed user lookup, is logged. users keeps only
         // the principals added before it.
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   public OptimizationDescriptor analyze() throws Exception {
      if(odesc != null) {
         // Descriptor mode: only the assembly already named in the descriptor is analyzed, against
         // its own worksheet.
         analyzeAssembly();
      }
      else {
         // The sandbox runs as the first principal, so users must hold at least one entry at this
         // point.
         ViewsheetSandbox vsbox = new ViewsheetSandbox(vs,
            10, (XPrincipal) users.get(0));
         // Assemblies are updated before the variable table is read, so vars reflects the sandbox
         // after the update.
         vsbox.updateAssemblies();
         vars = vsbox.getVariableTable();
         Worksheet ows = vs.getBaseWorksheet();
         // create optimization description
         odesc = new OptimizationDescriptor(vs, ows, false);

         Assembly[] assemblies = vs.getAssemblies();

         for(int i = 0; i < assemblies.length; i++) {
            Assembly vsAssembly = assemblies[i];
            VSAssembly selected = null;

            // vsassembly bound to table
            if(vsAssembly instanceof DataVSAssembly) {
               DataVSAssembly dvs = (DataVSAssembly) vsAssembly;
               SourceInfo sinfo = dvs.getSourceInfo();

               // Data assemblies are chosen only when their source info has type 7.
               if(sinfo != null && sinfo.getType() == 7) {
                  selected = dvs;
               }
            }
            else if(vsAssembly instanceof OutputVSAssembly) {
               OutputVSAssembly ovs = (OutputVSAssembly) vsAssembly;
               ScalarBindingInfo binfo = ovs.getScalarBindingInfo();

               // Output assemblies count only when their scalar binding names a table.
               if(binfo != null && binfo.getTableName() != null) {
                  selected = ovs;
               }
            }
            else if(vsAssembly instanceof SelectionVSAssembly) {
               SelectionVSAssembly svs = (SelectionVSAssembly) vsAssembly;

               // skip map assemblies
               if(svs instanceof MapVSAssembly) {
                  // Map selection assemblies are skipped before any table check.
                  continue;
               }

               if(svs.getTableName() != null) {
                  selected = svs;
               }
            }

            if(selected != null) {
               // The assembly name is set before analysis because generate keys its result set by
               // it.
               odesc.setVSAssembly(selected.getName());
               VSAQuery vsaquery = VSAQuery.createVSAQuery(vsbox, selected,
                                                           false, true);

               TableAssembly[] tables = vsaquery.getMVTables();
               // One clone of the base worksheet per selected assembly receives a copy of each of
               // its MV tables. It is set on the descriptor on every pass because analyzeAssembly
               // may leave a clone of its own there.
               Worksheet ws = (Worksheet) ows.clone();

               for(int j = 0; tables != null && j < tables.length; j++) {
                  odesc.setWorksheet(ws);
                  TableAssembly table = tables[j];
                  // MVName is cleared on the query's table before it is cloned, so the copy added
                  // to the worksheet lacks it too.
                  table.clearProperty("MVName");
                  ws.addAssembly((TableAssembly) table.clone());
                  // refresh optimization description
                  odesc.setAssembly(table.getName());
                  // analyze the optimization description
                  analyzeAssembly();
               }
            }
         }
      }

      return odesc;
   }

   /**
    * Check if realtime mode is enabled.
    */
   public boolean isRuntime() {
      // Delegates to the descriptor, so odesc must be set before this is called.
      return odesc.isRuntime();
   }

   private void analyzeAssembly() throws Exception {
      // analyze simple selection of worksheet assembly
      Worksheet ws = odesc.getWorksheet();

      // get mv info list
      List wcolumns = new ArrayList();
      Collection mvInfoList;

      // Runtime mode nominates one non-sub MV over all selection columns with space ratio 1.
      // Otherwise MVSelector proposes the candidates from the same columns.
      if(isRuntime()) {
         wcolumns = odesc.getAllSelectionColumns(odesc.getAssembly());
         NominatedMV nominatedMV = new NominatedMV(wcolumns);
         nominatedMV.setSub(false);
         nominatedMV.setSpaceRatio(1);
         mvInfoList = new ArrayList();
         mvInfoList.add(nominatedMV);
      }
      else {
         wcolumns = odesc.getAllSelectionColumns(odesc.getAssembly());
         mvInfoList = selectMVs(wcolumns, ws);
      }

      // create mv for each entry
      Iterator mvInfos = mvInfoList.iterator();

      while(mvInfos.hasNext()) {
         NominatedMV mvInfo = (NominatedMV) mvInfos.next();
         // Each candidate carries the subset of selection columns its MV is built for.
         List wcolumns0 = mvInfo.getColumns();

         //remove conditions which are not fixed when creating mvs
         Worksheet ws0 = null;

         // Outside runtime mode, each candidate gets a fresh clone of the worksheet read at the
         // start, so column removals and condition changes for one candidate do not carry into the
         // next. Passing isRuntime(), which is false here, empties every runtime condition list
         // before pseudo conditions go on the candidate's columns. In runtime mode ws0 stays null,
         // so the clear after generate does nothing and the descriptor's worksheet is used as it
         // is.
         if(!isRuntime()) {
            ws0 = (Worksheet) ws.clone();
            odesc.setWorksheet(ws0);

            for(int i = 0; i < wcolumns.size(); i++) {
               WSColumn wcolumn = (WSColumn) wcolumns.get(i);

               if(!wcolumns0.contains(wcolumn)) {
                  // Selection columns outside the candidate's subset are taken off the descriptor
                  // before transforming.
                  odesc.removeSelectionColumn(wcolumn);
               }
            }

            clearPseudoConditions(ws0, isRuntime());
            createPseudoConditions(ws0, wcolumns0);
         }

         // transform for current mv
         transform(odesc);
         // generate for current mv
         generate(mvInfo);

         // clear pseudo conditions again, ready for next iteration
         clearPseudoConditions(ws0, isRuntime());
      }
   }

   /**
    * Select mvs based on selection columns and worksheet.
    */
   private Collection selectMVs(List selection, Worksheet ws)
      throws Exception
   {
      // Returns the collection built by MVSelector.select for these columns; analyzeAssembly casts
      // each entry to NominatedMV.
      MVSelector selector = new MVSelector(selection, ws);
      return selector.select();
   }

   /**
    * Transform the source worksheet to the worksheet containing materialized.
    */
   private void transform(OptimizationDescriptor odesc) throws Exception {
      // The transformers run in this fixed order on the same descriptor, each seeing what the
      // previous one left. A failure is only logged, except the range transformer, whose failure
      // also marks the range as not applied.
      ReportLog.debug("Before transform______", "mv_debug");
      odesc.print();
      // checkValidity runs on the descriptor before any transformer touches it.
      odesc.checkValidity();

      // a failing transformer is only logged, the transformation goes on
      Transformer transformer = new SubqueryTransformer();

      if(!transformer.transform(odesc)) {
         ReportLog.debug("Failed to pass subquery transformer!", "mv_debug");
      }

      transformer = new RangeTransformer();

      if(!transformer.transform(odesc)) {
         odesc.setRangeApplied(false);
         ReportLog.debug("Failed to pass range transformer!", "mv_debug");
      }

      transformer = new SelectionUpTransformer();

      if(!transformer.transform(odesc)) {
         ReportLog.debug("Failed to pass selection up transformer!", "mv_debug");
      }

      transformer = new AggregateTransformer();

      if(!transformer.transform(odesc)) {
         ReportLog.debug("Failed to pass aggregate transformer!", "mv_debug");
      }

      ReportLog.debug("After transform______", "mv_debug");
      odesc.print();
   }

   /**
    * Generate materialized view for a optimization description.
    */
   private void generate(NominatedMV nominatedMV) throws Exception {
      // Results are grouped by the current viewsheet assembly name. The set is created on first
      // use, so the key exists even when no MV is added later.
      Set mvset = (Set) map.get(odesc.getVSAssembly());

      if(mvset == null) {
         map.put(odesc.getVSAssembly(), mvset = new HashSet());
      }

      // The tree is built from a clone, so the table updates and checks during generation do not
      // alter the descriptor's worksheet.
      Worksheet ws2 = (Worksheet) odesc.getWorksheet().clone();
      XNode node = OptimizationTool.buildQueryTree(
         ws2, odesc.getAssembly());
      TableAssembly top = (TableAssembly) node.getValue();

      // The top flag starts true only when the selection is not nested for the tree's top table.
      boolean top0 = !odesc.isSelectionNested(top.getName());

      generate(node, mvset, nominatedMV, top0);
   }

   /**
    * Generate materialized view recursively.
    * @param node tree node.
    * @param mvset mv set.
    * @param nominatedMV a mv info containing those columns can be grouped.
    * @param top true if at top level
    */
   private void generate(XNode node, Set mvset, NominatedMV nominatedMV,
                         boolean top)
      throws Exception
   {
      TableAssembly table = (TableAssembly) node.getValue();
      // The table is updated before its name is used for the selection checks and the MV attempt.
      table.update();

      ReportLog.debug("Create mvs for [w:" + table.getName() + "]", "mv_debug");

      // with the selection on the children, go on to the children directly
      boolean selected = odesc.isSelectionOnChildren(table.getName());

      // Descends when the selection sits on the children, in which case no MV is attempted here,
      // or when the attempt for the first principal reports that a deeper table should be tried. A
      // created MV or an unsupported data source stops the descent at this table.
      if(selected || createMaterializedViews(table, mvset, nominatedMV, top)) {
         int childCount = node.getChildCount();

         // a sub-mv only goes deeper through a single child
         if(nominatedMV.isSub() && childCount != 1) {
            // A sub-MV stops at a leaf or at a table with two or more children.
            return;
         }

         for(int i = 0; i < childCount; i++) {
            // top stays true only along single-child chains. For example, a root with two children
            // passes false to both.
            generate(node.getChild(i), mvset, nominatedMV,
                     top && childCount == 1);
         }
      }
   }

   /**
    * Create materialized views for a table, masquerading as different users.
    *
    * @param table the specified table.
    * @param mvset the view set.
    * @param nominated the specified mv info.
    * @param top true of the mv of the top table.
    *
    * @return true if continue deeper, false otherwise.
    */
   private boolean createMaterializedViews(TableAssembly table, Set mvset,
      NominatedMV nominated, boolean top) throws Exception
   {
      // If the first principal's attempt returns true, the method returns at once and later
      // principals are not tried at this table. Otherwise every principal gets its own attempt and
      // false is returned, whatever those later attempts gave.
      for(int i = 0; i < users.size(); i++) {
         boolean result = createMaterializedViews(table, (XPrincipal)
            users.get(i), mvset, nominated, top);

         // return value is based on the first user
         if(i == 0 && result) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if the table contains max rows.
    */
   private boolean containsMaxRows(TableAssembly table, boolean top) {
      // The top table's own row limits are ignored. A nested table counts if it or its bound JDBC
      // query has max rows above zero. For example, a top composed table whose child has max rows
      // 100 yields true.
      if(!top && table.getMaxRows() > 0) {
         return true;
      }

      if(!top && table instanceof BoundTableAssembly) {
         BoundTableAssembly btable = (BoundTableAssembly) table;
         SourceInfo sinfo = btable.getSourceInfo();
         JDBCQuery jdbcQuery = getJDBCQuery(sinfo);

         if(jdbcQuery != null && jdbcQuery.getMaxRows() > 0) {
            return true;
         }
      }

      if(!(table instanceof ComposedTableAssembly)) {
         return false;
      }

      ComposedTableAssembly ctable = (ComposedTableAssembly) table;
      // Children are checked recursively with top false, so a limit at any depth below the top is
      // found.
      TableAssembly[] tables = ctable.getTableAssemblies(false);

      for(int i = 0; i < tables.length; i++) {
         if(containsMaxRows(tables[i], false)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the specified jdbc query.
    */
   private JDBCQuery getJDBCQuery(SourceInfo sinfo) {
      // Only source types 4 and 0 resolve to a query, and type 4 is looked up as embedded.
      if(sinfo.getType() != 4 && sinfo.getType() != 0) {
         return null;
      }

      boolean embedded = sinfo.getType() == 4;
      Viewsheet vs = this.vs == null ? odesc.getViewsheet() : this.vs;
      // Without a base worksheet there is no local repository, and the lookup gets null for it.
      XQueryRepository qrepo = vs.getBaseWorksheet() == null ? null :
         vs.getBaseWorksheet().getLocalQueryRepository();
      XQuery query = null;

      try {
         query = XUtil.getXQuery(sinfo.getSource(), embedded, qrepo);
      }
      catch(Exception ex) {
         // A lookup failure is logged as a warning and yields null, which containsMaxRows treats
         // as no limit.
         ReportLog.print(ex, ReportLog.WARNING);
      }

      return query instanceof JDBCQuery ? (JDBCQuery) query : null;
   }

   /**
    * Check if aggregate of table is valid for MV.
    */
   private boolean isValidAggregate(TableAssembly table) {
      AggregateInfo ainfo = table.getAggregateInfo();

      // create mv for empty aggregate doesn't make sense
      if(ainfo.isEmpty()) {
         // A table with empty aggregate info is rejected and the fault is recorded on the
         // descriptor.
         odesc.addFault(TransformationFault.emptyAggregate(table.getName()));
         return false;
      }

      // Flags are tested in the order crosstab, non-group selection, unsupported formula, and only
      // the first match records a fault. A state of 0x05, for example, records the non-group
      // fault.
      int astate = getAggregateState(table, true);

      // ignore crosstab aggregate
      if((astate & CROSSTAB) == CROSSTAB) {
         // ignore table with crosstab aggregate by default
         odesc.addFault(TransformationFault.crosstabAggregate(
            table.getName()));
         return false;
      }
      else if((astate & NG_SELECTION) == NG_SELECTION) {
         // ignore table with aggregate and ngSelection together
         odesc.addFault(TransformationFault.noGroupAggregate(
            table.getName()));
         return false;
      }
      else if((astate & UNSUPPORTED_AGGREGATE) == UNSUPPORTED_AGGREGATE) {
         // ignore unsupported aggregate
         odesc.addFault(TransformationFault.unsupportedAggregate(
            table.getName()));
         return false;
      }

      // AGGREGATE is set only when the top table has at least one aggregate. A table with groups
      // but no aggregates therefore fails here without any fault recorded.
      return (astate & AGGREGATE) == AGGREGATE;
   }

   /**
    * Get aggregate state for table and its nested tables.
    * @param table the specified table.
    */
   private int getAggregateState(TableAssembly table, boolean top) {
      // Crosstab is tested at every level, but the other flags only for the top table. Nested
      // tables called with top false can therefore add only CROSSTAB.
      int state = EMPTY;
      AggregateInfo ainfo = table.getAggregateInfo();

      if(ainfo.isCrosstab()) {
         // ignore table with crosstab aggregate by default
         state |= CROSSTAB;
      }

      if(top && !ainfo.isEmpty()) {
         if(ainfo.getAggregateCount() > 0) {
            state |= AGGREGATE;
         }

         if(containsUnsupportedAggregate(table, ainfo)) {
            state |= UNSUPPORTED_AGGREGATE;
         }

         ConditionList clist1 = table.getPreRuntimeConditionList() == null ?
            null : table.getPreRuntimeConditionList().getConditionList();

         // step by 2, skip operator
         for(int j = 0; clist1 != null && j < clist1.getSize(); j += 2) {
            // Any pre-runtime condition on a column that is not a group column sets NG_SELECTION.
            ConditionItem item = clist1.getConditionItem(j);
            DataRef ref2 = item.getAttribute();

            if(!ainfo.containsGroup(ref2)) {
               // ignore table with aggregate and ngSelection together
               state |= NG_SELECTION;
            }
         }

         ConditionList clist2 = table.getPostRuntimeConditionList() == null ?
            null : table.getPostRuntimeConditionList().getConditionList();

         // step by 2, skip operator
         for(int j = 0; clist2 != null && j < clist2.getSize(); j += 2) {
            // The post-runtime list gets the same check, so a non-group condition in either list
            // has the same effect.
            ConditionItem item = clist2.getConditionItem(j);
            DataRef ref2 = item.getAttribute();

            if(!ainfo.containsGroup(ref2)) {
               // ignore table with aggregate and ngSelection together
               state |= NG_SELECTION;
            }
         }
      }

      if(!(table instanceof ComposedTableAssembly)) {
         return state;
      }

      ComposedTableAssembly ctable = (ComposedTableAssembly) table;
      TableAssembly[] tables = ctable.getTableAssemblies(false);

      for(int i = 0; i < tables.length; i++) {
         state |= getAggregateState(tables[i], false);
      }

      return state;
   }

   /**
    * Check if a aggregate info contains aggregate formula that is not
    * supported by the mv type.
    * @param table the specified table (for chart mirror, percentage is not
    * supported).
    */
   private boolean containsUnsupportedAggregate(TableAssembly table, AggregateInfo ainfo) {
      // Returns true at the first aggregate whose formula the viewsheet's MV type does not
      // support, or at the first percentage aggregate on a chart-mirror table.
      if(ainfo == null) {
         return false;
      }

      Viewsheet vs = this.vs == null ? odesc.getViewsheet() : this.vs;
      ViewsheetInfo vinfo = vs.getViewsheetInfo();
      int mvType = vinfo.getMVType();
      // The property counts only when it equals the string "true".
      boolean chartMirror = "true".equals(table.getProperty("chart_mirror"));

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         AggregateRef aref = ainfo.getAggregate(i);

         if(!MaterializedView.supportsAggregate(mvType, aref.getFormula())) {
            return true;
         }
         else {
            if(aref.isPercentage() && chartMirror) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Check if a Embedded Table is a Dynamic Container.
    */
   private boolean isDynamicEmbeddedTable(EmbeddedTableAssembly table) {
      // A table is dynamic when any input assembly or embedded-table viewsheet assembly names it.
      // Matching is by table name alone.
      final Viewsheet vs = this.vs == null ? odesc.getViewsheet() : this.vs;
      Assembly[] assemblies = vs.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof InputVSAssembly) {
            InputVSAssembly input = (InputVSAssembly) assemblies[i];

            if(table.getName().equals(input.getTableName())) {
               return true;
            }
         } else if(assemblies[i] instanceof EmbeddedTableVSAssembly) {
            EmbeddedTableVSAssembly etable = (EmbeddedTableVSAssembly) assemblies[i];

            if(table.getName().equals(etable.getTableName())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returning true means no MV was made here and a deeper table may still work. Returning false
    * means an MV was added or the data source cannot hold MVs, and either ends the descent.
    */
   private boolean createMaterializedViews(TableAssembly table,
                                           XPrincipal user, Set mvset,
                                           NominatedMV nominated, boolean top)
      throws Exception
   {
      Worksheet ws = table.getWorksheet();
      // The checks and validateMVTable work on a table inside a worksheet clone. The tree's
      // worksheet keeps its conditions, visibility and column order.
      Worksheet ws0 = (Worksheet) ws.clone();
      TableAssembly table0 = (TableAssembly) ws0.getAssembly(table.getName());

      // check if the aggregate is valid for mv
      if(!isValidAggregate(table0)) {
         ReportLog.debug("Aggregate is not valid!", "mv_debug");
         // An invalid aggregate sends the search to the children; the fault was already recorded
         // by isValidAggregate.
         return true;
      }

      // check if the aggregate contains max rows
      if(containsMaxRows(table0, true)) {
         ReportLog.debug("Contains max rows!", "mv_debug");
         odesc.addFault(TransformationFault.containsMaxRows(table0.getName()));
         return true;
      }

      // ensure content of property 'MV'
      validateMVTable(table0);

      // Each principal gets its own sandbox, with its user and the shared variables set before the
      // query is created.
      AssetQuerySandbox box = new AssetQuerySandbox(table0.getWorksheet());
      box.setUser(user);
      box.refreshVariableTable(vars);

      // The clone is taken after validateMVTable, so the stored worksheet and the inner table copy
      // already carry the MV property and the reordered columns.
      Worksheet clone = (Worksheet) table0.getWorksheet().clone();
      TableAssembly inner = (TableAssembly) table0.clone();
      clone.addAssembly(inner);

      AssetQuery mquery = AssetQuery.createAssetQuery(table0,
         4, box, false, -1L);
      // Mergeability is read before merge is called. Embedded MVs use that earlier value below.
      boolean merged0 = mquery.isQueryMergeable();

      mquery.merge(vars);

      // Aggregate info left over after the merge rejects a JDBC-based MV; embedded MVs accept it.
      if(!mquery.getAggregateInfo().isEmpty() && !odesc.isEmbeddedMV()) {
         ReportLog.debug("Aggregate not merged!", "mv_debug");
         return true;
      }

      JDBCQuery jdbc0 = mquery.getQuery();

      String sql;

      // For an embedded MV from a query that was not mergeable, the JDBC query is dropped. ds is
      // then null and both SQL strings stay empty.
      if(!merged0 && odesc.isEmbeddedMV()) {
         jdbc0 = null;
      }

      // A non-embedded MV needs a JDBC query; without one the children are tried.
      if(jdbc0 == null && !odesc.isEmbeddedMV()) {
         ReportLog.debug("No JDBC query available!", "mv_debug");
         return true;
      }
      // check for validity of embedded table
      else if(odesc.isEmbeddedMV()) {
         // Any embedded table this table depends on that is bound to an input or embedded-table
         // assembly rejects the embedded MV.
         Assembly[] oassemblies = AssetUtil.getDependedAssemblies(
            clone, inner, false);

         for(int i = 0; i < oassemblies.length; i++) {
            if(!(oassemblies[i] instanceof EmbeddedTableAssembly)) {
               continue;
            }

            EmbeddedTableAssembly etable =
               (EmbeddedTableAssembly) oassemblies[i];

            if(isDynamicEmbeddedTable(etable)) {
               ReportLog.debug("Dynamic embeddedTable found!",
                  "mv_debug");
               return true;
            }
         }
      }

      ReportLog.debug("Create mv at " + table0, "mv_debug");

      // get datasource
      XDataSource ds = jdbc0 == null ? null : jdbc0.getDataSource();
      Viewsheet vs = this.vs == null ? odesc.getViewsheet() : this.vs;
      ViewsheetInfo vinfo = vs.getViewsheetInfo();

      // An unsupported data source, including null for embedded MVs, records a fault and returns
      // false, so generate does not descend.
      if(!supportsMV(vinfo.getMVType(), ds)) {
         odesc.addFault(TransformationFault.dbNotSupport(ds));
         return false;
      }

      final UniformSQL usql = jdbc0 == null ? null : (UniformSQL)
         jdbc0.getSQLDefinition();
      String sql0 = "";
      String sql_no_catalog = "";
      SQLHelper helper = null;

      if(jdbc0 != null) {
         // The SQL text is generated only after the static-SQL hint is set, the variables are
         // applied, the conditions are validated and all ORDER BY fields are removed.
         usql.setHint("__HINT_STATIC_SQL__", Boolean.TRUE);

         jdbc0.applyVariableTable(vars);
         jdbc0.validateConditions(vars);
         usql.removeAllOrderByFields();
         helper = SQLHelper.getSQLHelper(usql);
         sql = helper.generateSentence();
         // Condition variables are substituted into the text, so the stored SQL no longer depends
         // on runtime values.
         sql0 = XUtil.replaceConditionVariables(sql, vars);
         String catalog = mquery.getCatalog();
         sql_no_catalog = sql0;

         // For a SQL Server helper, MV type 1 with a composite query is rejected. A catalog, when
         // one is known, is removed only from sql_no_catalog, and sql0 keeps it.
         if ("sql server".equals(helper.getSQLHelperType())) {
            if (vinfo.getMVType() == 1 && mquery.isComposite()) {
               // SQL Server does not support subquery
               ReportLog.debug("SQL Server does not support subquery!", "mv_debug");
               odesc.addFault(TransformationFault.subQuery(table0.getName()));
               return true;
            }

            if ((catalog != null) && catalog.length() > 0) {
               //remove catalog
               sql_no_catalog = XUtil.removeCatalog(sql_no_catalog, catalog);
            }
         }
      }

      String ds0 = ds == null ? null : ds.getName();
      // Without a JDBC query, usql and ds0 are null and both SQL strings are empty.
      MaterializedView mv = MaterializedView.createMV(
         vinfo.getMVType(), usql, ds0, sql0, sql_no_catalog, table0);

      // check if mv view is supported
      MVDAO mvdao = MVDAO.getMVDAO(mv);

      // A DAO that reports the MV invalid sends the search to the children and records a fault.
      if(!mvdao.isValid(mv)) {
         ReportLog.debug("DBMS does not support the created mv!", "mv_debug");
         odesc.addFault(TransformationFault.notSupported(table0.getName()));
         return true;
      }

      mv.setWorksheet(clone);
      mv.setTable(inner.getName());
      mv.setUser(user == null ? null : user.getName());
      // The MV keeps a clone of the variables, so later changes to vars do not reach it.
      mv.setVariableTable((VariableTable) vars.clone());

      // Column lists are stored only on sub-MVs. Top MVs cover the whole table.
      MVInfo mvinfo = new MVInfo(mv, odesc.getVSAssembly());
      mvinfo.setSubMV(nominated.isSub());
      mvinfo.setSpaceRatio(nominated.getSpaceRatio());
      mvinfo.setTop(top);
      mvinfo.setTable(inner);

      if(mvinfo.isSubMV()) {
         mvinfo.setColumns(nominated.getColumns());
      }

      mvset.add(mvinfo);
      return false;
   }

   // utility method
   public int getAssembliesCount() {
      // Counts every viewsheet assembly that reached generate, including those whose set stayed
      // empty.
      return map.keySet().size();
   }

   public Iterator getAssemblies() {
      return map.keySet().iterator();
   }

   /**
    * Returns an empty array when the assembly has no set, or when every entry in it is a sub-MV.
    * For example, {sub, sub} gives none, while {top, sub} returns both.
    */
   public MVInfo[] getMVs(String ainfo) {
      Set mvs = (Set) map.get(ainfo);

      if(mvs == null) {
         return new MVInfo[0];
      }

      MVInfo[] minfos = new MVInfo[mvs.size()];
      mvs.toArray(minfos);

      boolean top = false;

      // if no top, discard
      for(int i = 0; i < minfos.length; i++) {
         if(!minfos[i].isSubMV()) {
            top = true;
            break;
         }
      }

      if(!top) {
         return new MVInfo[0];
      }

      return minfos;
   }

   /**
    * Return the auto mv OptimizationDescriptor.
    */
   public OptimizationDescriptor getDescriptor() {
      return odesc;
   }

   /**
    * These bits are combined with OR in getAggregateState and tested as masks in isValidAggregate.
    */
   private static int EMPTY = 0x0;
   // aggregate
   private static int AGGREGATE = 0x01;
   // crosstab aggregate
   private static int CROSSTAB = 0x02;
   // ng selection (a condition on a non-group column)
   private static int NG_SELECTION = 0x04;
   // aggregate formula not supported by the mv type
   private static int UNSUPPORTED_AGGREGATE = 0x08;

   /**
    * Null when built from a descriptor; the viewsheet is then read from the descriptor.
    */
   private Viewsheet vs;
   /**
    * Maps a viewsheet assembly name to the set of MVInfo entries created for it across all tables
    * and principals.
    */
   private Map map = new HashMap();
   // user masks
   private List users = new ArrayList();
   /**
    * Set by the descriptor constructor, or created by analyze for a viewsheet. Most instance
    * methods need it non-null.
    */
   private OptimizationDescriptor odesc;
   /**
    * Given to the descriptor constructor, or read from the sandbox in analyze. It is applied to
    * every sandbox and JDBC query.
    */
   private VariableTable vars;
}
