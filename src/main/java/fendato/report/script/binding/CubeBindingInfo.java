/*
 * Lets report scripts reshape a cube-backed crosstab at run time by choosing which cube dimensions
 * form the row and column headers, which measures are aggregated, and how far each dimension is
 * drilled. The constructor exposes the public methods to the script engine by reflection. Every
 * change is written to three linked parts of the cube binding: the column selection, the crosstab
 * headers or aggregates, and the condition list that holds drill filters. The add and remove
 * methods keep these three parts in step. The set methods are built by clearing an axis and then
 * calling the add method. Failures are logged rather than thrown, so a script call that fails
 * leaves the binding as far as it got.
 */
package fendato.report.script.binding;

import fendato.report.ReportLog;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.script.ElementScriptable;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.erm.DataRef;
import fendato.util.script.JavaScriptEngine;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * CubeBindingInfo is a binding info for cube element.
 *
 */
public class CubeBindingInfo extends DefaultBindingInfo {
   /**
    * Constructor.
    */
   public CubeBindingInfo(ElementScriptable elem) {
      super(elem);

      // All registrations share one try block, so a failing reflective lookup logs the exception
      // and skips every registration after it.
      try {
         FunctionObject func;
         // Parameter signatures used for reflective lookup: one String for the header and measure
         // methods, and a String plus an untyped Object for the drill path, which arrives as a
         // script array.
         Class[] cls1 = {String.class};
         Class[] cls2 = {String.class, Object.class};


         // add col header dimension
         func = new FunctionObject("addColHeaderDimension",
            getClass().getMethod("addColHeaderDimension", cls1), this);
         // Each FunctionObject wraps the Java method bound to this instance and is published under
         // the same name, so a script call such as addMeasure('x') invokes the method below.
         addProperty("addColHeaderDimension", func);

         // remove col header dimension
         func = new FunctionObject("removeColHeaderDimension",
            getClass().getMethod("removeColHeaderDimension", cls1), this);
         addProperty("removeColHeaderDimension", func);

         // set col header dimension
         func = new FunctionObject("setColHeaderDimension",
            getClass().getMethod("setColHeaderDimension", cls1), this);
         addProperty("setColHeaderDimension", func);

         // add row header dimension
         func = new FunctionObject("addRowHeaderDimension",
            getClass().getMethod("addRowHeaderDimension", cls1), this);
         addProperty("addRowHeaderDimension", func);

         // remove row header dimension
         func = new FunctionObject("removeRowHeaderDimension",
            getClass().getMethod("removeRowHeaderDimension", cls1), this);
         addProperty("removeRowHeaderDimension", func);

         // set row header dimension
         func = new FunctionObject("setRowHeaderDimension",
            getClass().getMethod("setRowHeaderDimension", cls1), this);
         addProperty("setRowHeaderDimension", func);

         // add measure field
         func = new FunctionObject("addMeasure",
            getClass().getMethod("addMeasure", cls1), this);
         addProperty("addMeasure", func);

         // remove measure field
         func = new FunctionObject("removeMeasure",
            getClass().getMethod("removeMeasure", cls1), this);
         addProperty("removeMeasure", func);

         // set measure field
         func = new FunctionObject("setMeasure",
            getClass().getMethod("setMeasure", cls1), this);
         addProperty("setMeasure", func);

         // set dimension drill path
         func = new FunctionObject("setDimensionDrillPath",
            getClass().getMethod("setDimensionDrillPath", cls2), this);
         addProperty("setDimensionDrillPath", func);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Clear dimension drill path for specified data ref
    */
   private void clearDimensionDrillPath(DataRef ref) {
      // The condition list alternates condition items and junction operators. Removing an item
      // must also drop one adjacent junction so the list never starts, ends or doubles up on a
      // junction.
      try {
         BindingAttr battr = getBindingAttr();
         ConditionList list = ((CubeBindingAttr) battr).
            getConditionAttr().getConditionList();
         int count = list.getSize();

         // Walks backward so removals only shift entries that have already been visited.
         for(int i = count - 1; i >= 0; i--) {
            if(!list.isConditionItem(i)) {
               continue;
            }

            ConditionItem citem = list.getConditionItem(i);

            // Matches by DataRef equality, so only conditions built on this dimension ref are
            // removed, whatever their level. Example: in [A, and, B, and, C], removing C at index
            // 4 also removes the junction at 3, leaving [A, and, B].
            if(citem.getAttribute().equals(ref)) {
               list.remove(i);

               // also remove the junction before the item
               if(i > 0) {
                  // Steps i onto the junction so it can be removed. The loop's own decrement then
                  // moves to the item before it.
                  i--;
                  list.remove(i);
               }
               // a first item leaves the junction after it at the front
               else if(list.getSize() > 0 && !list.isConditionItem(0)) {
                  // Example: removing A from [A, and, B] leaves [and, B], and this removes the
                  // leading junction to give [B].
                  list.remove(0);
               }
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the drill path for a dimension.
    * @param dimension the name of a dimension in the cube.
    * @param path a javascript array object containing the path members for
    * specified dimension.
    */
   public void setDimensionDrillPath(String dimension, Object path) {
      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr columnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         SourceAttr source = ((CubeBindingAttr) battr).getSourceAttr();
         ConditionAttr condattr = ((CubeBindingAttr) battr).getConditionAttr();
         ColumnSelection columns = columnAttr.getColumnSelection();
         // The dimension must already be in the column selection, for example through
         // addColHeaderDimension or addRowHeaderDimension, because its existing ref is the one
         // that gets re-levelled.
         DimensionRef ref = (DimensionRef) columns.getAttribute(dimension);

         // remove existing path
         clearDimensionDrillPath(ref);

         // Resolves the cube model from the repository using the source's prefix as the domain and
         // its source name as the cube, to read the dimension's ordered levels.
         XDomain domain = XFactory.getRepository().getDomain(source.getPrefix());
         XCube cube = domain.getCube(source.getSource());
         XDimension xdim = cube.getDimension(dimension);

         // reset to the top level
         ref.setLevel(xdim.getLevelAt(0).getName());
         // Level index and scope move together. Scope is the zero-based depth matching getLevelAt.
         ref.setScope(0);

         // A non-array path, such as null, leaves the dimension reset to its top level with no
         // drill filters.
         if(!(path instanceof Scriptable)) {
            return;
         }

         Scriptable astool = (Scriptable) path;
         ConditionList list = condattr.getConditionList();

         // Reads consecutive indices from the script array until the first missing one.
         for(int i = 0; astool.has(i, astool); i++) {
            // add 'and' for following condition
            if(list.getSize() > 0) {
               // Joins the new condition to any existing ones, including filters from other
               // dimensions, with a default junction.
               list.append(new JunctionOperator());
            }

            Condition cond = new Condition(ref.getDataType());
            Object obj = astool.get(i, astool);
            // Script values may arrive wrapped by the engine, so they are unwrapped to plain Java
            // objects before being used as condition values.
            obj = JavaScriptEngine.unwrap(obj);
            cond.addValue(obj);
            // Each filter uses a clone fixed at level i, while ref keeps moving deeper. Example:
            // path ['East','Ohio'] adds level 0 = East and level 1 = Ohio, and leaves ref showing
            // level 2.
            DimensionRef ref2 = (DimensionRef) ref.clone();
            ref2.setLevel(xdim.getLevelAt(i).getName());
            ref2.setScope(i);
            list.append(new ConditionItem(ref2, cond, 0));

            // set back to the current level
            ref.setLevel(xdim.getLevelAt(i + 1).getName());
            ref.setScope(i + 1);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Remove a dimension from the column header.
    */
   public void removeColHeaderDimension(String dimension) {
      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         int count = attr.getColHeaderCount();

         // remove possible duplicated col header
         for(int i = count - 1; i >= 0; i--) {
            DataRef ref = attr.getColHeader(i);

            if(ref.getAttribute().equals(dimension)) {
               attr.removeColHeader(i);
               ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
               ccolumns.removeAttribute(ref);
               // The column selection is written back after each edit so the attribute stays in
               // step with the crosstab headers.
               ccolumnAttr.updateColumnSelection(ccolumns);
               // Drops any drill filters tied to the removed ref, so a header removed later does
               // not leave behind filters for it.
               clearDimensionDrillPath(ref);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Add a dimension into the column header.
    * It is removed from the row header first.
    */
   public void addColHeaderDimension(String dimension) {
      // Removing the dimension from the row axis first keeps it on one axis only.
      removeRowHeaderDimension(dimension);

      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         SourceAttr source = ((CubeBindingAttr) battr).getSourceAttr();

         XDomain domain = XFactory.getRepository().getDomain(source.getPrefix());
         XCube cube = domain.getCube(source.getSource());
         XDimension xdim = cube.getDimension(dimension);

         // A fresh ref always starts at the dimension's first level with scope 0. Use
         // setDimensionDrillPath afterwards to go deeper.
         DimensionRef ref = new DimensionRef();
         ref.setDataSource(domain.getDataSource());
         ref.setCube(cube.getName());
         ref.setName(xdim.getName());
         ref.setLevel(xdim.getLevelAt(0).getName());
         ref.setScope(0);

         ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
         // The ref is registered in the column selection as well as the header list, because
         // setDimensionDrillPath and the remove methods look it up there.
         ccolumns.addAttribute(ref);
         ccolumnAttr.updateColumnSelection(ccolumns);
         attr.addColHeader(ref);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the col header dimension name, existing col headers will be removed.
    */
   public void setColHeaderDimension(String dimension) {
      try {
         BindingAttr battr = getBindingAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();

         // Each call removes every header that shares the first header's name, so the count
         // strictly shrinks and the loop ends once the axis is empty.
         while(attr.getColHeaderCount() > 0) {
            removeColHeaderDimension(attr.getColHeader(0).getAttribute());
         }

         addColHeaderDimension(dimension);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Remove a dimension from the row header.
    */
   public void removeRowHeaderDimension(String dimension) {
      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         int count = attr.getRowHeaderCount();

         // remove possible rowhead dimenion
         for(int i = count - 1; i >= 0; i--) {
            DataRef ref = attr.getRowHeader(i);

            if(ref.getAttribute().equals(dimension)) {
               attr.removeRowHeader(i);
               ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
               ccolumns.removeAttribute(ref);
               ccolumnAttr.updateColumnSelection(ccolumns);
               clearDimensionDrillPath(ref);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Add a dimension into the row header.
    * It is removed from the column header first.
    */
   public void addRowHeaderDimension(String dimension) {
      // Mirror of addColHeaderDimension: removing the dimension from the column axis first keeps
      // it on one axis only.
      removeColHeaderDimension(dimension);

      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         SourceAttr source = ((CubeBindingAttr) battr).getSourceAttr();

         XDomain domain = XFactory.getRepository().getDomain(source.getPrefix());
         XCube cube = domain.getCube(source.getSource());
         XDimension xdim = cube.getDimension(dimension);

         DimensionRef ref = new DimensionRef();
         ref.setDataSource(domain.getDataSource());
         ref.setCube(cube.getName());
         ref.setName(xdim.getName());
         ref.setLevel(xdim.getLevelAt(0).getName());
         ref.setScope(0);

         ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
         ccolumns.addAttribute(ref);
         ccolumnAttr.updateColumnSelection(ccolumns);
         attr.addRowHeader(ref);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the row header dimension name, existing row headers will be removed.
    */
   public void setRowHeaderDimension(String dimension) {
      try {
         BindingAttr battr = getBindingAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();

         // Same clearing pattern as setColHeaderDimension, applied to the row axis.
         while(attr.getRowHeaderCount() > 0) {
            removeRowHeaderDimension(attr.getRowHeader(0).getAttribute());
         }

         addRowHeaderDimension(dimension);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Remove a measure from the crosstab.
    */
   public void removeMeasure(String measure) {
      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         int count = attr.getAggregateCount();

         // remove possible duplicated aggregate/formulas
         for(int i = count - 1; i >= 0; i--) {
            AggregateField agg = attr.getAggregate(i);

            // The first field of an aggregate is its measure ref, and it is matched by attribute
            // name.
            if(agg.getField(0).getAttribute().equals(measure)) {
               attr.removeAggregate(i);
               ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
               ccolumns.removeAttribute(agg.getField(0));
               ccolumnAttr.updateColumnSelection(ccolumns);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Add a measure into the measure list.
    */
   public void addMeasure(String measure) {
      try {
         BindingAttr battr = getBindingAttr();
         ColumnSelectionAttr ccolumnAttr =
            ((CubeBindingAttr) battr).getColumnSelectionAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();
         SourceAttr source = ((CubeBindingAttr) battr).getSourceAttr();
         XDomain domain = XFactory.getRepository().getDomain(source.getPrefix());
         XCube cube = domain.getCube(source.getSource());
         // The measure name is resolved against the cube, and the ref takes the cube member's own
         // name.
         XCubeMember xmember = cube.getMeasure(measure);

         MeasureRef ref = new MeasureRef();
         ref.setDataSource(domain.getDataSource());
         ref.setCube(cube.getName());
         ref.setName(xmember.getName());

         ColumnSelection ccolumns = ccolumnAttr.getColumnSelection();
         ccolumns.addAttribute(ref);
         ccolumnAttr.updateColumnSelection(ccolumns);
         // Each measure goes into the column selection and into the crosstab as a new aggregate.
         // No check is made for an existing aggregate of the same measure.
         attr.addAggregate(new AggregateField(ref));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the measure, all existing measures will be removed.
    * @param measure measure name.
    */
   public void setMeasure(String measure) {
      try {
         BindingAttr battr = getBindingAttr();
         CrosstabAttr attr = ((CubeBindingAttr) battr).getCrosstabAttr();

         // Each removeMeasure call clears every aggregate on the first aggregate's measure, so the
         // loop empties the list before the single new measure is added.
         while(attr.getAggregateCount() > 0) {
            removeMeasure(attr.getAggregate(0).getField(0).getAttribute());
         }

         addMeasure(measure);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }
}
