package fendato.uql.asset.internal;

import fendato.report.TableLens;
import fendato.report.internal.table.XTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.XTable;
import fendato.report.composition.WorksheetService;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.report.internal.Util;
import fendato.uql.ConditionList;
import fendato.uql.HierarchyItem;
import fendato.uql.JunctionOperator;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AttachedAssembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.DefaultConditionAssembly;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import java.awt.Point;
import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Asset utilities.
 */
public class AssetUtil {
   /**
    * Get the asset repository.
    * @param design true for the repository of the designer: the one of its
    * worksheet service, null when no designer runs; false for the asset
    * repository of the server, kept in the indexed storage.
    */
   public static synchronized AssetRepository getAssetRepository(boolean design) {
      if(design) {
         DesignRuntime runtime = DesignRuntime.getRuntime();
         WorksheetService service = runtime == null ? null :
            runtime.getWorksheetService();

         return service == null ? null : service.getAssetRepository();
      }

      if(repository == null) {
         repository = new RuntimeAssetEngine(null, null);
      }

      return repository;
   }

   /**
    * Set if data worksheets are enabled (the component is licensed).
    */
   public static void setAssetEnabled(boolean enabled) {
      assetEnabled = enabled;
   }

   /**
    * Find the column of a table that holds a column of a worksheet table:
    * by its name, else by the column it wraps.
    * @return the column index, or -1.
    */
   public static int findColumn(TableLens table, DataRef ref) {
      int col = Util.findColumn(table, ref);

      if(col < 0 && ref instanceof ColumnRef) {
         col = Util.findColumn(table, ((ColumnRef) ref).getDataRef());
      }

      return col;
   }

   /**
    * Find the column of a table that holds a column of a worksheet table.
    * @param partial true to take a header that ends with the column's name
    * too.
    * @return the column index, or -1.
    */
   public static int findColumn(TableLens table, DataRef ref, boolean partial) {
      int col = findColumn(table, ref);
      return col >= 0 || !partial || ref == null ? col :
         Util.findColumn(table, ref.getAttribute(), true);
   }

   /**
    * Find the column of a table that holds a column of a worksheet table:
    * by its name, else by the column it wraps.
    * @return the column index, or -1.
    */
   public static int findColumn(XTable table, DataRef ref) {
      return findColumn(table instanceof TableLens ? (TableLens) table :
                        new XTableLens(table), ref);
   }

   /**
    * Find the column of a selection that a column of a table holds.
    * @param table the table.
    * @param col the column index in the table.
    * @param columns the columns of the worksheet table.
    * @return the column, or null if none is held at the index.
    */
   public static ColumnRef findColumn(XTable table, int col, ColumnSelection columns) {
      for(int i = 0; i < columns.getAttributeCount(); i++) {
         ColumnRef column = (ColumnRef) columns.getAttribute(i);

         if(findColumn(table, column) == col) {
            return column;
         }
      }

      return null;
   }

   /**
    * Check if a name may be given to a column of a table: no other column
    * of the table is known by it.
    * @param columns the columns of the table.
    * @param column the column to be named, or null for a new one.
    * @param alias the name.
    */
   public static boolean isValidAlias(ColumnSelection columns, ColumnRef column,
                                      String alias)
   {
      return isValidAlias(columns, column, alias, false);
   }

   /**
    * Check if a name may be given to a column of a table: no other column
    * of the table is known by it.
    * @param columns the columns of the table.
    * @param column the column to be named, or null for a new one.
    * @param alias the name.
    * @param attribute true if no column's attribute may have the name
    * either, as for a new column that names itself by its attribute.
    */
   public static boolean isValidAlias(ColumnSelection columns, ColumnRef column,
                                      String alias, boolean attribute)
   {
      for(int i = 0; i < columns.getAttributeCount(); i++) {
         DataRef ref = columns.getAttribute(i);

         if(ref == column) {
            continue;
         }

         if(alias.equalsIgnoreCase(ref.getName()) ||
            attribute && alias.equalsIgnoreCase(ref.getAttribute()))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Find the alias a column needs to be told apart from the other columns
    * of a table: its attribute numbered, as "Name_1", when another column is
    * known by its attribute.
    * @return the alias, or null if it needs none.
    */
   public static String findAlias(ColumnSelection columns, ColumnRef column) {
      String attr = column.getAttribute();

      if(isValidAlias(columns, column, attr)) {
         return null;
      }

      for(int i = 1;; i++) {
         if(isValidAlias(columns, column, attr + "_" + i)) {
            return attr + "_" + i;
         }
      }
   }

   /**
    * Make a condition assembly of the conditions of a bound table: the
    * assembly, attached to the table's source, takes a copy of the table's
    * conditions and the next free name of the worksheet.
    * @param table the table.
    * @return the assembly, or null if the table is not bound to a source or
    * has no conditions.
    */
   public static ConditionAssembly createConditionAssembly(TableAssembly table) {
      ConditionListWrapper wrapper = table.getPreConditionList();
      ConditionList conds = wrapper == null ? null : wrapper.getConditionList();

      if(!(table instanceof BoundTableAssembly) || conds == null || conds.isEmpty()) {
         return null;
      }

      Worksheet ws = table.getWorksheet();
      DefaultConditionAssembly assembly = new DefaultConditionAssembly(
         ws, getNextName(ws, "Condition"));
      assembly.setAttachedType(1);
      assembly.setAttachedSource(
         (SourceInfo) ((BoundTableAssembly) table).getSourceInfo().clone());
      assembly.setConditionList((ConditionList) conds.clone());
      return assembly;
   }

   /**
    * Get the assembly of the worksheet attached to a column of a table: the
    * first attached to a column (type 3) of the source the table is bound to
    * and to the column's attribute.
    * @return the assembly, or null if none is.
    */
   public static AttachedAssembly getColumnAttachedAssembly(TableAssembly table,
                                                            ColumnRef column)
   {
      if(!(table instanceof BoundTableAssembly)) {
         return null;
      }

      SourceInfo source = ((BoundTableAssembly) table).getSourceInfo();
      Assembly[] assemblies = table.getWorksheet().getAssemblies();
      DataRef ref = column.getDataRef();

      for(int i = 0; i < assemblies.length; i++) {
         if(!(assemblies[i] instanceof NamedGroupAssembly)) {
            continue;
         }

         NamedGroupAssembly group = (NamedGroupAssembly) assemblies[i];
         DataRef attr = group.getAttachedAttribute();

         if(group.getAttachedType() == 3 && source.equals(group.getAttachedSource()) &&
            attr != null && ref != null && Tool.equals(attr.getEntity(), ref.getEntity()) &&
            Tool.equals(attr.getAttribute(), ref.getAttribute()))
         {
            return group;
         }
      }

      return null;
   }

   /**
    * Get the entries of the types of a selector under a folder and the
    * folders below it.
    * @param rep the repository.
    * @param folder the folder.
    * @param user the user who reads the folders.
    * @param selector the types of the entries wanted, a mask of type bits.
    * @param depth the levels of folders to descend, negative for all.
    * @param permission true to list only what the user may read.
    */
   public static AssetEntry[] getEntries(AssetRepository rep, AssetEntry folder,
                                         Principal user, int selector, int depth,
                                         boolean permission)
      throws Exception
   {
      List list = new ArrayList();
      AssetEntry[] entries = rep.getEntries(folder, user, permission ? "r" : null,
                                            selector | 1);

      for(int i = 0; i < entries.length; i++) {
         if((entries[i].getType() & selector) != 0) {
            list.add(entries[i]);
         }

         if(entries[i].isFolder() && depth != 0) {
            list.addAll(java.util.Arrays.asList(
               getEntries(rep, entries[i], user, selector, depth - 1, permission)));
         }
      }

      return (AssetEntry[]) list.toArray(new AssetEntry[list.size()]);
   }

   /**
    * Copy the primary assembly of a worksheet, with the assemblies it is
    * made of, into another worksheet: each copy takes the next free name of
    * its own name, a copy made of others names their copies, and the copies
    * are placed side by side from a point.
    * @param rep the repository of the worksheet.
    * @param entry the entry of the worksheet.
    * @param user the user who reads it.
    * @param ws the worksheet the copies are added to.
    * @param pos the place of the first copy.
    * @return the copies, each after those it is made of, the primary last.
    */
   public static WSAssembly[] copyOuterAssemblies(AssetRepository rep, AssetEntry entry,
                                                  Principal user, Worksheet ws, Point pos)
      throws Exception
   {
      Worksheet sheet = (Worksheet) rep.getSheet(entry, user, true, false);
      Assembly primary = sheet.getPrimaryAssembly();
      Assembly[] outers = getDependedAssemblies(sheet, (WSAssembly) primary, true);
      WSAssembly[] copies = new WSAssembly[outers.length];
      int x = pos.x;

      for(int i = 0; i < outers.length; i++) {
         String name = getNextName(ws, outers[i].getName());
         copies[i] = ((WSAssembly) outers[i]).copyAssembly(name);

         for(int j = 0; j < i && copies[i] instanceof ComposedTableAssembly; j++) {
            ((ComposedTableAssembly) copies[i]).renameDepended(outers[j].getName(),
               copies[j].getName());
         }

         copies[i].setPosition(new Point(x, pos.y));
         x += copies[i].getSize() == null ? 1 : copies[i].getSize().width + 1;
         ws.addAssembly(copies[i]);
      }

      return copies;
   }

   /**
    * Get the attribute by which a table made of another table refers to a
    * column of it: the other table is the entity, the column's name (its
    * alias if it has one) the attribute.
    * @param tname the name of the other table.
    * @param ref the column of the other table.
    */
   public static DataRef getOuterAttribute(String tname, DataRef ref) {
      AttributeRef attr = new AttributeRef(tname, ref.getAttribute());
      attr.setDataType(ref.getDataType());
      return attr;
   }

   /**
    * Get the string that identifies the attribute a column stands for:
    * "entity.attribute" of the data reference a column, group, aggregate or
    * sort wraps.
    */
   public static String getAttributeString(DataRef ref) {
      while(true) {
         DataRef inner = ref instanceof ColumnRef ? ((ColumnRef) ref).getDataRef() :
            ref instanceof GroupRef ? ((GroupRef) ref).getDataRef() :
            ref instanceof AggregateRef ? ((AggregateRef) ref).getDataRef() :
            ref instanceof SortRef ? ((SortRef) ref).getDataRef() : null;

         if(inner == null) {
            return ref == null ? null : ref.getName();
         }

         ref = inner;
      }
   }

   /**
    * Join condition lists into one: each list becomes a group one level
    * deeper, and the groups are joined at the top level.
    * @param lists the condition lists; null or empty lists are skipped.
    * @param junc the junction of the groups, JunctionOperator.AND or OR.
    * @return the joined list.
    */
   public static ConditionList mergeConditionList(List lists, int junc) {
      ConditionList result = new ConditionList();

      for(int i = 0; i < lists.size(); i++) {
         ConditionList list = (ConditionList) lists.get(i);

         if(list == null || list.isEmpty()) {
            continue;
         }

         if(!result.isEmpty()) {
            result.append(new JunctionOperator(junc, 0));
         }

         for(int j = 0; j < list.getSize(); j++) {
            HierarchyItem item = (HierarchyItem) list.getItem(j).clone();
            item.setLevel(item.getLevel() + 1);
            result.append(item);
         }
      }

      return result;
   }

   /**
    * Get the assemblies of a worksheet that an assembly depends on, those
    * they depend on, and so on, each after the assemblies it depends on.
    * @param self true to end the list with the assembly itself.
    */
   public static Assembly[] getDependedAssemblies(Worksheet ws, WSAssembly assembly,
                                                  boolean self)
   {
      List list = new ArrayList();
      addDepended(ws, assembly, list);

      if(!self) {
         list.remove(assembly);
      }

      return (Assembly[]) list.toArray(new Assembly[0]);
   }

   private static void addDepended(Worksheet ws, WSAssembly assembly, List list) {
      if(list.contains(assembly)) {
         return;
      }

      if(assembly instanceof ComposedTableAssembly) {
         TableAssembly[] tables = ((ComposedTableAssembly) assembly).getTableAssemblies(false);

         for(int i = 0; i < tables.length; i++) {
            Assembly table = tables[i] == null ? null : ws.getAssembly(tables[i].getName());

            if(table instanceof WSAssembly) {
               addDepended(ws, (WSAssembly) table, list);
            }
         }
      }

      list.add(assembly);
   }

   /**
    * Get the next free name of a sheet: the prefix followed by the first
    * number from 1 that no assembly of the sheet has.
    */
   public static String getNextName(AbstractSheet sheet, String prefix) {
      for(int i = 1; ; i++) {
         if(sheet.getAssembly(prefix + i) == null) {
            return prefix + i;
         }
      }
   }

   /**
    * Get the next free name of a viewsheet assembly of a type: the name of
    * the type followed by the first free number, e.g. Text1 for a text.
    * @param sheet the viewsheet.
    * @param type the assembly type.
    */
   public static String getNextName(AbstractSheet sheet, int type) {
      int idx = type - 101;
      return getNextName(sheet, idx >= 0 && idx < VS_TYPE_NAMES.length ?
                         VS_TYPE_NAMES[idx] : "Object");
   }

   /**
    * Get the next free name for a copy of a viewsheet assembly: its name
    * without the number it ends with, followed by the first free number.
    * @param sheet the viewsheet the copy is put in.
    * @param type the assembly type.
    * @param name the name of the copied assembly.
    */
   public static String getNextName(AbstractSheet sheet, int type, String name) {
      String prefix = name == null ? "" : name.replaceAll("[0-9]+$", "");
      return prefix.length() == 0 ? getNextName(sheet, type) :
         getNextName(sheet, prefix);
   }

   /**
    * The names of the viewsheet assembly types 101 (table) to 120 (tab).
    */
   private static final String[] VS_TYPE_NAMES = {
      "Table", "Chart", "Crosstab", "Map", "Calendar", "ComboBox",
      "SelectionList", "RadioButton", "TimeSlider", "SelectionTree", "Text",
      "Image", "Gauge", "Thermometer", "SlidingScale", "Cylinder", "Slider",
      "Spinner", "CheckBox", "Tab"};

   /**
    * Make a table name of a source name: the characters that may not stand
    * in a name are replaced by underscores.
    */
   public static String normalizeTable(String name) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; name != null && i < name.length(); i++) {
         char c = name.charAt(i);
         buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
      }

      return buf.toString();
   }

   /**
    * Check if a data type is a date, time or time instant type.
    */
   public static boolean isDateType(String type) {
      return XSchema.isDateType(type);
   }

   /**
    * Check if columns of two data types can be matched, as in a join or a
    * concatenation: both of one type, both numbers, or both dates or times.
    * A column of no type is a string column.
    */
   public static boolean isMergeable(String type1, String type2) {
      type1 = type1 == null ? XSchema.STRING : type1;
      type2 = type2 == null ? XSchema.STRING : type2;

      return type1.equals(type2) ||
         (XSchema.isNumberType(type1) && XSchema.isNumberType(type2)) ||
         (XSchema.isDateType(type1) && XSchema.isDateType(type2));
   }

   /**
    * Format a column header for display: the name of an entity's attribute,
    * "entity.attribute", is shown as the attribute.
    */
   public static String format(String header) {
      int idx = header == null ? -1 : header.lastIndexOf('.');
      return idx < 0 ? header : header.substring(idx + 1);
   }

   /**
    * Parse a value of a data type from its text.
    */
   public static Object parse(String type, String str) {
      return str == null || str.length() == 0 ? null : Tool.getData(type, str);
   }

   /**
    * Get the format of the date and time shown for a mirror's last update.
    */
   public static DateFormat getDateTimeFormat() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   }

   private static AssetRepository repository;
   private static boolean assetEnabled;
}
