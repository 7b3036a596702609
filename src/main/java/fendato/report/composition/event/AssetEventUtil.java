package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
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
    */
   public static void layout(RuntimeWorksheet rws, String id, AssetCommand cmd) {
      layout(rws, id, cmd, new String[0]);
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
    */
   public static void layout(RuntimeWorksheet rws, String id, AssetCommand cmd,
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
         }

         placed.add(new Rectangle(pos, getSize(assembly)));
      }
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
