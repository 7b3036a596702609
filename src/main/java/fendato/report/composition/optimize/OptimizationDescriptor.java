package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.uql.ConditionListWrapper;
import fendato.uql.XNode;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.Viewsheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * OptimizationDescriptor descritpes a worksheet/assembly for optimizing.
 */
public class OptimizationDescriptor {
   /**
    * vs and ws stay unset here. reset and setWorksheet need a viewsheet, so setViewSheet must come
    * before setWorksheet.
    */
   public OptimizationDescriptor(boolean rt) {
      super();

      this.rt = rt;
   }

   /**
    * Creates a optimization descriptor with a worksheet and the selection
    * assemblies inside a viewsheet.
    */
   public OptimizationDescriptor(Viewsheet vs, Worksheet ws, boolean rt) {
      this(rt);
      this.vs = vs;
      this.ws = ws;

      reset();
   }

   /**
    * Reset the selection columns.
    */
   public void reset() {
      // Rebuilds from scratch, so range info set on earlier columns is lost.
      selections.clear();

      Assembly[] assemblies = vs.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof SelectionVSAssembly) {
            SelectionVSAssembly vsassembly = (SelectionVSAssembly) assemblies[i];
            String tname = vsassembly.getTableName();
            DataRef[] refs = vsassembly.getDataRefs();
            RangeInfo range = RangeInfo.getRangeInfo(vsassembly);

            for(int j = 0; j < refs.length; j++) {
               // A column referenced by several selection assemblies is stored once and keeps the
               // range of the last one processed.
               addSelectionColumn(tname, refs[j]).setRangeInfo(range);
            }
         }
      }
   }

   /**
    * Add a warning to the descriptor.
    */
   public void addWarning(TransformationInfo info) {
      // The warning, info and fault lists are null until setVSAssembly runs, so these adders throw
      // before it.
      warns.add(info);
   }

   /**
    * Add a transformation record to the descriptor.
    */
   public void addInfo(TransformationInfo info) {
      trans.add(info);
   }

   /**
    * Add a fault record to the descriptor.
    */
   public void addFault(TransformationFault fault) {
      faults.add(fault);
   }

   /**
    * Check if the assemblies are valid for optimization.
    */
   public boolean checkValidity() {
      boolean valid = true;
      // With no assembly name the table is null, nothing is related and the result is valid.
      TableAssembly table = getTable();
      Map tmap = new HashMap();

      // find out the relation
      buildRelations(table, tmap);

      // check if some assemblies are depended on by more than one parent
      for(Iterator iter = tmap.keySet().iterator(); iter.hasNext(); ) {
         Object key = iter.next();
         List parents = (List) tmap.get(key);

         // Every child with more than one parent entry is reported, not just the first.
         if(parents.size() > 1) {
            addWarning(TransformationInfo.tooManyParents(key, parents));

            valid = false;
         }
      }

      return valid;
   }

   /**
    * Build a map of table assembly to list of parent according to the specified
    * root table assembly.
    */
   public void buildRelations(TableAssembly table, Map tmap) {
      // Only composed tables have children. A shared child is walked once per parent: if C sits
      // under both A and B, C's child D gets C listed twice and is flagged as well.
      if(!(table instanceof ComposedTableAssembly)) {
         return;
      }

      TableAssembly[] childs = ((ComposedTableAssembly) table).getTableAssemblies(false);

      for(int i = 0; i < childs.length; i++) {
         TableAssembly child = childs[i];
         List parents = (List) tmap.get(child);
         parents = parents == null ? new ArrayList() : parents;
         parents.add(table);
         tmap.put(child, parents);

         // recursively find out children
         buildRelations(child, tmap);
      }
   }

   /**
    * Get all records of the transformation in string form.
    */
   public String getInfo() {
      StringBuffer buf = new StringBuffer();

      // Each name here was registered in all three maps by setVSAssembly, so the lookups below
      // find lists. Map order is unspecified.
      for(Iterator it = faultsMap.keySet().iterator(); it.hasNext(); ) {
	 String vsname = (String) it.next();
	 buf.append("VSAssembly:" + vsname + "\n");

	 buf.append("    Warnings:\n");
	 Vector warns = (Vector) warnsMap.get(vsname);

	 for(int i = 0; i < warns.size(); i++) {
	    TransformationInfo wi = (TransformationInfo) warns.get(i);
	    buf.append("        " + wi.getDescription() + "\n");
	 }

	 buf.append("    Transformations:\n");
	 Vector trans = (Vector) transMap.get(vsname);

	 for(int i = 0; i < trans.size(); i++) {
	    TransformationInfo ti = (TransformationInfo) trans.get(i);
	    buf.append("        " + ti.getDescription() + "\n");
	 }

	 Vector faults = (Vector) faultsMap.get(vsname);
	 buf.append("    Faults:\n");

	 for(int i = 0; i < faults.size(); i++) {
	    TransformationFault tf = (TransformationFault) faults.get(i);
	    buf.append("             Fault:" + tf.getDescription() + "\n");
	    buf.append("        Suggestion:" + tf.getSuggestion() + "\n");

          }
	 buf.append("\n");
      }

      return buf.toString();
   }

   /**
    * Get the name of table assembly this descriptor describes. Same as
    * getTable().getName()
    */
   public String getAssembly() {
      return assembly;
   }

   /**
    * Set the name of table assembly.
    */
   public void setAssembly(String assembly) {
      this.assembly = assembly;
   }

   /**
    * Get the table assembly.
    */
   public TableAssembly getTable() {
      // ws must be set whenever an assembly name is.
      return assembly == null ? null :
         (TableAssembly) ws.getAssembly(assembly);
   }

   /**
    * Get the vsassembly.
    */
   public String getVSAssembly() {
      return vsassembly;
   }

   /**
    * Set the VSAsssembly.
    */
   public void setVSAssembly(String vsassembly) {
      this.vsassembly = vsassembly;
      // Fresh lists each time. Repeating a name replaces its earlier records in all three maps.
      faults = new Vector();
      trans = new Vector();
      warns = new Vector();
      faultsMap.put(this.vsassembly, faults);
      transMap.put(this.vsassembly, trans);
      warnsMap.put(this.vsassembly, warns);
   }

   /**
    * Get the associated viewsheet.
    */
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Set the associated viewsheet.
    */
   public void setViewSheet(Viewsheet vs) {
      this.vs = vs;
   }

   /**
    * Get the associated worksheet.
    */
   public Worksheet getWorksheet() {
      return ws;
   }

   /**
    * Set the holing worksheet.
    */
   public void setWorksheet(Worksheet ws) {
      this.ws = ws;

      // Rebuilds selections, which requires the viewsheet to be set.
      reset();
   }

   /**
    * Get all selection columns.
    */
   public List getSelectionColumns(String asname) {
      List cols = (List) selections.get(asname);

      // Merely looking up a table adds an empty entry to the map returned by
      // getSelectionColumns().
      if(cols == null) {
         cols = new ArrayList();
         selections.put(asname, cols);
      }

      return cols;
   }

   /**
    * Get all the selection columns.
    * @return map of asname to list of columns.
    */
   public Map getSelectionColumns() {
      return selections;
   }

   /**
    * Remove a selection column.
    */
   public void removeSelectionColumn(WSColumn col) {
      String asname = col.getTableName();
      List list = (List) selections.get(asname);

      if(list != null) {
         // Removal relies on WSColumn equality, not identity.
         list.remove(col);
      }
   }

   /**
    * Rename assembly's selections.
    */
   public void renameSelectionColumns(String oname, String nname) {
      List cols = (List) selections.get(oname);

      if(cols != null) {
         List ncols = new ArrayList();

         for(int i = 0; i < cols.size(); i++) {
            WSColumn col = (WSColumn) cols.get(i);
            WSColumn ncol = new WSColumn(nname, col.getDataRef());
            ncol.setRangeInfo(col.getRangeInfo());
            ncols.add(ncol);
         }

         // An existing list under the new name is replaced, not merged.
         selections.put(nname, ncols);
         selections.remove(oname);
      }
   }

   /**
    * Get the range info of the specified column.
    */
   public RangeInfo getRangeInfo(WSColumn col) {
      List cols = getSelectionColumns(col.getTableName());
      int idx = cols.indexOf(col);

      if(idx < 0) {
         return null;
      }

      // The stored column, not the argument, holds the range info.
      WSColumn scol = (WSColumn) cols.get(idx);
      return scol.getRangeInfo();
   }

   /**
    * Set the range info of the specified column to null.
    */
   public void clearRangeInfo(WSColumn col) {
      List cols = getSelectionColumns(col.getTableName());
      int idx = cols.indexOf(col);

      if(idx >= 0) {
         ((WSColumn) cols.get(idx)).setRangeInfo(null);
      }
   }

   /**
    * Get all selection columns of the specified table assembly, include the
    * selections of its children.
    */
   public List getAllSelectionColumns(String asname) {
      TableAssembly table = (TableAssembly) ws.getAssembly(asname);
      Assembly[] cassemblies = AssetUtil.getDependedAssemblies(
         ws, table, true);
      List cols = new ArrayList();

      for(int i = 0; i < cassemblies.length; i++) {
         if(cassemblies[i] instanceof TableAssembly) {
            cols.addAll(getSelectionColumns(cassemblies[i].getName()));
         }
      }

      return cols;
   }

   /**
    * Add a selection column to the selection assembly.
    */
   private WSColumn addSelectionColumn(String asname, DataRef ref) {
      List cols = getSelectionColumns(asname);
      WSColumn col = new WSColumn(asname, ref);
      int idx = cols.indexOf(col);

      // Equal columns are not duplicated; the stored one is returned so callers set range info on
      // it.
      if(idx < 0) {
         cols.add(col);
      }
      else {
         col = (WSColumn) cols.get(idx);
      }

      return col;
   }

   /**
    * Check if query is nested so that selection is on first and second level.
    */
   public boolean isSelectionNested(String asname) {
      return isSelectionNested(asname, false);
   }

   /**
    * Check if query is nested so that selection is on first and second level.
    */
   private boolean isSelectionNested(String asname, boolean withParentSel) {
      TableAssembly table = (TableAssembly) ws.getAssembly(asname);
      boolean withSel = isSelectionOnTable(asname);

      // True once a table with a selection has a descendant that also has one. For example, A and
      // its grandchild C filtered with B between them unfiltered still gives true.
      if(withSel && withParentSel) {
         return true;
      }

      withParentSel = withParentSel || withSel;

      Assembly[] subs = AssetUtil.getDependedAssemblies(
         ws, table, false);

      for(int i = 0; i < subs.length; i++) {
         if(subs[i] instanceof TableAssembly) {
            if(isSelectionNested(subs[i].getName(), withParentSel)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Check if selection list is on child table model.
    */
   public boolean isSelectionOnChildren(String asname) {
      TableAssembly table = (TableAssembly) ws.getAssembly(asname);
      Assembly[] subs = AssetUtil.getDependedAssemblies(
         ws, table, false);

      for(int i = 0; i < subs.length; i++) {
         if(subs[i] instanceof TableAssembly &&
            isSelectionOnTable(subs[i].getName()))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if selection is on any descendant of the node.
    */
   public boolean isSelectionOnChildren(XNode xnode) {
      for(int i = 0; i < xnode.getChildCount(); i++) {
         XNode child = xnode.getChild(i);

         // Node names must be table assembly names in the worksheet; anything else fails the
         // lookup in isSelectionOnTable.
         if(isSelectionOnTable(child.getName())) {
            return true;
         }

         if(isSelectionOnChildren(child)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if selection list is on current table model.
    */
   public boolean isSelectionOnTable(String asname) {
      TableAssembly table = (TableAssembly) ws.getAssembly(asname);
      ConditionListWrapper where = table.getPreRuntimeConditionList();
      ConditionListWrapper having = table.getPostRuntimeConditionList();

      // Either non-empty pre- or post-runtime conditions count as a selection.
      return (where != null && !where.isEmpty()) ||
         (having != null && !having.isEmpty());
   }

   /**
    * Check if at runtime.
    */
   public boolean isRuntime() {
      return rt;
   }

   /**
    * Print for debugging purpose. This method does nothing if debugging is off.
    */
   public void print() {
      if(!ReportLog.isDebugging("mv_debug")) {
         return;
      }

      TableAssembly table = getTable();

      if(table == null) {
         ReportLog.debug("Null table!", "mv_debug");
      }
      else {
         StringBuffer buf = new StringBuffer();
         table.print(0, buf);
         ReportLog.debug(buf.toString(), "mv_debug");
      }
   }

   /**
    * Set if range selection is applied immediately when it is selected,
    * default value is true.
    */
   public void setRangeApplied(boolean range) {
      this.range = range;
   }

   /**
    * Check if range selection is applied immediately when it is selected.
    */
   public boolean isRangeApplied() {
      return this.range;
   }

   /**
    * Check if it's embedded mv.
    */
   public boolean isEmbeddedMV() {
      // Type 2 is the same mode createMV builds embedded views for.
      return vs.getViewsheetInfo().getMVType() == 2;
   }

   private boolean rt = false;
   private boolean range = true;
   private String assembly;
   private String vsassembly;
   private Viewsheet vs;
   private Worksheet ws;
   private HashMap selections = new HashMap();
   private HashMap transMap = new HashMap();
   private HashMap faultsMap = new HashMap();
   private HashMap warnsMap = new HashMap();
   private Vector trans;
   private Vector warns;
   private Vector faults;
}
