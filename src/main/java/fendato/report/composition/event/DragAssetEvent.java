package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.MirrorAssembly;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.QueryBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.DependencyComparator;
import fendato.uql.erm.AttributeRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This event is used to drag a asset from the asset tree to create a new assembly.
 *
 * @hidden
 */
public class DragAssetEvent extends WorksheetEvent {
   /**
    * Create a event with empty parameters. This constructor is necessary because this
    * event is written to xml format and read back.
    */
   public DragAssetEvent() {
      super();
   }

   /**
    * Create a drag asset event.
    * @param entries the dragged asset tree nodes.
    */
   public DragAssetEvent(AssetEntry[] entries) {
      this();
      this.entries = entries;
   }

   /**
    * Create a drag asset event.
    * @param entries the dragged asset tree nodes.
    * @param point the dropped point.
    */
   public DragAssetEvent(AssetEntry[] entries, Point point) {
      this();
      // process parses x and y as integers, so this is the constructor that supplies the drop
      // point it needs.
      put("x", "" + point.x);
      put("y", "" + point.y);
      this.entries = entries;
   }

   /**
    * Get the event name.
    * @return a message describes this event. It will be used as undo/redo actions message.
    */
   public String getName() {
      return catalog.getString("New Assembly");
   }

   /**
    * Get the assemblies who will be mapped.
    * @return an array of assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Create a new assembly in the runtime worksheet from the dragged assets.
    * @param worksheet the runtime worksheet that is modified.
    * @param command the assets commands that are performed.
    */
   public void process(RuntimeWorksheet worksheet, AssetCommand command)
      throws Exception
   {
      AssetRepository engine = getWorksheetEngine().getAssetRepository();
      Worksheet ws = worksheet.getWorksheet();
      // Both coordinates must be stored as decimal strings; parseInt throws before the worksheet
      // is touched if either is missing or malformed.
      int x = Integer.parseInt((String) get("x")), y = Integer.parseInt((String) get("y"));

      // A single dragged worksheet becomes a mirror assembly. Any other drop is treated as a set
      // of columns and becomes one bound table.
      if(entries.length == 1 && entries[0].isWorksheet()) {
         AssetEntry entry = entries[0];
         Worksheet sheet = (Worksheet) engine.getSheet(entry, worksheet.getUser(), true, false);
         // Problems found while loading the sheet are read from this list. It is cleared after
         // being reported, so a later load does not report them again.
         List assetErrors = (List) AssetRepository.ASSET_ERRORS.get();

         // error in worksheet?
         if(assetErrors != null && assetErrors.size() > 0) {
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < assetErrors.size(); i++) {
               if(i > 0) {
                  buf.append(", ");
               }

               buf.append(assetErrors.get(i));
            }

            // The message lists the errors and then the entry, e.g. errors "a" and "b" on entry
            // "D" give "a, b(D)".
            buf.append("(" + entry.getDescription() + ")");
            assetErrors.clear();
            String msg = Catalog.getCatalog().getString(
               "common.composition.mirrorAssemblies.updateFailed", buf.toString());
            command.addCommand(new MessageCommand(msg, 4));
            return;
         }

         Assembly pri = sheet.getPrimaryAssembly();
         // The mirror is named after the sheet's primary assembly, or after the entry when there
         // is none. getNextName keeps the name unique in the destination.
         String baseName = pri == null ? entry.getName() : pri.getName();
         MirrorAssembly mirror = null;
         String name = null;

         // if the worksheet has already been added to the destination, copy it
         Assembly[] assemblies = ws.getAssemblies();
         WSAssembly[] wsAssemblies = new WSAssembly[0];

         // Only the first visible mirror of the same entry is copied. The break stops the scan,
         // and the outer assemblies are not copied again.
         for(int i=0; i<assemblies.length; i++) {
            if(assemblies[i].isVisible() && (assemblies[i] instanceof MirrorAssembly) &&
               entry.equals(((MirrorAssembly)assemblies[i]).getEntry())) {
               name = AssetUtil.getNextName(ws, baseName);
               mirror = (MirrorAssembly) ((WSAssembly) assemblies[i]).copyAssembly(name);

               // A table mirror is rebuilt from the assembly its copy points at. Any other copied
               // mirror is kept as it is, with auto update switched on.
               if(mirror instanceof TableAssembly) {
                  String assemblyName = mirror.getAssemblyName();
                  AssetEntry mirrorEntry = mirror.getEntry();
                  WSAssembly wsAssembly = (WSAssembly) ws.getAssembly(assemblyName);
                  mirror = (MirrorAssembly)
                     AssetEventUtil.createMirrorAssembly(worksheet, wsAssembly, name, mirrorEntry);
               }
               else {
                  mirror.setAutoUpdate(true);
               }

               break;
            }
         }

         // copy the outer and primary assembly
         if(mirror == null) {
            // Outer assemblies are placed one row below the drop point and the mirror at it. The
            // last copied assembly is the mirror's base, so the array must not be empty.
            wsAssemblies = AssetUtil.copyOuterAssemblies(engine, entry, getUser(), ws, new Point(x, y + 1));
            WSAssembly pasmb = wsAssemblies[wsAssemblies.length - 1];
            name = AssetUtil.getNextName(ws, baseName);
            mirror = (MirrorAssembly) AssetEventUtil.createMirrorAssembly(
               worksheet, pasmb, name, entry);
            mirror.setLastModified(sheet.getLastModified());
         }

         ((WSAssembly) mirror).setPosition(new Point(x, y));
         ws.addAssembly((WSAssembly) mirror);

         // prompt for variable values if any
         if(AssetEventUtil.refreshVariables(worksheet, null, command, false)) {
            return;
         }

         // create added outer tables
         Arrays.sort(wsAssemblies, new DependencyComparator(ws, true));

         // When an existing mirror was copied, wsAssemblies is still empty and this loop does
         // nothing.
         for(int i = 0; i < wsAssemblies.length; i++) {
            String assemblyName = wsAssemblies[i].getName();
            AssetEventUtil.createAssembly(worksheet, wsAssemblies[i], command);
            // load the data of the copied outer table
            AssetEventUtil.loadTableData(worksheet, assemblyName, false, false, command);
            AssetEventUtil.refreshAssembly(worksheet, assemblyName, false, command);
         }

         // The mirror is created after the outer assemblies it is built on.
         AssetEventUtil.createAssembly(worksheet, (WSAssembly) mirror, command);

         if(mirror instanceof DateRangeAssembly) {
            AssetEventUtil.refreshDateRange(ws, command);
         }

         // load table in case the primary is not in the list
         AssetEventUtil.loadTableData(worksheet, name, false, false, command);
         AssetEventUtil.refreshAssembly(worksheet, name, false, command);
         // layout children
         AssetEventUtil.layout(worksheet, getID(), command);
         command.addCommand(new HelpCommand("Outer", 7, false));
         return;
      }
      // dragging folder?
      else if(entries.length == 1 && entries[0].isFolder()) {
         // A folder is replaced by its children. Unsupported folder types yield an empty array,
         // which the check below turns into a no-op.
         entries = getSubEntries(entries[0]);
      }

      // empty?
      if(entries.length == 0) {
         return;
      }

      // figure out prefix, source, type, which should be valid
      AssetEntry firstEntry = entries[0];
      // The first entry's prefix, source and type are the reference. Entries that are not columns
      // or that differ from it are dropped without notice.
      String prefix = firstEntry.getProperty("prefix");
      String source = firstEntry.getProperty("source");
      String type = firstEntry.getProperty("type");
      List entryList = new ArrayList();

      for(int i=0; i<entries.length; i++) {
         AssetEntry entry = entries[i];
         String prefix0 = entry.getProperty("prefix");
         String source0 = entry.getProperty("source");

         // check all entries are columns from the same table and data source
         if(entry.isColumn() && prefix0 != null && source0 != null &&
            Tool.equals(prefix0, prefix) && Tool.equals(source0, source) &&
            Tool.equals(entry.getProperty("type"), type))
         {
            entryList.add(entry);
         }
      }

      // type must also be an integer string, because it is parsed to build the SourceInfo.
      if(type == null || entryList.size() == 0) {
         return;
      }

      firstEntry = (AssetEntry) entryList.get(0);
      SourceInfo sinfo =
         new SourceInfo(Integer.parseInt(type), prefix, source);
      // The table name defaults to the source. The last column with a non-empty entity overrides
      // it, e.g. entities A then B name the table B.
      String tableName = source;

      // physical table
      if(sinfo.getType() == 8) {
         sinfo.setProperty("__schema__",
                           firstEntry.getProperty("__schema__"));
         sinfo.setProperty("__catalog__",
                           firstEntry.getProperty("__catalog__"));
         sinfo.setProperty("__table_type__",
                           firstEntry.getProperty("__table_type__"));
      }

      ColumnSelection cols = new ColumnSelection();

      // setup columns for the selected columns
      for(int i = 0; i < entryList.size(); i++) {
         AssetEntry entry = (AssetEntry) entryList.get(i);
         String entity = entry.getProperty("entity");
         String attr = entry.getProperty("attribute");

         // create attribute ref and column ref for column selection.
         AttributeRef attributeRef = new AttributeRef(entity, attr);
         ColumnRef columnRef = new ColumnRef(attributeRef);
         String dtype = entry.getProperty("dtype");
         columnRef.setDataType(dtype);
         cols.addAttribute(columnRef);

         if(entity != null && entity.length() > 0) {
            tableName = entity;
         }
      }

      // The name is normalized and then numbered so it is unique in the worksheet.
      tableName = AssetUtil.getNextName(ws, AssetUtil.normalizeTable(tableName));
      BoundTableAssembly btable;

      // The assembly class follows the source type. Type 8 gets the physical table that the
      // schema, catalog and table type were set for above.
      if(sinfo.getType() == 1) {
         btable = new BoundTableAssembly(ws, tableName);
      }
      else if(sinfo.getType() == 8) {
         btable = new PhysicalBoundTableAssembly(ws, tableName);
      }
      else {
         btable = new QueryBoundTableAssembly(ws, tableName);
      }

      btable.setColumnSelection(cols);
      btable.setSourceInfo(sinfo);
      btable.setPosition(new Point(x, y));

      ws.addAssembly(btable);
      // Unlike the worksheet path, the table is created and laid out before the variable prompt.
      // Only the data load is skipped when prompting.
      AssetEventUtil.createAssembly(worksheet, btable, command);
      // layout children
      AssetEventUtil.layout(worksheet, getID(), command);
      // prompt for variable values if any
      if(AssetEventUtil.refreshVariables(worksheet, tableName, command)) {
         return;
      }

      AssetEventUtil.loadTableData(worksheet, tableName, true, true, command);
      AssetEventUtil.refreshAssembly(worksheet, tableName, true, command);
   }

   /**
    * Get all sub entries of a folder.
    */
   private AssetEntry[] getSubEntries(AssetEntry entry) throws Exception {
      AssetRepository engine = getWorksheetEngine().getAssetRepository();
      int type = entry.getType();

      // Only these three entry types are expanded. Any other folder gives no entries, so process
      // adds nothing.
      if(type != 21 &&
         type != 37 &&
         type != 1281)
      {
         return new AssetEntry[0];
      }

      return engine.getEntries(entry, getUser(), null, -1);
   }

   /**
    * Write the contents of the object. Subclasses should override this
    * method to customize.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // Entries are written only when set, and parseContents leaves them unset when the tag is
      // absent.
      if(entries != null) {
         writer.print("<entries>");

         for(int i = 0; i < entries.length; i++) {
            entries[i].writeXML(writer);
         }

         writer.print("</entries>");
      }
   }

   /**
    * Parse the contents of the object. Subclasses should override this
    * method to customize.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);
      Element elem = Tool.getChildNodeByTagName(root, "entries");

      if(elem != null) {
         List list = new ArrayList();
         NodeList nlist = elem.getChildNodes();

         for(int i = 0; i < nlist.getLength(); i++) {
            // Every child node is cast to Element, so the entries block must hold no text nodes
            // such as whitespace.
            list.add(AssetEntry.createAssetEntry((Element) nlist.item(i)));
         }

         entries = new AssetEntry[list.size()];
         list.toArray(entries);
      }
   }

   private AssetEntry[] entries;
   private Catalog catalog = Catalog.getCatalog();
}
