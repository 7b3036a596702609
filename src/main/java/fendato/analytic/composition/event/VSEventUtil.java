package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetService;
import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.AddVSObjectCommand;
import fendato.analytic.composition.command.InitTableLensCommand;
import fendato.analytic.composition.command.RemoveVSObjectCommand;
import fendato.analytic.composition.command.RefreshVSDateRangeCommand;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.analytic.composition.command.SetViewsheetInfoCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeSheet;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.WorksheetEngine;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.AssemblyEntry;
import fendato.report.composition.AssetTreeModel;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.TableDataVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.uql.viewsheet.Viewsheet;
import fendato.sree.portal.PortalThemesManager;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.VariableTable;
import fendato.uql.erm.DataRef;
import fendato.report.TableLens;
import fendato.sree.RepositoryEntry;
import fendato.sree.internal.AnalyticEngine;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.ItemMap;
import fendato.util.Tool;

import java.awt.Point;
import java.security.Principal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * Utilities of the viewsheet events.
 */
public class VSEventUtil {
   /**
    * Send an opened viewsheet to the client: the command is given the id of
    * the runtime viewsheet, its data is read afresh and the whole viewsheet
    * is sent.
    * @param engine the viewsheet engine the viewsheet is open in.
    * @param event the event that opened it.
    * @param user the user who opened it.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void openViewsheet(ViewsheetService engine, AssetEvent event,
      Principal user, String id, String uri, AssetCommand command)
      throws Exception
   {
      RuntimeViewsheet rvs = engine.getViewsheet(id, user);
      ChangedAssemblyList clist = new ChangedAssemblyList();
      command.setID(id);
      rvs.getViewsheetSandbox().reset(null, clist);
      refreshViewsheet(rvs, event, id, uri, command, true, true, clist);
   }

   /**
    * Send the whole viewsheet to the client: its info and base worksheet
    * entry first, then every assembly it holds, in the mode of its sandbox
    * (2 runtime, 1 design). The ready listener of the change list, if any,
    * is told when all are added so the commands go out.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    * @param initing true when the client's grid is being built.
    * @param reset true when the viewsheet's data was read again.
    * @param clist the assemblies the event changed.
    */
   public static void refreshViewsheet(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, AssetCommand command, boolean initing,
      boolean reset, ChangedAssemblyList clist) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      SetViewsheetInfoCommand icmd = new SetViewsheetInfoCommand(vs.getViewsheetInfo(),
                                                                 vs.getBaseEntry());
      icmd.setID(id);
      command.addCommand(icmd);
      int mode = rvs.getViewsheetSandbox().getMode();
      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof VSAssembly) {
            command.addCommand(new AddVSObjectCommand(
               ((VSAssembly) arr[i]).getVSAssemblyInfo(), mode));
         }
      }

      ChangedAssemblyList.ReadyListener rl =
         clist == null ? null : clist.getReadyListener();

      if(rl != null) {
         rl.onReady(clist);
      }
   }

   /**
    * Make an assembly of a viewsheet primary or not, and refresh it on the
    * client.
    * @param rvs the runtime viewsheet.
    * @param name the name of the assembly.
    * @param primary true to make it primary.
    * @param command the command that receives the replies.
    */
   public static void setAssemblyPrimary(RuntimeViewsheet rvs, String name,
      boolean primary, AssetCommand command) throws Exception
   {
      VSAssembly assembly = (VSAssembly) rvs.getViewsheet().getAssembly(name);

      if(assembly == null) {
         return;
      }

      assembly.getVSAssemblyInfo().setPrimary(primary);
      command.addCommand(
         new RefreshVSObjectCommand(assembly.getVSAssemblyInfo()));
   }

   /**
    * Send the client the date ranges that conditions may name (the built-in
    * date conditions).
    * @param command the command that receives the replies.
    */
   public static void refreshVSDateRange(AssetCommand command)
      throws Exception
   {
      AssetEvent event = command.getEvent();
      command.addCommand(new RefreshVSDateRangeCommand(
         WorksheetEngine.getDateRangeProvider(
            event == null ? null : event.getAssetRepository(), null)));
   }

   /**
    * Refresh on the client the viewsheets embedded in a viewsheet.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void refreshEmbeddedViewsheet(RuntimeViewsheet rvs,
      AssetEvent event, String uri, AssetCommand command) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();
      Assembly[] arr = vs == null ? new Assembly[0] : vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof Viewsheet) {
            command.addCommand(
               new RefreshVSObjectCommand(((Viewsheet) arr[i]).getInfo()));
         }
      }
   }

   /**
    * Process the change of an assembly and send the client what changed:
    * the sandbox reads again the data of the assembly and of the assemblies
    * its change reaches, and each of them is refreshed.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param name the absolute name of the changed assembly.
    * @param uri the link uri.
    * @param hint the kind of the change, VSAssembly bits.
    * @param command the command that receives the replies.
    */
   public static void execute(RuntimeViewsheet rvs, AssetEvent event,
      String name, String uri, int hint, AssetCommand command)
      throws Exception
   {
      ChangedAssemblyList clist = new ChangedAssemblyList();
      rvs.getViewsheetSandbox().processChange(name, hint, clist);
      execute(rvs, event, name, uri, clist, command, true);
   }

   /**
    * Send the client the assemblies a change reached: each assembly of the
    * change list is refreshed and its table data reloaded. The ready
    * listener of the list, if any, is told when all are done.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param name the absolute name of the changed assembly.
    * @param uri the link uri.
    * @param clist the assemblies the change reached.
    * @param command the command that receives the replies.
    * @param included false when the changed assembly itself is refreshed
    * by the event, not here.
    */
   public static void execute(RuntimeViewsheet rvs, AssetEvent event,
      String name, String uri, ChangedAssemblyList clist, AssetCommand command,
      boolean included) throws Exception
   {
      Vector names = new Vector();
      addNames(names, clist.getDataList());
      addNames(names, clist.getViewList());

      for(int i = 0; i < names.size(); i++) {
         String aname = (String) names.get(i);

         if(!included && aname.equals(name)) {
            continue;
         }

         if(rvs.getViewsheet().getAssembly(aname) instanceof VSAssembly) {
            refreshVSAssembly(rvs, aname, command);
            loadTableLens(rvs, event, aname, uri, command);
         }
      }

      ChangedAssemblyList.ReadyListener rl = clist.getReadyListener();

      if(rl != null) {
         rl.onReady(clist);
      }
   }

   /**
    * Add the names of a change list, once each.
    */
   private static void addNames(Vector names, Vector list) {
      for(int i = 0; i < list.size(); i++) {
         Object obj = list.get(i);
         String aname = obj instanceof AssemblyEntry ?
            ((AssemblyEntry) obj).getAbsoluteName() : (String) obj;

         if(aname != null && !names.contains(aname)) {
            names.add(aname);
         }
      }
   }

   /**
    * Get the name of the user who opened a sheet, null if none.
    */
   private static String getUserName(RuntimeSheet sheet) {
      return sheet.getUser() == null ? null : sheet.getUser().getName();
   }

   /**
    * Lay out the viewsheet after a change.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void layoutViewsheet(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, AssetCommand command) throws Exception
   {
      layoutViewsheet(rvs, event, id, uri, command, (String[]) null, null);
   }

   /**
    * Lay out the viewsheet after an assembly moved or resized.
    * @param name the assembly that moved, null if none.
    * @param clist the assemblies the change reached, null if none.
    */
   public static void layoutViewsheet(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, AssetCommand command, String name,
      ChangedAssemblyList clist) throws Exception
   {
      layoutViewsheet(rvs, event, id, uri, command,
                      name == null ? null : new String[] {name}, clist);
   }

   /**
    * Lay out the viewsheet: the assemblies of a tab stand one row below
    * it, at its column, and every assembly the layout moved or the user
    * moved is refreshed; then the assemblies a change reached are sent.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    * @param names the assemblies the user moved, null if none.
    * @param clist the assemblies the change reached, null if none.
    */
   public static void layoutViewsheet(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, AssetCommand command, String[] names,
      ChangedAssemblyList clist) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      Vector moved = new Vector();

      for(int i = 0; names != null && i < names.length; i++) {
         if(vs.getAssembly(names[i]) instanceof VSAssembly) {
            moved.add(names[i]);
         }
      }

      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(!(arr[i] instanceof TabVSAssembly)) {
            continue;
         }

         Point tpos = arr[i].getPosition();
         String[] children = ((TabVSAssembly) arr[i]).getAssemblies();

         for(int j = 0; tpos != null && children != null &&
                j < children.length; j++)
         {
            Assembly child = vs.getAssembly(children[j]);
            Point pos = new Point(tpos.x, tpos.y + 1);

            if(child != null && !pos.equals(child.getPosition())) {
               child.setPosition(pos);

               if(!moved.contains(children[j])) {
                  moved.add(children[j]);
               }
            }
         }
      }

      for(int i = 0; i < moved.size(); i++) {
         refreshVSAssembly(rvs, (String) moved.get(i), command);
      }

      if(clist != null) {
         execute(rvs, event, null, uri, clist, command, true);
      }
   }

   /**
    * Refresh an assembly on the client.
    * @param rvs the runtime viewsheet.
    * @param name the absolute name of the assembly.
    * @param command the command that receives the replies.
    */
   public static void refreshVSAssembly(RuntimeViewsheet rvs, String name,
                                        AssetCommand command) throws Exception
   {
      Assembly assembly = rvs.getViewsheet().getAssembly(name);

      if(assembly instanceof VSAssembly) {
         refreshVSAssembly(rvs, (VSAssembly) assembly, command);
      }
   }

   /**
    * Refresh an assembly on the client.
    * @param rvs the runtime viewsheet.
    * @param assembly the assembly.
    * @param command the command that receives the replies.
    */
   public static void refreshVSAssembly(RuntimeViewsheet rvs,
      VSAssembly assembly, AssetCommand command) throws Exception
   {
      // an output assembly is sent with the value of its data
      if(assembly instanceof OutputVSAssembly) {
         rvs.getViewsheetSandbox().getData(assembly.getAbsoluteName());
      }

      command.addCommand(
         new RefreshVSObjectCommand(getAssemblyInfo(rvs, assembly)));
   }

   /**
    * Get the info of an assembly as the client is sent it.
    * @param rvs the runtime viewsheet.
    * @param assembly the assembly.
    */
   public static VSAssemblyInfo getAssemblyInfo(RuntimeViewsheet rvs,
                                                VSAssembly assembly)
   {
      return assembly.getVSAssemblyInfo();
   }

   /**
    * Tell the client that the table data of an assembly is ready to be
    * loaded; other assemblies have none.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param name the absolute name of the assembly.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void loadTableLens(RuntimeViewsheet rvs, AssetEvent event,
      String name, String uri, AssetCommand command) throws Exception
   {
      if(rvs.getViewsheet().getAssembly(name) instanceof TableDataVSAssembly) {
         command.addCommand(new InitTableLensCommand(name));
      }
   }

   /**
    * Replace an assembly on the client: it is removed, then added anew.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param assembly the assembly.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void addDeleteVSObject(RuntimeViewsheet rvs, AssetEvent event,
      VSAssembly assembly, String uri, AssetCommand command) throws Exception
   {
      command.addCommand(
         new RemoveVSObjectCommand(assembly.getAbsoluteName()));
      command.addCommand(new AddVSObjectCommand(getAssemblyInfo(rvs, assembly),
         rvs.getViewsheetSandbox().getMode()));
   }

   /**
    * Remove an assembly from the viewsheet and the client. A tab holding
    * it no longer lists it, and the assemblies bound to the same table are
    * read again and refreshed.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param assembly the assembly.
    * @param command the command that receives the replies.
    * @param layout true to lay out the viewsheet after.
    */
   public static void removeVSAssembly(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, VSAssembly assembly, AssetCommand command,
      boolean layout) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();
      String name = assembly.getAbsoluteName();
      ChangedAssemblyList clist = new ChangedAssemblyList();
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      box.processChange(name, VSAssembly.OUTPUT_DATA_CHANGED, clist);
      vs.removeAssembly(assembly.getName());
      box.updateAssembly(name);
      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof TabVSAssembly) {
            TabVSAssembly tab = (TabVSAssembly) arr[i];
            Vector children = new Vector(Arrays.asList(tab.getAssemblies()));

            if(children.remove(assembly.getName())) {
               tab.setAssemblies(
                  (String[]) children.toArray(new String[children.size()]));

               if(assembly.getName().equals(tab.getSelected())) {
                  tab.setSelected(children.size() == 0 ?
                                  null : (String) children.get(0));
               }

               refreshVSAssembly(rvs, tab, command);
            }
         }
      }

      command.addCommand(new RemoveVSObjectCommand(name));
      execute(rvs, event, name, uri, clist, command, false);

      if(layout) {
         layoutViewsheet(rvs, event, id, uri, command);
      }
   }

   /**
    * Move assemblies by some grid cells, and the assemblies of a moved tab
    * with it; none moves past the first row or column.
    * @param rvs the runtime viewsheet.
    * @param names the absolute names of the assemblies.
    * @param x the columns to move by.
    * @param y the rows to move by.
    * @param command the command that receives the replies.
    */
   public static void moveVSAssembly(RuntimeViewsheet rvs, String[] names,
      int x, int y, AssetCommand command) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();
      Vector list = new Vector();

      for(int i = 0; names != null && i < names.length; i++) {
         Assembly assembly = vs.getAssembly(names[i]);

         if(assembly == null || list.contains(assembly)) {
            continue;
         }

         list.add(assembly);

         if(assembly instanceof TabVSAssembly) {
            String[] children = ((TabVSAssembly) assembly).getAssemblies();

            for(int j = 0; children != null && j < children.length; j++) {
               Assembly child = vs.getAssembly(children[j]);

               if(child != null && !list.contains(child)) {
                  list.add(child);
               }
            }
         }
      }

      for(int i = 0; i < list.size(); i++) {
         VSAssembly assembly = (VSAssembly) list.get(i);
         Point pos = assembly.getPosition() == null ?
            new Point() : assembly.getPosition();
         assembly.setPosition(new Point(Math.max(0, pos.x + x),
                                        Math.max(0, pos.y + y)));
         refreshVSAssembly(rvs, assembly, command);
      }
   }

   /**
    * Share the selection of an assembly with the assemblies of the same
    * shared filter in the other viewsheets the user has open: each takes
    * the selection, its viewsheet's data is processed and it is sent to
    * the client, after this viewsheet is executed and laid out.
    * @param assembly the selection assembly whose selection changed.
    * @param slist the selection list applied, null for a calendar.
    * @param hint the kind of the change.
    * @param event the event being processed.
    * @param rvs the runtime viewsheet.
    * @param command the command that receives the replies.
    * @param clist the assemblies the change reached in this viewsheet.
    * @return true if the selection is shared and all was done here, false
    * if the assembly has no shared filter.
    */
   public static boolean processSharedSelection(SelectionVSAssembly assembly,
      SelectionList slist, int hint, ViewsheetEvent event,
      RuntimeViewsheet rvs, AssetCommand command, ChangedAssemblyList clist)
      throws Exception
   {
      Viewsheet vs = assembly.getViewsheet();

      if(vs == null || vs.getViewsheetInfo() == null ||
         vs.getViewsheetInfo().getFilterID(assembly.getName()) == null)
      {
         return false;
      }

      String name = assembly.getAbsoluteName();
      execute(rvs, event, name, event.getLinkURI(), clist, command, true);
      layoutViewsheet(rvs, event, event.getID(), event.getLinkURI(), command);
      WorksheetService engine = event.getWorksheetEngine();
      RuntimeSheet[] sheets = engine instanceof WorksheetEngine ?
         ((WorksheetEngine) engine).getRuntimeSheets() : new RuntimeSheet[0];

      for(int i = 0; i < sheets.length; i++) {
         if(!(sheets[i] instanceof RuntimeViewsheet) || sheets[i] == rvs ||
            !Tool.equals(getUserName(sheets[i]), getUserName(rvs)))
         {
            continue;
         }

         RuntimeViewsheet orvs = (RuntimeViewsheet) sheets[i];
         Viewsheet ovs = orvs.getViewsheet();
         SelectionVSAssembly shared = ovs == null ? null :
            VSUtil.getSharedSelectionVSAssembly(ovs, assembly);

         if(shared == null) {
            continue;
         }

         int ohint = shared.copyStateSelection(assembly);
         ChangedAssemblyList olist = new ChangedAssemblyList();
         orvs.getViewsheetSandbox().processChange(
            shared.getAbsoluteName(), ohint, olist);
         AssetCommand ocommand = new AssetCommand(event);
         execute(orvs, event, shared.getAbsoluteName(), event.getLinkURI(),
                 olist, ocommand, true);

         for(int j = 0; j < ocommand.getCommandCount(); j++) {
            AssetCommand cmd = ocommand.getCommand(j);
            cmd.put("__ID__", orvs.getID());
            command.addCommand(cmd);
         }
      }

      command.addCommand(new MessageCommand("", MessageCommand.OK));
      return true;
   }

   /**
    * Get the repository entries of some types a user may access: those in
    * the top folder and, through each folder, those below it; or, when the
    * client names the folders it shows, those directly in them.
    * @param engine the report repository.
    * @param user the user.
    * @param permission the access wanted (r read, w write).
    * @param selector the entry types, RepositoryEntry bits.
    * @param detailType the type of the entries the client shows in detail.
    * @param pentries the folders the client shows, null for all.
    */
   public static RepositoryEntry[] getRepositoryEntries(AnalyticEngine engine,
      Principal user, String permission, int selector, String detailType,
      RepositoryEntry[] pentries) throws Exception
   {
      Vector list = new Vector();

      if(pentries == null) {
         addRepositoryEntries(engine, user, permission, selector, "/", list);
      }
      else {
         for(int i = 0; i < pentries.length; i++) {
            RepositoryEntry[] arr = engine.getRepositoryEntries(
               pentries[i].getPath(), user, permission,
               selector | RepositoryEntry.FOLDER);
            list.addAll(Arrays.asList(arr));
         }
      }

      return (RepositoryEntry[]) list.toArray(new RepositoryEntry[list.size()]);
   }

   /**
    * Add the entries of a folder and, through each folder, of those below.
    */
   private static void addRepositoryEntries(AnalyticEngine engine,
      Principal user, String permission, int selector, String path,
      Vector list) throws Exception
   {
      RepositoryEntry[] arr = engine.getRepositoryEntries(path, user,
         permission, selector | RepositoryEntry.FOLDER);

      for(int i = 0; i < arr.length; i++) {
         if(arr[i].isFolder()) {
            if((selector & RepositoryEntry.FOLDER) != 0) {
               list.add(arr[i]);
            }

            if(!arr[i].getPath().equals(path)) {
               addRepositoryEntries(engine, user, permission, selector,
                                    arr[i].getPath(), list);
            }
         }
         else {
            list.add(arr[i]);
         }
      }
   }

   /**
    * Warn the user of a viewsheet that a table shows no data: it has no
    * rows below its header.
    * @param table the table.
    * @param rvs the runtime viewsheet.
    * @param command the command that receives the replies.
    */
   public static void addWarningTextCommand(TableLens table,
      RuntimeViewsheet rvs, AssetCommand command)
   {
      table.moreRows(table.getHeaderRowCount() + 1);

      if(table.getRowCount() >= 0 &&
         table.getRowCount() <= table.getHeaderRowCount())
      {
         command.addCommand(new MessageCommand(
            Catalog.getCatalog().getString("No data"),
            MessageCommand.INFO));
      }
   }

   /**
    * Get the embedded data of a worksheet table that a viewsheet shows
    * and edits.
    * @param table the embedded table.
    */
   public static XEmbeddedTable getVSEmbeddedData(EmbeddedTableAssembly table) {
      return table.getEmbeddedData();
   }

   /**
    * Make the tree of the base worksheet of a viewsheet: under the root,
    * each table of the worksheet (in grid order) with its public columns
    * and their data types. A user who may not read the worksheet gets an
    * empty tree.
    * @param rep the asset repository, null to check no permission.
    * @param user the user.
    * @param vs the viewsheet.
    */
   public static AssetTreeModel refreshBaseWSTree(AssetRepository rep,
      Principal user, Viewsheet vs) throws Exception
   {
      AssetTreeModel model = new AssetTreeModel();
      AssetTreeModel.Node root =
         new AssetTreeModel.Node(new AssetEntry(1, 1, "root", null));
      model.setRoot(root);
      Worksheet ws = vs.getBaseWorksheet();
      AssetEntry bentry = vs.getBaseEntry();
      String uname = user == null ? null : user.getName();

      if(ws == null || rep != null && bentry != null &&
         !rep.checkPermission(user, "", bentry.getPath(), "r"))
      {
         return model;
      }

      Assembly[] arr = ws.getAssemblies();
      Arrays.sort(arr, new WSAssemblyComparator(ws));

      for(int i = 0; i < arr.length; i++) {
         if(!(arr[i] instanceof TableAssembly)) {
            continue;
         }

         TableAssembly table = (TableAssembly) arr[i];
         AssetTreeModel.Node node = new AssetTreeModel.Node(new AssetEntry(
            0, 21, "/baseWorksheet/" + table.getName(), uname));
         node.setRequested(true);
         ColumnSelection cols = table.getColumnSelection(true);

         for(int j = 0; j < cols.getAttributeCount(); j++) {
            ColumnRef col = VSUtil.getVSColumnRef((ColumnRef) cols.getAttribute(j));
            AssetEntry centry = new AssetEntry(0, 12, col.getName(), uname);
            centry.setProperty("dtype", col.getDataType());
            node.addNode(new AssetTreeModel.Node(centry));
         }

         root.addNode(node);
      }

      return model;
   }

   /**
    * Check if the user of an event may access the base worksheet of a
    * viewsheet. A viewsheet without a base worksheet entry is allowed.
    * @param vs the viewsheet.
    * @param event the event whose user is checked.
    * @param action the access wanted (r read, w write, d delete).
    * @return false if the access is not granted or can't be checked.
    */
   public static boolean checkBaseWSPermission(Viewsheet vs, AssetEvent event,
                                               String action)
   {
      return checkBaseWSPermission(vs, event.getUser(),
                                   event.getAssetRepository(), action);
   }

   /**
    * Check if a user may access the base worksheet of a viewsheet. A
    * viewsheet without a base worksheet entry is allowed.
    * @param vs the viewsheet.
    * @param user the user.
    * @param rep the asset repository.
    * @param action the access wanted (r read, w write, d delete).
    * @return false if the access is not granted or can't be checked.
    */
   public static boolean checkBaseWSPermission(Viewsheet vs, Principal user,
                                               AssetRepository rep,
                                               String action)
   {
      AssetEntry entry = vs == null ? null : vs.getBaseEntry();

      if(entry == null) {
         return true;
      }

      try {
         return rep.checkPermission(user, "", entry.getPath(), action);
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Check if a worksheet assembly is a table of embedded data.
    */
   public static boolean isEmbeddedDataSource(Assembly assembly) {
      return assembly instanceof EmbeddedTableAssembly;
   }

   /**
    * Drop from a command the sub commands that a later equal sub command
    * (the same command for the same assembly) makes useless, so that only
    * the last stands.
    * @param command the command.
    */
   public static void shrinkCommand(AssetCommand command) {
      for(int i = command.getCommandCount() - 1; i > 0; i--) {
         AssetCommand cmd = command.getCommand(i);

         for(int j = i - 1; j >= 0; j--) {
            if(cmd.equals(command.getCommand(j))) {
               command.removeCommand(j);
               i--;
            }
         }
      }
   }

   /**
    * Get the color scheme of the portal, the theme viewsheets are exported
    * and shown in.
    */
   public static String getColorScheme() {
      return PortalThemesManager.getManager().getColorScheme();
   }

   /**
    * Decode the parameters the client sends with a viewsheet refresh: each
    * item is a parameter name and its value written by
    * <tt>Tool.encodeParameter</tt>.
    * @param map the parameters.
    * @return the variable table of the parameter values.
    */
   public static VariableTable decodeParameters(ItemMap map) {
      VariableTable vars = new VariableTable();
      Iterator keys = map.keySet().iterator();

      while(keys.hasNext()) {
         Object key = keys.next();
         Object val = map.get(key);
         vars.put(key.toString(), val instanceof String ?
            Tool.decodeParameter((String) val) : val);
      }

      return vars;
   }

   /**
    * Orders data refs by attribute name, ignoring case.
    */
   public static class DataRefComparator implements Comparator {
      /**
       * Compare two data refs.
       */
      public int compare(Object o1, Object o2) {
         return ((DataRef) o1).getAttribute().compareToIgnoreCase(
            ((DataRef) o2).getAttribute());
      }
   }

   /**
    * Orders the assemblies of a worksheet as they stand in its grid: by row,
    * then by column, then by name.
    */
   public static class WSAssemblyComparator implements Comparator {
      /**
       * Create a comparator.
       * @param ws the worksheet the assemblies belong to.
       */
      public WSAssemblyComparator(Worksheet ws) {
         this.ws = ws;
      }

      /**
       * Compare two assemblies.
       */
      public int compare(Object o1, Object o2) {
         Assembly a1 = (Assembly) o1;
         Assembly a2 = (Assembly) o2;
         Point p1 = a1.getPosition() == null ? new Point() : a1.getPosition();
         Point p2 = a2.getPosition() == null ? new Point() : a2.getPosition();

         if(p1.y != p2.y) {
            return p1.y < p2.y ? -1 : 1;
         }

         if(p1.x != p2.x) {
            return p1.x < p2.x ? -1 : 1;
         }

         return a1.getName().compareTo(a2.getName());
      }

      private Worksheet ws;
   }
}
