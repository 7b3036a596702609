/*
 * Builds the worksheet tables that feed a viewsheet assembly whose data comes from a cube, and
 * tracks which drill levels of each dimension the user has opened. The constructor resolves the
 * cube from the repository domain named by the source info. refreshDrillBoxInfo rebuilds two drill
 * box infos: a display one listing every value per level, and a state one holding only levels with
 * still-active values. It runs at most once per query object because of the refreshed flag.
 * createPlainTableAssembly copies the source table, shows only the drilled dimension columns (plus
 * measures when building the full table) and adds drill conditions read from the state info.
 * createBaseTableAssembly0 refreshes drill info first, then mirrors that table and aliases its
 * columns with dimension and measure names.
 */
package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateRangeRef;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.DataRefWrapper;
import fendato.uql.util.LevelValue;
import fendato.uql.viewsheet.ColumnNotFoundException;
import fendato.uql.viewsheet.CubeVSAssembly;
import fendato.uql.viewsheet.DataVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.VSMeasure;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Enumeration;

/**
 * CubeVSAQuery supports dimension/measure selection from cube.
 */
public abstract class CubeVSAQuery extends DataVSAQuery {
   /**
    * Create a cube query.
    * @param box sandbox where the query will run on.
    * @param vname viewsheet assembly name.
    * @param finalQuery <tt>true</tt> if this is the final query, <tt>
    * false</tt> otherwise.
    * @throws Exception if error occurs.
    */
   public CubeVSAQuery(ViewsheetSandbox box, String vname, boolean finalQuery)
      throws Exception
   {
      super(box, vname, finalQuery);

      // The cast requires the viewsheet assembly to be a CubeVSAssembly; any other assembly type
      // fails here with a ClassCastException.
      CubeVSAssembly cubeAssembly = (CubeVSAssembly) getAssembly();
      SourceInfo sinfo = ((DataVSAssembly) cubeAssembly).getSourceInfo();

      // source type 5 is a cube source
      if(sinfo != null && sinfo.getType() == 5) {
         // Clearing the cube first means that an unknown domain leaves the assembly with no cube,
         // not one resolved for an earlier source.
         cubeAssembly.setXCube(null);
         String qname = sinfo.getPrefix();
         String cname = sinfo.getSource();

         // The source prefix names the repository domain, and the source name picks the cube
         // inside that domain.
         XDomain domain = XFactory.getRepository().getDomain(qname);

         if(domain != null) {
            cubeAssembly.setXCube(domain.getCube(cname));
         }
      }

      this.refreshed = false;
   }

   /**
    * Check whether contain the specified dimension.
    */
   protected boolean containsDimension(XDimension dim) {
      // Returning true makes refreshDrillBoxInfo process every dimension of the cube.
      return true;
   }

   /**
    * Refresh the drill box info.
    */
   protected void refreshDrillBoxInfo() throws Exception {
      if(this.refreshed) {
         return;
      }

      // The flag is set before any work, so an early return or exception below is not retried on a
      // later call on this query object.
      this.refreshed = true;

      CubeVSAssembly assembly = (CubeVSAssembly) getAssembly();
      XCube cube = assembly.getXCube();

      // An empty VSCube is handled like a missing cube: both drill box infos are removed from the
      // assembly.
      if(cube == null || cube instanceof VSCube && ((VSCube) cube).isEmpty()) {
         assembly.setStateDrillBoxInfo(null);
         assembly.setDrillBoxInfo(null);
         return;
      }

      // drill box info used by viewsheet
      DrillBoxInfo dinfo = assembly.getStateDrillBoxInfo();
      DrillBoxInfo bboxInfo = new DrillBoxInfo();

      // drill box info used by query (only includes activated values)
      DrillBoxInfo sdinfo = dinfo == null ? new DrillBoxInfo() : dinfo;
      // The previous selections are snapshotted before sdinfo is cleared and reused, because the
      // loop below reads the old levels from oinfo while it refills sdinfo.
      DrillBoxInfo oinfo = (DrillBoxInfo) sdinfo.clone();
      sdinfo.clear();

      // The cleared state info is installed before the loop because getDrillLevelTableLens builds
      // its table through createPlainTableAssembly, which reads the state info. Level i values are
      // therefore filtered only by the levels 0..i-1 already re-added to sdinfo.
      assembly.setStateDrillBoxInfo(sdinfo);
      assembly.setDrillBoxInfo(bboxInfo);

      // refresh drill level box
      for(Enumeration e = cube.getDimensions(); e.hasMoreElements();) {
         XDimension dim = (XDimension) e.nextElement();

         if(!containsDimension(dim)) {
            continue;
         }

         DrillLevel[] ls = oinfo.getDrillLevels(dim);

         // The last level of a dimension never gets a drill box, and at most one level beyond the
         // previously drilled ones is shown. Example: 4 levels and 1 stored level process i = 0
         // and 1, and i = 2 breaks because 2 >= 1 + 1.
         for(int i = 0; i < dim.getLevelCount() - 1; i++) {
            if(i >= ls.length + 1) {
               break;
            }

            // A level past the stored ones gets an empty DrillLevel, so it has no earlier
            // selections to keep.
            DrillLevel l = i < ls.length ? ls[i] : new DrillLevel();
            XCubeMember m = dim.getLevelAt(i);
            DrillLevel nl = new DrillLevel(); // drill level used by viewsheet
            DrillLevel sl = new DrillLevel(); // level used by query

            nl.setLevel(i);
            sl.setLevel(i);
            nl.setDataRef(getColumnRef(dim));
            nl.setName(m.getName());
            sl.setDataRef(getColumnRef(dim));
            sl.setName(m.getName());

            // keep 'all' value
            SelectionList cslist = new SelectionList();
            // keep selection value activated before
            SelectionList nslist = new SelectionList();
            // The localized 'All' entry always sits at index 0, with the data string "__all__". It
            // is activated when no earlier value survives.
            cslist.addSelectionValue(new SelectionValue(
               Catalog.getCatalog().getString("All"), "__all__"));
            TableLens dlevel = getDrillLevelTableLens(dim, i);

            // A null table ends the whole refresh, not just this dimension, and the levels added
            // so far stay in both infos.
            if(dlevel == null) {
               return;
            }

            boolean nselected = false;
            // collect selection values from drill level table
            for(int row = 1; dlevel.moreRows(row); row++) {
               Object val = dlevel.getObject(row, 0);
               // The label comes from the value as fetched, while the data string is taken after
               // unwrapping a LevelValue to its inner value.
               String label = Tool.toString(val);

               if(val instanceof LevelValue) {
                  val = ((LevelValue) val).getValue();
               }

               String data = Tool.getDataString(val);
               SelectionValue sv = new SelectionValue(label, data);
               cslist.addSelectionValue(sv);
            }

            // retain selection value activated before
            if(l != null) {
               SelectionList slist = l.getSelectionList();

               for(int j = 0; j < slist.getSelectionValueCount(); j++) {
                  SelectionValue sv = slist.getSelectionValue(j);
                  // Each earlier value is looked up in the freshly loaded list. Values no longer
                  // found there are dropped from both lists.
                  SelectionValue isv = cslist.getSelectionValue(sv);

                  if(isv != null) {
                     // State 1 activates the value. The same object goes into both the display
                     // list and the query-side list.
                     isv.setState(1);
                     nslist.addSelectionValue(isv);
                     nselected = true;
                  }
               }
            }

            nl.setSelectionList(cslist);
            sl.setSelectionList(nslist);

            bboxInfo.addDrillLevel(nl);

            // When no earlier value survives at this level, 'All' is activated and deeper levels
            // of this dimension are not shown. Otherwise the query-side level is recorded, and the
            // next level's table is filtered by it. Example: Year=2020 still present adds level 0
            // and loads quarters of 2020; if no quarter was selected, 'All' is activated at level
            // 1 and the loop stops.
            if(!nselected) {
               cslist.getSelectionValue(0).setState(1);
               break;
            }
            else {
               sdinfo.addDrillLevel(sl);
            }
         }
      }
   }

   /**
    * Get the column ref of a dimension.
    */
   protected final ColumnRef getColumnRef(XDimension dim) {
      if(dim instanceof VSDimension) {
         return ((VSDimension) dim).getColumnRef();
      }
      else {
         // A plain dimension gets a synthesized attribute with no entity, named and aliased by the
         // dimension. Its type is the first level's type, or "string" when the dimension has no
         // levels.
         AttributeRef attr = new AttributeRef(null, dim.getName());
         ColumnRef ref = new ColumnRef(attr);

         ref.setDataType(dim.getLevelCount() == 0 ? "string" :
            dim.getLevelAt(0).getType());

         ref.setAlias(dim.getName());
         return ref;
      }
   }

   /**
    * Get a TableLens of a drill level.
    */
   protected TableLens getDrillLevelTableLens(XDimension dim, int level)
      throws Exception
   {
      // The cast means any dimension that is not a VSDimension fails with a ClassCastException
      // here.
      return getVSDrillLevelTableLens((VSDimension) dim, level);
   }

   /**
    * Get a TableLens of a drill level.
    */
   private TableLens getVSDrillLevelTableLens(VSDimension dim, int level)
      throws Exception
   {
      TableAssembly table = createPlainTableAssembly(dim, level);

      if(table == null) {
         return null;
      }

      ColumnSelection columns = table.getColumnSelection(false);
      SortInfo sinfo = new SortInfo();

      // Every visible column gets a sort of order 1, and the table is made distinct, so each level
      // value is returned once in a stable order for the drill list.
      for(int i = 0; i < columns.getAttributeCount(); i++) {
         ColumnRef ref = (ColumnRef) columns.getAttribute(i);

         if(ref.isVisible()) {
            SortRef sref = new SortRef(ref);
            sref.setOrder(1);
            sinfo.addSort(sref);
         }
      }

      table.setDistinct(true);
      table.setSortInfo(sinfo);

      return getTableLens(table);
   }

   /**
    * Check if we have cube defined.
    */
   protected final boolean hasCube() {
      XCube cube = ((CubeVSAssembly) getAssembly()).getXCube();

      if(cube instanceof VSCube) {
         return !((VSCube) cube).isEmpty();
      }

      return cube != null;
   }

   /**
    * Create a temporary table assembly that only includes the columns in
    * the drilled level of the dimension.
    * @param dim the dimension to check, null means check all.
    * @param level the level to check, -1 means the final level.
    */
   private final TableAssembly createPlainTableAssembly(VSDimension dim,
                                                        int level) throws Exception
   {
      Worksheet ws = getWorksheet();

      // A missing worksheet or source name yields null, which callers treat as having no table.
      if(ws == null) {
         return null;
      }

      CubeVSAssembly assembly = (CubeVSAssembly) getAssembly();
      SourceInfo sinfo = ((DataVSAssembly) assembly).getSourceInfo();
      String name = sinfo == null || sinfo.isEmpty() ? null :
         sinfo.getSource();

      // An assembly with selection enabled reads from its selection table instead of the source
      // table.
      if(assembly instanceof SelectionVSAssembly &&
         ((SelectionVSAssembly) assembly).isSelectionEnabled())
      {
         name = ((SelectionVSAssembly) assembly).getSelectionTableName();
      }

      if(name == null || name.length() == 0) {
         return null;
      }

      TableAssembly base = ws.getVSTableAssembly(name);

      if(base == null) {
         throw new RuntimeException("Table not found: " + name);
      }

      // make a copy of base table
      base = (TableAssembly) base.copyAssembly(box.getNextTable(base, vname));
      normalizeTable(base);
      ws.addAssembly(base);

      VSCube cube = (VSCube) assembly.getXCube();

      if(cube == null || cube.isEmpty()) {
         // Without a usable cube, the copy keeps its original columns and gets no drill
         // conditions.
         return base;
      }

      ColumnSelection columns = base.getColumnSelection(false);
      // The original columns are kept in oldcols and the live selection is rebuilt from them,
      // dimension by dimension in cube order.
      ColumnSelection oldcols = (ColumnSelection) columns.clone();
      Enumeration e = cube.getDimensions();
      DrillBoxInfo dinfo = assembly.getStateDrillBoxInfo();
      columns.clear();

      while(e.hasMoreElements()) {
         VSDimension dim2 = (VSDimension) e.nextElement();

         // With a dimension given, only that dimension's columns are kept. A null dimension keeps
         // all of them.
         if(dim != null && !dim.getName().equals(dim2.getName())) {
            continue;
         }

         XCubeMember[] members = dim2.getLevels(dinfo, level);

         for(int i = 0; i < members.length; i++) {
            VSDimensionMember member = (VSDimensionMember) members[i];
            DataRef attr = member.getColumnRef().getDataRef();
            ColumnRef ref = (ColumnRef) oldcols.getAttribute(attr.getName());

            if(ref == null) {
               continue;
            }

            // For a date column, the raw column is added once, hidden. Each level then becomes a
            // separate DateRangeRef over it using the member's date option, so Year and Month
            // levels on one date column give two derived columns.
            if(AssetUtil.isDateType(ref.getDataType())) {
               if(!columns.containsAttribute(ref)) {
                  ref.setVisible(false);
                  columns.addAttribute(ref);
               }

               DateRangeRef dref = new DateRangeRef(member.getName(),
                  ref.getDataRef(), member.getDateOption());
               ref = new ColumnRef(dref);
               ref.setDataType(dref.getDataType());
            }
            else {
               ref = (ColumnRef) oldcols.getAttribute(attr.getName());
            }

            ref.setAlias(member.getName());
            // only the last drilled level is visible
            ref.setVisible(i == (members.length - 1));
            columns.addAttribute(ref);
         }
      }

      // if all, keep all measures
      if(dim == null) {
         for(Enumeration e2 = cube.getMeasures(); e2.hasMoreElements(); ) {
            VSMeasure measure = (VSMeasure) e2.nextElement();
            ColumnRef mref = measure.getColumnRef();
            ColumnRef ref = (ColumnRef) oldcols.getAttribute(
                  mref.getDataRef().getName());

            if(ref == null) {
               continue;
            }

            ref.setAlias(measure.getName());
            ref.setVisible(true);
            columns.addAttribute(ref);
         }
      }

      // preserve all columns
      for(int i = 0; i < oldcols.getAttributeCount(); i++) {
         ColumnRef ref = (ColumnRef) oldcols.getAttribute(i);

         if(!columns.containsAttribute(ref)) {
            ref.setVisible(false);
            columns.addAttribute(ref, false);
         }
      }

      // Drill conditions come from the state drill info for this dimension and level. They are
      // normalized against the table's columns before the new column selection is set.
      ConditionList cond = VSUtil.createDrillConditionList(
         dinfo, cube, dim, level);

      base.setPreRuntimeConditionList(
         VSUtil.normalizeConditionList(base.getColumnSelection(false), cond));
      base.setColumnSelection(columns, false);
      return base;
   }

   /**
    * Create the base table assembly for the viewsheet assembly.
    */
   protected final TableAssembly createBaseTableAssembly0(boolean autoRef)
      throws Exception
   {
      // make sure the drill box info is populated
      refreshDrillBoxInfo();

      // A null dimension with level -1 asks for every dimension at its deepest drilled level, plus
      // all measures.
      TableAssembly base = createPlainTableAssembly(null, -1);

      if(base == null) {
         return null;
      }

      // Brush selection from the brushing chart is applied only when autoRef is false.
      if(!autoRef) {
         setBrushSelection(box.getBrushingChart(vname), base);
      }

      CubeVSAssembly assembly = (CubeVSAssembly) getAssembly();
      VSCube cube = (VSCube) assembly.getXCube();

      if(cube == null || cube.isEmpty()) {
         return base;
      }

      Worksheet ws = getWorksheet();
      String bname = base.getName();
      String nname = AssetUtil.getNextName(ws, "Table");
      // The mirror wraps the prepared base table. Its columns are found through outer attributes
      // built from the base table's name and are aliased here, leaving the base table's own
      // aliases in place.
      TableAssembly table = new MirrorTableAssembly(ws, nname, null, false,
                                                    base);

      normalizeTable(table);

      ColumnSelection columns = table.getColumnSelection(false);
      Enumeration e = cube.getDimensions();
      DrillBoxInfo dinfo = assembly.getStateDrillBoxInfo();

      while(e.hasMoreElements()) {
         VSDimension dim = (VSDimension) e.nextElement();
         // Only the deepest drilled member of each dimension is aliased with the dimension name.
         // Dimensions with no levels are skipped.
         XCubeMember[] members = dim.getLevels(dinfo, -1);
         VSDimensionMember member = members.length == 0 ? null :
            (VSDimensionMember) members[members.length - 1];

         if(member == null) {
            continue;
         }

         ColumnRef mref = member.getColumnRef();
         ColumnRef attr2 = new ColumnRef(AssetUtil.getOuterAttribute(
            bname, mref));
         ColumnRef ref = (ColumnRef) columns.findAttribute(attr2);

         if(ref != null) {
            ref.setAlias(dim.getName());
         }
      }

      for(Enumeration e2 = cube.getMeasures(); e2.hasMoreElements(); ) {
         VSMeasure measure = (VSMeasure) e2.nextElement();
         ColumnRef mref = measure.getColumnRef();
         ColumnRef attr2 = new ColumnRef(AssetUtil.getOuterAttribute(
            bname, mref));
         // A measure whose column is not in the mirror is skipped rather than reported.
         ColumnRef ref = (ColumnRef) columns.findAttribute(attr2);

         if(ref == null) {
            continue;
         }

         ref.setAlias(measure.getName());
      }

      return table;
   }

   /**
    * Add columns which will be used to a column selection.
    * @param columns a column selection used during this query.
    * @param refs the columns used during this query.
    * @param bcolumns a column selection which contains original columns.
    */
   protected final void addColumns(ColumnSelection columns, DataRef[] refs,
                                   ColumnSelection bcolumns)
   {
      for(int i = 0; i < refs.length; i++) {
         DataRef attr = refs[i];
         DataRef attr2 = null;

         // A wrapper is unwrapped to its inner ref for lookup. A wrapper with no inner ref throws
         // ColumnNotFoundException, and a name missing from bcolumns throws a RuntimeException.
         if(attr instanceof DataRefWrapper) {
            attr = ((DataRefWrapper) attr).getDataRef();

            if(attr == null) {
               throw new ColumnNotFoundException("Column not found: " + refs[i]);
            }
         }

         ColumnRef mref = attr == null ? null : (ColumnRef)
            bcolumns.getAttribute(attr.getName());

         if(mref == null) {
            throw new RuntimeException("Column not found: " + attr);
         }

         // The formula check uses the original ref, not the unwrapped one. Two-column formulas
         // also need their secondary column in the selection.
         if(refs[i] instanceof VSAggregateRef) {
            VSAggregateRef dref = (VSAggregateRef) refs[i];
            AggregateFormula formula = dref.getFormula();

            if(formula != null && formula.isTwoColumns()) {
               attr2 = dref.getSecondaryColumn();
            }
         }

         mref.setVisible(true);
         columns.addAttribute(mref);

         // keep secondary column of two-column formulas
         if(attr2 != null) {
            mref = (ColumnRef) bcolumns.getAttribute(attr2.getName());

            if(mref == null) {
               throw new RuntimeException("Column not found: " + attr2);
            }

            // The secondary column is added only when absent, so a column that is already a
            // primary column is not listed twice.
            if(!columns.containsAttribute(mref)) {
               mref.setVisible(true);
               columns.addAttribute(mref);
            }
         }
      }
   }

   // set once the drill box info has been refreshed, so that
   // refreshDrillBoxInfo only does the work once
   private boolean refreshed;
}
