/*
 * Builds the field tree for a chart: it finds the chart's viewsheet, which may be nested, and
 * resets the runtime when the stored base worksheet is newer than the loaded one. It then checks
 * the chart's aggregate info against its source table's columns and, on a mismatch, rebuilds that
 * info and refreshes the chart assembly. Finally it builds an AssetTreeModel of query nodes, each
 * split into Dimensions and Measures folders, and sends it in a RefreshTreeCommand2. process fills
 * the instance fields that refreshChartTree and its helpers read, so process must run before them.
 */
package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.RefreshTreeCommand2;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.security.SecurityEngine;
import fendato.uql.ColumnSelection;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.schema.XSchema;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSMeasure;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Refreshes the chart tree, finding fields in the base worksheet or cube.
 */
public class RefreshChartTreeEvent extends ChartEvent {
   @Override
   public String getName() {
      // Returns the localized display name from the Catalog.
      return Catalog.getCatalog().getString("Refresh chart tree");
   }

   /**
    * Check if is undoable.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get assembly names.
    */
   @Override
   public String[] getAssemblies() {
      // Returns an empty array, so this event names no assemblies.
      return new String[0];
   }

   /**
    * Each step below reads the fields set by the ones before it, so their order matters: vs,
    * baseWS, baseEntry and info first, then the runtime reset, the aggregate check and the tree
    * build.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
         throws Exception {
      AssetRepository engine = getWorksheetEngine().getAssetRepository();
      vs = rvs.getViewsheet();

      if(vs == null) {
         // A runtime viewsheet with no viewsheet ends the event without adding any command.
         return;
      }

      // user stays null when there is no user; it is then the owner of every entry built for the
      // tree.
      user = getUser() == null ? null : getUser().getName();
      baseWS = vs.getBaseWorksheet();
      baseEntry = vs.getBaseEntry();
      // The chart info comes from the event's "assemblyInfo" property and is dereferenced at once,
      // so the event must carry it.
      info = (ChartVSAssemblyInfo) get("assemblyInfo");

      String colName = info.getAbsoluteName2();

      // A dotted absolute name points into an embedded viewsheet. For "outer.chart1", name becomes
      // "chart1" and vs becomes the assembly "outer", whose own base worksheet and entry replace
      // the top-level ones. Without a dot, name is the whole string and the top viewsheet is kept.
      int idx = colName.lastIndexOf(".");
      String name = colName;

      if(idx != -1) {
         name = colName.substring(idx + 1);
         vs = (Viewsheet) vs.getAssembly(colName.substring(0, idx));
         baseWS = vs.getBaseWorksheet();
         baseEntry = vs.getBaseEntry();
      }

      //if base worksheet changed, refresh all assembly in it
      if(baseEntry != null) {
         // Loads the stored copy of the base worksheet. If its last-modified time is later than
         // the loaded one's, the runtime is reset so that later steps see the newer worksheet.
         Worksheet ws = (Worksheet) engine.getSheet(baseEntry, getUser(), false, false);

         if(ws != null && baseWS != null && ws.getLastModified() > baseWS.getLastModified()) {
            rvs.resetRuntime();
         }
      }

      // A false result means isValidAggregateInfo has already cleared and rebuilt the chart's
      // aggregate info. The chart, looked up by its short name, is then updated in the sandbox,
      // refreshed, and given the event's info object back.
      if(!isValidAggregateInfo()) {
         ViewsheetSandbox sandbox = rvs.getViewsheetSandbox();
         ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(name);
         sandbox.updateAssembly(assembly.getAbsoluteName());
         VSEventUtil.refreshVSAssembly(rvs, assembly, command);
         assembly.setVSAssemblyInfo(info);
      }

      // Stored before building the tree, because refreshChartTree reads this field to choose which
      // nodes to add.
      isRuntime = (rvs.isRuntime());
      AssetTreeModel model = refreshChartTree(engine);

      // The model is null when the chart has no VSChartInfo, and it is still wrapped in the
      // command.
      command.addCommand(new RefreshTreeCommand2(model));
   }

   /**
    * Check if the source info is valid.
    */
   private boolean isValidAggregateInfo() {
      // Returns true, meaning nothing to fix, when there is no info, no chart info, no source, no
      // aggregate info, a pre-aggregate info, or no source table. It returns false only after
      // finding and rebuilding a mismatch.
      if(info != null) {
         VSChartInfo info0 = info.getVSChartInfo();

         if(info0 == null) {
            return true;
         }

         SourceInfo sinfo = info.getSourceInfo();
         AggregateInfo pinfo = info0.getPreAggregateInfo();
         AggregateInfo ginfo = info0.getAggregateInfo();

         if(sinfo == null || ginfo == null || pinfo != null) {
            return true;
         }

         // A null table is treated as valid, so no rebuild happens.
         TableAssembly table = getTableAssembly(sinfo, vs);

         if(table == null) {
            return true;
         }

         ColumnSelection cols = table.getColumnSelection(true);
         ArrayList<String> list = new ArrayList<>();
         // The count check comes first. For example, 2 groups plus 3 aggregates against 5 columns
         // passes on to the name checks, while 2 plus 3 against 4 columns sets change and makes
         // every loop below skip.
         boolean change = ginfo.getGroupCount() + ginfo.getAggregateCount() !=
            cols.getAttributeCount();

         // Collects the viewsheet-side column names. The group and aggregate names must each
         // appear among them.
         for(int i = 0; i < cols.getAttributeCount() && !change; i++) {
            String name = VSUtil.getVSColumnRef((ColumnRef) cols.getAttribute(i)).getName();
            list.add(name);
         }

         for(int i = 0; i < ginfo.getGroupCount() && !change; i++) {
            if(!list.contains(ginfo.getGroup(i).getName())) {
               change = true;
               break;
            }
         }

         for(int i = 0; i < ginfo.getAggregateCount() && !change; i++) {
            if(!list.contains(ginfo.getAggregate(i).getName())) {
               change = true;
               break;
            }
         }

         if(change) {
            // Clears the aggregate info before fixAggregateInfo rebuilds it from the old ginfo.
            // The false result makes process refresh the assembly.
            info0.setAggregateInfo(null);
            fixAggregateInfo(info, vs, ginfo);
            return false;
         }

         return true;
      }

      return true;
   }

   /**
    * Refresh chart tree.
    * @param engine the asset repository.
    */
   public AssetTreeModel refreshChartTree(AssetRepository engine)
      throws Exception
   {
      // rootNode is kept in a field because the add methods attach their query and cube nodes
      // directly to it.
      AssetTreeModel model = new AssetTreeModel();
      AssetEntry entry = new AssetEntry(1, 1, "root", null);

      rootNode = new AssetTreeModel.Node(entry);
      rootNode.setRequested(true);
      model.setRoot(rootNode);

      SourceInfo source = null;
      AggregateInfo ainfo = null;
      AggregateInfo pinfo = null;

      if(info != null) {
         VSChartInfo vinfo = info.getVSChartInfo();

         if(vinfo == null) {
            // Only a chart without VSChartInfo yields null. When info is null, source stays null,
            // so addCurrentQueryNode adds nothing and the tree is just the root.
            return null;
         }

         source = info.getSourceInfo();
         pinfo = vinfo.getPreAggregateInfo();
         ainfo = vinfo.getAggregateInfo();
      }

      assemblies = new ArrayList<>();

      // at runtime only the current query node is added
      if(isRuntime) {
         // Both branches collect the worksheet tables and add the chart's own query node. Only the
         // design-time branch then adds the remaining tables as non-current nodes.
         getBaseQueries(assemblies, engine);
         addCurrentQueryNode(source, ainfo, pinfo);
      }
      else {
         getBaseQueries(assemblies, engine);
         addCurrentQueryNode(source, ainfo, pinfo);
         createBaseQueryNodes();
      }

      return model;
   }

   /**
    * Get base worksheet queries for chart or editable table.
    * @param assemblies the list into which worksheet queries will be placed.
    */
   private void getBaseQueries(List assemblies, AssetRepository engine) {
      // add all sheet
      if(baseEntry != null) {
         // Read permission on the base worksheet decides whether its assemblies are listed.
         // Without it, the list stays empty.
         boolean access =
            VSEventUtil.checkBaseWSPermission(vs, getUser(), engine, "r");
         Worksheet ws = baseWS;

         if(ws != null) {
            // The collected assemblies are then sorted in worksheet order by WSAssemblyComparator.
            Assembly[] assems = access ? ws.getAssemblies() : new Assembly[0];

            for(int i = 0; i < assems.length; i++) {
               assemblies.add(assems[i]);
            }

            // sort assemblies according worksheet
            Collections.sort(assemblies,
                             new VSEventUtil.WSAssemblyComparator(ws));
         }
      }
   }

   /**
    * Get worksheet query node of the chart assembly.
    */
   private void addCurrentQueryNode(SourceInfo source, AggregateInfo ainfo,
                                    AggregateInfo pinfo) {
      // Only source type 7 is handled. A null source or any other type adds no current-query node.
      if(source == null || source.getType() != 7) {
         return;
      }

      for(int i = 0; i < assemblies.size(); i++) {
         if(!((Assembly) assemblies.get(i)).isVisible()) {
            continue;
         }

         // refresh assemblies of current source table only.
         if(assemblies.get(i) instanceof TableAssembly) {
            TableAssembly table = (TableAssembly) assemblies.get(i);

            // The chart's source table is matched by name. It gets a plain column tree when the
            // chart has neither aggregate info, and an aggregate tree otherwise.
            if(Tool.equals(source.getSource(), table.getName())) {
               if(ainfo == null && pinfo == null) {
                  addNormalQueryNode(table, true);
               }
               else {
                  addAggregateNode(source, ainfo, pinfo);
               }

               // Removed from the shared list so that createBaseQueryNodes does not add the same
               // table a second time as a non-current node.
               assemblies.remove(i);
            }
         }
      }
   }

   /**
    * Create the tree nodes of base query for chart or table assembly.
    */
   private void createBaseQueryNodes() {
      // Non-current nodes are added only when the viewsheet has a base entry. Each visible table
      // assembly left in the list gets one.
      AssetEntry bentry = vs.getBaseEntry();

      if(bentry != null) {
         new AssetTreeModel.Node(bentry);

         // add all sheet
         for(int i = 0; i < assemblies.size(); i++) {
            if(!((Assembly) assemblies.get(i)).isVisible()) {
               continue;
            }

            if(assemblies.get(i) instanceof TableAssembly) {
               TableAssembly table = (TableAssembly) assemblies.get(i);
               addNormalQueryNode(table, false);
            }
         }
      }
   }

   /**
    * Add normal query node.
    */
   private void addNormalQueryNode(TableAssembly table, boolean currentQuery) {
      // The entry path is "/baseWorksheet/" plus the table name. The "query.current" property
      // tells whether this table is the chart's own source.
      AssetEntry entry1 = new AssetEntry(0, 21, "/baseWorksheet/" + table.getName(), user);
      AssetTreeModel.Node node = new AssetTreeModel.Node(entry1);
      entry1.setProperty("query.type", "normal");

      if(currentQuery) {
         entry1.setProperty("query.current", "true");
      }
      else {
         entry1.setProperty("query.current", "false");
      }

      // Column children are added before the query node is attached to the root.
      appendColumnNodes(table, node, currentQuery);
      rootNode.addNode(node);
   }

   /**
    * Add column nodes to the query node, children should be sorted by the type.
    * Type may be "dimension" or "measure" calculated by data type.
    */
   private void appendColumnNodes(TableAssembly table,
                                  AssetTreeModel.Node qnode,
                                  boolean currentQuery) {
      // Columns are converted to their viewsheet form and sorted with DataRefComparator, and then
      // split by data type. Both folders are added even when one ends up empty.
      ColumnSelection fields = table.getColumnSelection(true);
      Vector cols = new Vector();

      for(int i = 0; i < fields.getAttributeCount(); i++) {
         ColumnRef col = (ColumnRef) fields.getAttribute(i);
         cols.add(VSUtil.getVSColumnRef(col));
      }

      // sort the columns
      Collections.sort(cols, new VSEventUtil.DataRefComparator());
      AssetEntry entry2 = new AssetEntry(0, 1,
                     Catalog.getCatalog().getString("Dimensions"), user);
      AssetTreeModel.Node cnode =
         new AssetTreeModel.Node(entry2);
      AssetEntry entry3 = new AssetEntry(0, 1,
                     Catalog.getCatalog().getString("Measures"), user);
      AssetTreeModel.Node mnode =
         new AssetTreeModel.Node(entry3);
      qnode.addNode(cnode);
      qnode.addNode(mnode);

      // get column nodes by type
      for(int i = 0; i < cols.size(); i++) {
         ColumnRef col = (ColumnRef) cols.get(i);

         // A numeric data type goes under Measures and any other under Dimensions. For example, a
         // numeric "sales" column becomes a measure and a string "region" column a dimension.
         if(XSchema.isNumberType(col.getDataType())) {
            createQueryColumnNode(mnode, col, "Measures", table, currentQuery);
         }
         else {
            createQueryColumnNode(cnode, col, "Dimensions", table, currentQuery);
         }
      }
   }

   /**
    * Create query column node.
    */
   private void createQueryColumnNode(AssetTreeModel.Node tnode, ColumnRef col,
                                      String type, TableAssembly table,
                                      boolean currentQuery)
   {
      // The alias is used when it is non-empty; otherwise the attribute is used. With an empty
      // alias and the attribute "amount" in table "orders", the path is
      // "/baseWorksheet/orders/amount".
      String colName = col.getAlias();
      colName = colName == null || colName.length() == 0 ? col.getAttribute()
                                                         : colName;
      AssetEntry entry =
         new AssetEntry(0, 12,
            "/baseWorksheet/" + table.getName() + "/" + colName, user);
      entry.setProperty("dtype", col.getDataType());
      entry.setProperty("cube.column.type", type);

      if(currentQuery) {
         entry.setProperty("query.current", "true");
      }
      else {
         entry.setProperty("query.current", "false");
      }

      AssetTreeModel.Node cnode = new AssetTreeModel.Node(entry);
      tnode.addNode(cnode);
   }

   /**
    * Add aggregate node.
    */
   private void addAggregateNode(SourceInfo source, AggregateInfo ainfo,
                                 AggregateInfo pinfo) {
      // The query node is named after the source. Its type is "pre_aggregate" when pinfo is set
      // and "normal" otherwise, and it is always marked current.
      AssetEntry entry1 = new AssetEntry(0, 21, "/baseWorksheet/" + source.getSource(), user);
      String type1 = pinfo != null ? "pre_aggregate" : "normal";
      entry1.setProperty("query.type", type1);
      entry1.setProperty("query.current", "true");

      AssetTreeModel.Node node = new AssetTreeModel.Node(entry1);
      rootNode.addNode(node);

      AssetEntry entry2 = new AssetEntry(0, 1,
         Catalog.getCatalog().getString("Dimensions"), user);
      AssetEntry entry3 = new AssetEntry(0, 1,
         Catalog.getCatalog().getString("Measures"), user);
      AssetTreeModel.Node cnode = new AssetTreeModel.Node(entry2);
      AssetTreeModel.Node mnode = new AssetTreeModel.Node(entry3);
      // The pre-aggregate info takes precedence. The caller passes this method only when at least
      // one of the two is non-null.
      ainfo = pinfo != null ? pinfo : ainfo; // pre_aggr first
      node.addNode(cnode);
      node.addNode(mnode);

      for(int i = 0; i < ainfo.getGroupCount(); i++) {
         GroupRef group = ainfo.getGroup(i);
         String name2 = group.getName();
         AssetEntry entry = new AssetEntry(0, 12, name2, user);
         entry.setProperty("cube.column.type", "Dimensions");
         entry.setProperty("query.current", "true");
         entry.setProperty("dtype", group.getDataType());
         entry.setProperty("query.type", type1);

         if(pinfo != null) {
            // The date group level is recorded as a string, and only for pre-aggregate groups.
            entry.setProperty("dateLevel", group.getDateGroup() + "");
         }

         AssetTreeModel.Node cnode2 = new AssetTreeModel.Node(entry);
         cnode.addNode(cnode2);
      }

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         AggregateRef aggregate = ainfo.getAggregate(i);
         String name2 = aggregate.getName();
         AssetEntry entry = new AssetEntry(0, 12, name2, user);
         entry.setProperty("cube.column.type", "Measures");
         entry.setProperty("query.current", "true");
         // The measure's data type is read from its underlying data ref, which is cast to
         // ColumnRef.
         entry.setProperty("dtype", ((ColumnRef) aggregate.getDataRef()).getDataType());
         entry.setProperty("query.type", type1);

         AssetTreeModel.Node mnode2 = new AssetTreeModel.Node(entry);
         mnode.addNode(mnode2);
      }
   }

   /**
    * Create cube nodes.
    */
   private void createCubeNodes() {
      // Adds a non-current node for each non-null cube in the cubes field.
      for(int i = 0; i < cubes.size(); i++) {
         XCube cube = (XCube) cubes.get(i);

         if(cube != null) {
            addCubeNode(cube, false);
         }
      }
   }

   /**
    * Add cube node.
    */
   private void addCubeNode(XCube cube, boolean currentQuery) {
      // Builds a cube node with a Dimensions folder and then a Measures folder. The
      // "query.current" flag is copied onto the cube and onto every member entry.
      Enumeration dimensions = cube.getDimensions();
      AssetEntry entry1 = new AssetEntry(0, 101, cube.getName(), user);

      if(currentQuery) {
         entry1.setProperty("query.current", "true");
      }
      else {
         entry1.setProperty("query.current", "false");
      }

      AssetTreeModel.Node node = new AssetTreeModel.Node(entry1);
      rootNode.addNode(node);

      AssetEntry entry3 = new AssetEntry(0, 1,
         Catalog.getCatalog().getString("Dimensions"), user);
      AssetTreeModel.Node mnode = new AssetTreeModel.Node(entry3);
      node.addNode(mnode);

      while(dimensions.hasMoreElements()) {
         XDimension dimension = (XDimension) dimensions.nextElement();
         AssetEntry entry2 = null;
         AssetTreeModel.Node mnode2 = null;

         // Only a VSDimension supplies a data type. A plain XDimension entry gets no "dtype"
         // property.
         if(!(dimension instanceof VSDimension)) {
            entry2 = new AssetEntry(0, 2304, dimension.getName(), user);
            mnode2 = new AssetTreeModel.Node(entry2);
         }
         else {
            entry2 = new AssetEntry(0, 2304,
               ((VSDimension)dimension).getName(), user);
            entry2.setProperty("dtype", ((VSDimension)dimension).getDataType());
            mnode2 = new AssetTreeModel.Node(entry2);
         }

         if(entry2 != null && mnode2 != null) {
            if(currentQuery) {
               entry2.setProperty("query.current", "true");
            }
            else {
               entry2.setProperty("query.current", "false");
            }

            entry2.setProperty("cube.column.type", "Dimensions");
            mnode.addNode(mnode2);
         }
      }

      Enumeration measures = cube.getMeasures();
      AssetEntry entry4 = new AssetEntry(0, 1,
         Catalog.getCatalog().getString("Measures"), user);
      AssetTreeModel.Node mm = new AssetTreeModel.Node(entry4);
      node.addNode(mm);

      AssetEntry entry5 = null;
      AssetTreeModel.Node mm2 = null;

      while(measures.hasMoreElements()) {
         XCubeMember member = (XCubeMember) measures.nextElement();

         // A plain cube member takes its data type from getType, and a VSMeasure takes it from
         // getDataType.
         if(!(member instanceof VSMeasure)) {
            entry5 =  new AssetEntry(0, 2304, member.getName(), user);
            entry5.setProperty("dtype", member.getType());
            mm2 = new AssetTreeModel.Node(entry5);
         }
         else {
            entry5 =  new AssetEntry(0, 2304,
               ((VSMeasure) member).getName(), user);
            entry5.setProperty("dtype", ((VSMeasure) member).getDataType());
            mm2 = new AssetTreeModel.Node(entry5);
         }

         if(entry5 != null && mm2 != null) {
            if(currentQuery) {
               entry5.setProperty("query.current", "true");
            }
            else {
               entry5.setProperty("query.current", "false");
            }

            entry5.setProperty("cube.column.type", "Measures");
            mm.addNode(mm2);
         }
      }
   }

   /**
    * Get cubes in all data source.
    */
   private void getCubes(List cubes) throws Exception {
      // For each data source the user may read under the "_query_" name prefix, collects the
      // domain's cubes. It skips cubes that isEmpty rejects and then sorts the rest by name.
      XRepository repository = XFactory.getRepository();
      String[] names = repository.getDataSourceNames();
      SecurityEngine engine = SecurityEngine.getSecurity();

      for(int i = 0; i < names.length; i++) {
         if(engine.checkPermission(getUser(), "_query_" + names[i], 'r')) {
            XDomain domain = repository.getDomain(names[i]);

            if(domain != null) {
               Enumeration enu = domain.getCubes();

               while(enu.hasMoreElements()) {
                  XCube cube = (XCube) enu.nextElement();

                  if(isEmpty(cube))  {
                     continue;
                  }

                  cubes.add(cube);
               }
            }
         }
      }

      Collections.sort(cubes, new CubeComparator());
   }

   /**
    * A cube counts as empty when it is null or has no dimensions or no measures, so only cubes
    * with both kinds of member are listed.
    */
   private boolean isEmpty(XCube cube) {
      if(cube == null) {
         return true;
      }

      if(!cube.getDimensions().hasMoreElements()) {
         return true;
      }

      if(!cube.getMeasures().hasMoreElements()) {
         return true;
      }

      return false;
   }

   /**
    * Comparator class for cube, use to compare XCube.
    */
   public static class CubeComparator implements Comparator {
      @Override
      public int compare(Object obj1, Object obj2) {
         XCube cube1 = (XCube) obj1;
         XCube cube2 = (XCube) obj2;

         // Case-insensitive name order, so "Sales" and "sales" compare as equal.
         return cube1.getName().compareToIgnoreCase(cube2.getName());
      }
   }

   /**
    * Shared state, filled in by process and read by the tree-building methods.
    */
   private Worksheet baseWS;
   private AssetEntry baseEntry;
   private Viewsheet vs;
   private ArrayList assemblies;
   private ArrayList cubes;
   private AssetTreeModel.Node rootNode;
   private String user;
   private boolean isRuntime;
   private ChartVSAssemblyInfo info;
}
