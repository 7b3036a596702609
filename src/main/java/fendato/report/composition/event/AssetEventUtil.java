package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.command.CollectVariablesCommand;
import fendato.report.composition.command.InitPreviewCommand;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorConditionAssembly;
import fendato.uql.asset.MirrorDateRangeAssembly;
import fendato.uql.asset.MirrorNamedGroupAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.MirrorVariableAssembly;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.schema.XTypeNode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.DateRangeProvider;
import fendato.report.composition.RuntimeSheet;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.command.AddWSObjectCommand;
import fendato.report.composition.command.InitTableDataCommand;
import fendato.report.composition.command.MoveWSObjectCommand;
import fendato.report.composition.command.RefreshDateRangeCommand;
import fendato.report.composition.command.RefreshWSObjectCommand;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.report.composition.command.ResetSheetCommand;
import fendato.report.composition.command.SetWorksheetInfoCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Utilities of the worksheet events.
 */
public class AssetEventUtil {
   /**
    * Get the variables a worksheet asks the user for when it runs: a copy of
    * the variable of each of its variable assemblies that has no value yet.
    * @param box the sandbox running the worksheet.
    * @param vars the values already given, or null.
    * @return the variables to ask for.
    */
   public static UserVariable[] executeVariables(AssetQuerySandbox box, VariableTable vars)
      throws Exception
   {
      Assembly[] assemblies = box.getWorksheet().getAssemblies();
      Vector list = new Vector();

      for(int i = 0; i < assemblies.length; i++) {
         if(!(assemblies[i] instanceof VariableAssembly)) {
            continue;
         }

         UserVariable var = ((VariableAssembly) assemblies[i]).getVariable();

         if(var != null && (vars == null || vars.get(var.getName()) == null)) {
            list.add(var.clone());
         }
      }

      UserVariable[] arr = new UserVariable[list.size()];
      list.copyInto(arr);
      return arr;
   }

   /**
    * Get the columns of a data source a worksheet object is attached to: the
    * output columns of a query, or the attributes of the entities of a data
    * model, each a column of its entity and attribute with its data type.
    * @param engine the worksheet engine.
    * @param user the user.
    * @param source the source (a query, or a model with its data source as
    * prefix).
    * @return the columns; none for a source of another type.
    */
   public static ColumnSelection getAttributesBySource(WorksheetService engine,
                                                       Principal user,
                                                       SourceInfo source)
      throws Exception
   {
      ColumnSelection columns = new ColumnSelection();
      XRepository rep = XFactory.getRepository();

      if(source == null || source.isEmpty()) {
         return columns;
      }

      if(source.getType() == SourceInfo.QUERY) {
         XQuery query = rep.getQuery(source.getSource());
         XTypeNode type = query == null ? null : query.getOutputType(null);

         for(int i = 0; type != null && i < type.getChildCount(); i++) {
            XTypeNode col = (XTypeNode) type.getChild(i);
            addColumn(columns, null, col.getName(), col.getType());
         }
      }
      else if(source.getType() == SourceInfo.MODEL) {
         XDataModel model = rep.getDataModel(source.getPrefix());
         XLogicalModel lmodel = model == null ? null :
            model.getLogicalModel(source.getSource());

         for(Iterator it = lmodel == null ? null : lmodel.getEntities();
             it != null && it.hasNext();)
         {
            XEntity entity = (XEntity) it.next();

            for(Iterator attrs = entity.getAttributes(); attrs.hasNext();) {
               XAttribute attr = (XAttribute) attrs.next();
               addColumn(columns, entity.getName(), attr.getName(), attr.getDataType());
            }
         }
      }

      return columns;
   }

   private static void addColumn(ColumnSelection columns, String entity, String attr,
                                 String dtype)
   {
      ColumnRef column = new ColumnRef(new AttributeRef(entity, attr));
      column.setDataType(dtype);
      columns.addAttribute(column);
   }

   /**
    * Ask the user for the values of the variables the worksheet still needs
    * before its tables run.
    * @param rws the runtime worksheet.
    * @param name the table to refresh once the values are given, or null
    * for the whole worksheet.
    * @param cmd the command to add the request to.
    * @return true if the user is asked, and the tables are to be refreshed
    * when the values come back.
    */
   public static boolean refreshVariables(RuntimeWorksheet rws, String name,
                                          AssetCommand cmd)
      throws Exception
   {
      return refreshVariables(rws, name, cmd, false);
   }

   /**
    * Ask the user for the values of the variables the worksheet still needs
    * before its tables run.
    * @param rws the runtime worksheet.
    * @param name the table to refresh once the values are given, or null
    * for the whole worksheet.
    * @param cmd the command to add the request to.
    * @param checkConn true if the values are data source connection values
    * to be tested.
    * @return true if the user is asked.
    */
   public static boolean refreshVariables(RuntimeWorksheet rws, String name,
                                          AssetCommand cmd, boolean checkConn)
      throws Exception
   {
      AssetQuerySandbox box = rws.getAssetQuerySandbox();
      UserVariable[] vars = executeVariables(box, box.getVariableTable());

      if(vars.length == 0) {
         return false;
      }

      CollectVariablesCommand.VariableInfo[] infos =
         new CollectVariablesCommand.VariableInfo[vars.length];

      for(int i = 0; i < vars.length; i++) {
         infos[i] = new CollectVariablesCommand.VariableInfo(vars[i]);
      }

      cmd.addCommand(new CollectVariablesCommand(infos, name, checkConn));
      return true;
   }

   /**
    * Cross join two tables of a worksheet into a new table. The new table
    * takes the place of the table the other was dropped on; the two tables
    * are iconized and placed below it.
    * @param rws the runtime worksheet.
    * @param from the left table.
    * @param to the right table.
    * @param moved the table that was dragged, or null.
    * @param cmd the command to add the commands to.
    */
   public static void mergeTables(RuntimeWorksheet rws, WSAssembly from, WSAssembly to,
                                  WSAssembly moved, AssetCommand cmd)
   {
      Worksheet ws = rws.getWorksheet();
      TableAssembly left = (TableAssembly) from;
      TableAssembly right = (TableAssembly) to;
      String name = AssetUtil.getNextName(ws, "Query");
      TableAssemblyOperator op = new TableAssemblyOperator();
      TableAssemblyOperator.Operator cross = new TableAssemblyOperator.Operator();
      // an inner join of no columns joins each row to every row
      cross.setOperation(3);
      op.addOperator(cross);
      JoinTableAssembly join = new JoinTableAssembly(ws, name,
         new TableAssembly[] {left, right}, new TableAssemblyOperator[] {op});
      ws.addAssembly(join);
      initColumnSelection(rws, join);
      Point pos = (moved == from ? right : left).getPosition();
      join.setPosition(new Point(pos));
      int y = pos.y + join.getSize().height + 1;
      left.setIconized(true);
      right.setIconized(true);
      left.setPosition(new Point(pos.x, y));
      right.setPosition(new Point(pos.x + 2, y));
      refreshAssembly(rws, left.getName(), false, cmd);
      refreshAssembly(rws, right.getName(), false, cmd);
      createAssembly(rws, join, cmd);
      loadTableData(rws, name, true, true, cmd);
   }

   /**
    * Make a mirror of an assembly, of the kind of the assembly; a mirror of
    * a table takes the table's columns.
    * @param rws the runtime worksheet the mirror is made for.
    * @param assembly the assembly shown.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet the assembly was copied from,
    * making an outer mirror, or null.
    * @return the mirror, not yet added to the worksheet.
    */
   public static WSAssembly createMirrorAssembly(RuntimeWorksheet rws, WSAssembly assembly,
                                                 String name, AssetEntry entry)
   {
      Worksheet ws = rws.getWorksheet();
      boolean outer = entry != null;

      if(assembly instanceof DateRangeAssembly) {
         return new MirrorDateRangeAssembly(ws, name, entry, outer, assembly);
      }
      else if(assembly instanceof ConditionAssembly) {
         return new MirrorConditionAssembly(ws, name, entry, outer, assembly);
      }
      else if(assembly instanceof NamedGroupAssembly) {
         return new MirrorNamedGroupAssembly(ws, name, entry, outer, assembly);
      }
      else if(assembly instanceof VariableAssembly) {
         return new MirrorVariableAssembly(ws, name, entry, outer, assembly);
      }

      MirrorTableAssembly mirror = new MirrorTableAssembly(ws, name, entry, outer, assembly);
      initColumnSelection(rws, mirror);
      return mirror;
   }

   /**
    * Show the preview of a table: the client is told to load the data of
    * the table in the preview worksheet.
    * @param id the id of the preview worksheet.
    * @param table the table.
    * @param pid the id of the preview already open, or null if it was just
    * opened.
    * @param user the user.
    * @param engine the worksheet engine.
    * @param event the preview event, naming the viewsheet ("vid") and the
    * assembly ("assembly") a preview made for a viewsheet belongs to.
    * @param cmd the command to add the commands to.
    * @param entry the entry of the previewed worksheet.
    */
   public static void previewTable(String id, String table, String pid, Principal user,
                                   WorksheetService engine, AssetEvent event,
                                   AssetCommand cmd, AssetEntry entry)
      throws Exception
   {
      InitPreviewCommand icmd = new InitPreviewCommand(table, id);
      icmd.setID(id);
      icmd.put("vid", (String) event.get("vid"));
      icmd.put("assembly", (String) event.get("assembly"));
      cmd.addCommand(icmd);
   }

   /**
    * Get the tree of the queries a worksheet may take its data from: each
    * data source with its queries, and each query with its output columns,
    * which carry the source the dragged columns are bound to.
    * @param rep the asset repository.
    * @param user the user.
    * @param evt the event asking for the tree.
    * @return the tree.
    */
   public static AssetTreeModel refreshQueryTree(AssetRepository rep, Principal user,
                                                 RefreshQueryTreeEvent evt)
      throws Exception
   {
      XRepository xrep = XFactory.getRepository();
      String[] names = xrep.getQueryNames();
      AssetTreeModel.Node root = new AssetTreeModel.Node();
      Map sources = new LinkedHashMap();
      String[] dnames = xrep.getDataSourceNames();
      root.setRequested(true);

      for(int i = 0; dnames != null && i < dnames.length; i++) {
         AssetEntry dentry = new AssetEntry(
            AssetRepository.GLOBAL_SCOPE, DATA | FOLDER, "/" + dnames[i], null);
         dentry.setProperty("prefix", dnames[i]);
         AssetTreeModel.Node dnode = new AssetTreeModel.Node(dentry);
         dnode.setRequested(true);
         sources.put(dnames[i], dnode);
         root.addNode(dnode);
      }

      for(int i = 0; names != null && i < names.length; i++) {
         XQuery query = xrep.getQuery(names[i]);

         if(query == null || query.getDataSource() == null) {
            continue;
         }

         String dname = query.getDataSource().getName();
         AssetTreeModel.Node dnode = (AssetTreeModel.Node) sources.get(dname);

         if(dnode == null) {
            dnode = new AssetTreeModel.Node(new AssetEntry(
               AssetRepository.GLOBAL_SCOPE, FOLDER, "/" + dname, null));
            dnode.setRequested(true);
            sources.put(dname, dnode);
            root.addNode(dnode);
         }

         AssetTreeModel.Node qnode = new AssetTreeModel.Node(queryEntry(
            QUERY | DATA | FOLDER, dname + "/" + names[i], dname, names[i], null));
         qnode.setRequested(true);
         dnode.addNode(qnode);
         XTypeNode type = query.getOutputType(null);

         for(int j = 0; type != null && j < type.getChildCount(); j++) {
            XTypeNode col = (XTypeNode) type.getChild(j);
            AssetEntry centry = queryEntry(DATA | COLUMN, dname + "/" + names[i] + "/" +
               col.getName(), dname, names[i], col.getName());
            centry.setProperty("dtype", col.getType());
            qnode.addNode(new AssetTreeModel.Node(centry));
         }
      }

      // the physical tables of each data source, each with its columns
      for(int i = 0; dnames != null && i < dnames.length; i++) {
         AssetTreeModel.Node dnode = (AssetTreeModel.Node) sources.get(dnames[i]);
         AssetEntry[] tables = new AssetEntry[0];

         try {
            tables = rep.getEntries(dnode.getEntry(), user, "r", ALL_TYPES);
         }
         catch(Exception ex) {
            // a data source that can't be reached shows no tables
            fendato.report.ReportLog.print(ex);
         }

         for(int j = 0; j < tables.length; j++) {
            AssetTreeModel.Node tnode = new AssetTreeModel.Node(tables[j]);
            AssetEntry[] cols = rep.getEntries(tables[j], user, "r", ALL_TYPES);
            tnode.setRequested(true);
            dnode.addNode(tnode);

            for(int k = 0; k < cols.length; k++) {
               tnode.addNode(new AssetTreeModel.Node(cols[k]));
            }
         }
      }

      AssetTreeModel model = new AssetTreeModel();
      model.setRoot(root);
      return model;
   }

   /**
    * Make the entry of a query or of one of its columns, with the source it
    * binds a table to.
    */
   private static AssetEntry queryEntry(int type, String path, String prefix,
                                        String source, String attr)
   {
      AssetEntry entry = new AssetEntry(AssetRepository.GLOBAL_SCOPE, type, "/" + path, null);
      entry.setProperty("prefix", prefix);
      entry.setProperty("source", source);
      entry.setProperty("type", SourceInfo.QUERY + "");

      if(attr != null) {
         entry.setProperty("attribute", attr);
      }

      return entry;
   }

   /**
    * Get the query mode a worksheet table shows its data in: the runtime
    * mode for a table run as its users see it, the live mode for a table
    * showing its live data, else the meta data mode.
    * @param table the table.
    */
   public static int getMode(TableAssembly table) {
      return table.isRuntime() ? RUNTIME_MODE :
         (table.isLiveData() ? LIVE_MODE : META_MODE);
   }

   /**
    * Check if a worksheet is used by a viewsheet that runs as its users see
    * it (in the viewer or a preview).
    * @param vid the id of the runtime viewsheet, or null if none.
    * @param user the user.
    * @param engine the engine holding the runtime sheets.
    */
   public static boolean isRuntime(String vid, Principal user,
                                   WorksheetService engine)
      throws Exception
   {
      RuntimeSheet sheet = vid == null || engine == null ?
         null : engine.getSheet(vid, user);
      return sheet instanceof RuntimeViewsheet &&
         ((RuntimeViewsheet) sheet).isRuntime();
   }

   /**
    * Get the message telling that a table shows only some of its rows, when
    * its row count reached the table's row limit.
    * @param table the table.
    * @param rows the count of the rows shown.
    * @return the message, or null if the limit was not reached.
    */
   public static String getExceededMsg(TableAssembly table, int rows) {
      int max = table.getMaxRows();

      if(max <= 0 || rows < max) {
         return null;
      }

      return Catalog.getCatalog().getString(
         "The table shows only its first {0} rows.", Integer.valueOf(max));
   }

   /**
    * Get the object type of an asset entry, as audit records name it.
    * @param entry the entry.
    */
   public static String getObjectType(AssetEntry entry) {
      switch(entry.getType()) {
      case WORKSHEET:
         return "worksheet";
      case VIEWSHEET:
         return "viewsheet";
      default:
         return "folder";
      }
   }

   /**
    * Make the asset tree the client shows: the global root folder, and the
    * root folder of the user if there is one; each folder requested is
    * filled with the entries the user may read, and a folder the client has
    * expanded is requested with its parent.
    * @param rep the asset repository.
    * @param user the user.
    * @param evt the event naming the expanded folders, or null.
    * @param server true if the event runs on the server.
    * @return the tree.
    */
   public static AssetTreeModel refreshTree(AssetRepository rep, Principal user,
                                            RefreshTreeEvent evt, boolean server)
      throws Exception
   {
      List expanded = evt == null ? new ArrayList() : Arrays.asList(evt.getEntries());
      AssetTreeModel model = new AssetTreeModel();
      AssetTreeModel.Node root = new AssetTreeModel.Node();
      root.addNode(createNode(rep, user, new AssetEntry(
         AssetRepository.GLOBAL_SCOPE, ROOT_FOLDER, "/", null), expanded));

      if(user != null) {
         root.addNode(createNode(rep, user, new AssetEntry(
            AssetRepository.USER_SCOPE, ROOT_FOLDER, "/", user.getName()), expanded));
      }

      model.setRoot(root);
      return model;
   }

   /**
    * Make the node of a requested folder with its entries; the folders among
    * them that are expanded are requested too.
    */
   private static AssetTreeModel.Node createNode(AssetRepository rep, Principal user,
                                                 AssetEntry folder, List expanded)
      throws Exception
   {
      AssetTreeModel.Node node = new AssetTreeModel.Node(folder);
      node.setRequested(true);
      AssetEntry[] entries = rep.getEntries(folder, user, "r", ALL_TYPES);

      for(int i = 0; i < entries.length; i++) {
         if(entries[i].isFolder() && expanded.contains(entries[i])) {
            node.addNode(createNode(rep, user, entries[i], expanded));
         }
         else {
            node.addNode(new AssetTreeModel.Node(entries[i]));
         }
      }

      return node;
   }

   /**
    * Open a runtime worksheet in the client: the sheet is reset to the
    * worksheet's entry and info, then each assembly is added with its data,
    * and the date ranges are sent.
    * @param engine the engine holding the runtime worksheet.
    * @param user the user.
    * @param id the id of the runtime worksheet.
    * @param cmd the command to add the commands to.
    */
   public static void openWorksheet(WorksheetService engine, Principal user,
                                    String id, AssetCommand cmd)
      throws Exception
   {
      RuntimeWorksheet rws = engine.getWorksheet(id, user);
      SetWorksheetInfoCommand info =
         new SetWorksheetInfoCommand(rws.getWorksheet().getWorksheetInfo());
      info.setID(id);
      cmd.addCommand(info);
      refreshWorksheet(rws, id, cmd, false, false);
      refreshDateRange(rws.getWorksheet(), cmd);
   }

   /**
    * Open a worksheet of the repository in the client.
    * @param engine the engine to open the worksheet in.
    * @param user the user.
    * @param entry the entry of the worksheet.
    * @param cmd the command to add the commands to.
    */
   public static void openWorksheet(WorksheetService engine, Principal user,
                                    AssetEntry entry, AssetCommand cmd)
      throws Exception
   {
      openWorksheet(engine, user, engine.openWorksheet(entry, user), cmd);
   }

   /**
    * Refresh the whole worksheet in the client, as after an undo: the sheet
    * is reset, then every assembly is added again, its data loaded and its
    * object refreshed, and the grid laid out.
    * @param rws the runtime worksheet.
    * @param id the id of the runtime worksheet.
    * @param cmd the command to add the commands to.
    * @param recursive true to refresh the dependents of each assembly too.
    * @param reset true to read the data of the tables again.
    */
   public static void refreshWorksheet(RuntimeWorksheet rws, String id,
                                       AssetCommand cmd, boolean recursive,
                                       boolean reset)
      throws Exception
   {
      ResetSheetCommand rcmd = new ResetSheetCommand();
      rcmd.put("entry", rws.getEntry());
      rcmd.setID(id);
      cmd.addCommand(rcmd);
      Assembly[] assemblies = rws.getWorksheet().getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof WSAssembly) {
            String name = assemblies[i].getName();
            createAssembly(rws, (WSAssembly) assemblies[i], cmd);
            loadTableData(rws, name, recursive, reset, cmd);
            refreshAssembly(rws, name, recursive, cmd);
         }
      }

      layout(rws, id, cmd);
   }

   /**
    * Refresh the whole worksheet in the client.
    * @param reset true to read the data of the tables again.
    */
   public static void refreshWorksheet(RuntimeWorksheet rws, String id,
                                       AssetCommand cmd, boolean reset)
      throws Exception
   {
      refreshWorksheet(rws, id, cmd, false, reset);
   }

   /**
    * Add an assembly to the client, its table data shown in the table's
    * query mode.
    * @param rws the runtime worksheet.
    * @param assembly the assembly.
    * @param cmd the command to add the commands to.
    */
   public static void createAssembly(RuntimeWorksheet rws, WSAssembly assembly,
                                     AssetCommand cmd)
   {
      int mode = assembly instanceof TableAssembly ?
         getMode((TableAssembly) assembly) : META_MODE;
      cmd.addCommand(new AddWSObjectCommand(assembly.getInfo(), mode));
   }

   /**
    * Remove an assembly from the worksheet and from the client.
    * @param rws the runtime worksheet.
    * @param assembly the assembly.
    * @param cmd the command to add the commands to.
    */
   public static void removeAssembly(RuntimeWorksheet rws, Assembly assembly,
                                     AssetCommand cmd)
   {
      rws.getWorksheet().removeAssembly(assembly.getName());
      cmd.addCommand(new RemoveWSObjectCommand(assembly.getName()));
   }

   /**
    * Check if other assemblies of a worksheet depend on an assembly: a
    * table composed of it (a join, concatenation or mirror of it).
    * @param assembly the assembly.
    * @param ws the worksheet.
    * @param names the assemblies removed along with it, which don't count.
    */
   public static boolean hasDependent(Assembly assembly, Worksheet ws,
                                      Set<String> names)
   {
      String[] deps = getDependents(ws, assembly.getName());

      for(int i = 0; i < deps.length; i++) {
         if(names == null || !names.contains(deps[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Refresh the object of an assembly in the client.
    * @param rws the runtime worksheet.
    * @param name the assembly name.
    * @param recursive true to refresh the assemblies depending on it too.
    * @param cmd the command to add the commands to.
    */
   public static void refreshAssembly(RuntimeWorksheet rws, String name,
                                      boolean recursive, AssetCommand cmd)
   {
      Assembly assembly = rws.getWorksheet().getAssembly(name);

      if(!(assembly instanceof WSAssembly)) {
         return;
      }

      cmd.addCommand(new RefreshWSObjectCommand(((WSAssembly) assembly).getInfo()));

      if(recursive) {
         String[] deps = getDependents(rws.getWorksheet(), name);

         for(int i = 0; i < deps.length; i++) {
            refreshAssembly(rws, deps[i], true, cmd);
         }
      }
   }

   /**
    * Have the client load the data of a table: it is sent a command that
    * fires a load table data event back. The sandbox keeps no rows, so the
    * data read is always current.
    * @param rws the runtime worksheet.
    * @param name the table name; other assemblies have no data to load.
    * @param recursive true to load the tables depending on it too.
    * @param reset true if the data changed since it was last loaded.
    * @param cmd the command to add the commands to.
    */
   public static void loadTableData(RuntimeWorksheet rws, String name,
                                    boolean recursive, boolean reset,
                                    AssetCommand cmd)
   {
      if(!(rws.getWorksheet().getAssembly(name) instanceof TableAssembly)) {
         return;
      }

      cmd.addCommand(new InitTableDataCommand(name));

      if(recursive) {
         String[] deps = getDependents(rws.getWorksheet(), name);

         for(int i = 0; i < deps.length; i++) {
            loadTableData(rws, deps[i], true, reset, cmd);
         }
      }
   }

   /**
    * Refresh the public columns of a table from its private ones.
    * @param rws the runtime worksheet.
    * @param name the table name.
    * @param recursive true to refresh the tables depending on it too.
    * @param cmd the command to add the commands to.
    */
   public static void refreshColumnSelection(RuntimeWorksheet rws, String name,
                                             boolean recursive, AssetCommand cmd)
      throws Exception
   {
      if(!(rws.getWorksheet().getAssembly(name) instanceof TableAssembly)) {
         return;
      }

      rws.getAssetQuerySandbox().refreshColumnSelection(name, recursive);

      if(recursive) {
         String[] deps = getDependents(rws.getWorksheet(), name);

         for(int i = 0; i < deps.length; i++) {
            refreshColumnSelection(rws, deps[i], true, cmd);
         }
      }
   }

   /**
    * Give a new table the columns of its data: an embedded table the
    * columns of its data's header, a table composed of others the public
    * columns of each (of the first only for a concatenation, whose tables
    * share their columns). The public columns are made from them.
    * @param rws the runtime worksheet.
    * @param table the table.
    */
   public static void initColumnSelection(RuntimeWorksheet rws, TableAssembly table) {
      ColumnSelection columns = new ColumnSelection("private");

      if(table instanceof EmbeddedTableAssembly) {
         XEmbeddedTable data = ((EmbeddedTableAssembly) table).getEmbeddedData();

         for(int i = 0; data != null && i < data.getColCount(); i++) {
            Object header = data.getObject(0, i);
            ColumnRef column = new ColumnRef(new AttributeRef(
               null, header == null ? "Column" + i : header.toString()));
            column.setDataType(data.getDataType(i));
            columns.addAttribute(column);
         }
      }
      else if(table instanceof ComposedTableAssembly) {
         TableAssembly[] tables =
            ((ComposedTableAssembly) table).getTableAssemblies(false);
         boolean concat = table instanceof ConcatenatedTableAssembly;

         for(int i = 0; i < tables.length && (i == 0 || !concat); i++) {
            ColumnSelection sub = tables[i].getColumnSelection(true);

            for(int j = 0; j < sub.getAttributeCount(); j++) {
               DataRef ref = sub.getAttribute(j);
               ColumnRef column = new ColumnRef(new AttributeRef(
                  concat ? null : tables[i].getName(), ref.getAttribute()));
               column.setDataType(ref.getDataType());
               columns.addAttribute(column);
            }
         }
      }

      table.setColumnSelection(columns);
      table.resetColumnSelection();
   }

   /**
    * Send the date ranges the worksheet's conditions may name: the built-in
    * date conditions and the date range assemblies of the worksheet.
    * @param ws the worksheet.
    * @param cmd the command to add the commands to.
    */
   public static void refreshDateRange(Worksheet ws, AssetCommand cmd) {
      Assembly[] assemblies = ws.getAssemblies();
      Vector ranges = new Vector();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof DateRangeAssembly) {
            ranges.add(assemblies[i]);
         }
      }

      DateRangeAssembly[] arr = new DateRangeAssembly[ranges.size()];
      ranges.copyInto(arr);
      cmd.addCommand(new RefreshDateRangeCommand(new DateRangeProvider(
         WorksheetEngine.getBuiltinDateConditions(), arr)));
   }

   /**
    * Lay out the worksheet grid so that no two assemblies overlap: an
    * assembly that overlaps one placed before it moves down below it. The
    * client is sent the new place of each assembly moved.
    * @param rws the runtime worksheet.
    * @param id the id of the runtime worksheet.
    * @param cmd the command to add the commands to.
    * @return true if an assembly was moved.
    */
   public static boolean layout(RuntimeWorksheet rws, String id, AssetCommand cmd) {
      return layout(rws, id, cmd, new String[0]);
   }

   /**
    * Lay out the worksheet grid so that no two assemblies overlap. The
    * assemblies the user just moved keep their places and are placed
    * first; an assembly that overlaps one placed before it moves down below
    * it. The client is sent the place of the assemblies moved by the user
    * and of each assembly the layout moved.
    * @param rws the runtime worksheet.
    * @param id the id of the runtime worksheet.
    * @param cmd the command to add the commands to.
    * @param names the assemblies the user moved.
    * @return true if an assembly was moved, or placed where the user moved it.
    */
   public static boolean layout(RuntimeWorksheet rws, String id, AssetCommand cmd,
                                String[] names)
   {
      Worksheet ws = rws.getWorksheet();
      List moved = Arrays.asList(names);
      List order = new ArrayList();
      Assembly[] assemblies = ws.getAssemblies();

      for(int i = 0; i < names.length; i++) {
         if(ws.getAssembly(names[i]) != null) {
            order.add(ws.getAssembly(names[i]));
         }
      }

      for(int i = 0; i < assemblies.length; i++) {
         if(!moved.contains(assemblies[i].getName())) {
            order.add(assemblies[i]);
         }
      }

      List placed = new ArrayList();
      boolean laidOut = false;

      for(int i = 0; i < order.size(); i++) {
         Assembly assembly = (Assembly) order.get(i);
         Point pos = assembly.getPosition() == null ?
            new Point() : new Point(assembly.getPosition());
         boolean changed = moved.contains(assembly.getName());
         Rectangle overlap;

         while((overlap = getOverlap(placed, pos, assembly.getSize())) != null) {
            pos.y = overlap.y + overlap.height;
            changed = true;
         }

         if(changed) {
            assembly.setPosition(pos);
            MoveWSObjectCommand mcmd = new MoveWSObjectCommand(assembly.getName(), pos);
            mcmd.setID(id);
            cmd.addCommand(mcmd);
            laidOut = true;
         }

         placed.add(new Rectangle(pos, getSize(assembly)));
      }

      return laidOut;
   }

   /**
    * Get a placed area a block of cells overlaps, or null.
    */
   private static Rectangle getOverlap(List placed, Point pos, Dimension size) {
      Rectangle rect = new Rectangle(pos, size == null ? new Dimension(1, 1) : size);

      for(int i = 0; i < placed.size(); i++) {
         if(rect.intersects((Rectangle) placed.get(i))) {
            return (Rectangle) placed.get(i);
         }
      }

      return null;
   }

   /**
    * Get the size of an assembly in cells, one cell if it has none.
    */
   private static Dimension getSize(Assembly assembly) {
      return assembly.getSize() == null ? new Dimension(1, 1) : assembly.getSize();
   }

   /**
    * Get the tables of a worksheet composed of a table: a join,
    * concatenation or mirror of it.
    * @param ws the worksheet.
    * @param name the table name.
    */
   private static String[] getDependents(Worksheet ws, String name) {
      Assembly[] assemblies = ws.getAssemblies();
      Vector deps = new Vector();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof ComposedTableAssembly &&
            ((ComposedTableAssembly) assemblies[i]).getTableAssembly(name) != null)
         {
            deps.add(assemblies[i].getName());
         }
      }

      String[] arr = new String[deps.size()];
      deps.copyInto(arr);
      return arr;
   }

   /**
    * The entry type of a root folder, and the selector of entries of all
    * types.
    */
   private static final int ROOT_FOLDER = 4097;
   private static final int ALL_TYPES = -1;
   private static final int FOLDER = 1;
   private static final int DATA = 4;
   private static final int QUERY = 32;
   private static final int COLUMN = 8;
   /**
    * The query mode of meta data.
    */
   private static final int META_MODE = 1;
   /**
    * The query mode of live data.
    */
   private static final int LIVE_MODE = 0;
   /**
    * The query mode of data as the users see it.
    */
   private static final int RUNTIME_MODE = 4;
   /**
    * The entry types of a worksheet and a viewsheet.
    */
   private static final int WORKSHEET = 2;
   private static final int VIEWSHEET = 128;
}
