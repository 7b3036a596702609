package fendato.report.internal.olap;

import fendato.report.Margin;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StyleConstants;
import fendato.report.StyleSheet;
import fendato.report.TableDataPath;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.ChartOption;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CrosstabOption;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.DerivedMeasureRef;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.EightyTwentyAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.TopNInfo;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.internal.table.TableFormat;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.lens.xnode.XNodeTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XCubeSelection;
import fendato.uql.XDataService;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XDynamicQuery;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XRepository;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ERMCubeMember;
import fendato.uql.erm.ERMDateDimension;
import fendato.uql.erm.ERMDimension;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.schema.XSchema;
import fendato.uql.util.LevelValue;
import fendato.util.Catalog;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.security.Principal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OlapModelController handles all of the logic for initializing and updating the OLAP binding
 * model.
 */
public class OlapModelController {
   /**
    * No filter.
    */
   public static final int NO_FILTER = 0;
   /**
    * Eighty-twenty top eighty filter.
    */
   public static final int TOP_EIGHTY = 1;
   /**
    * Eighty-twenty top twenty filter.
    */
   public static final int TOP_TWENTY = 2;
   /**
    * Sort in ascending order.
    */
   public static final int SORT_ASC = 1;
   /**
    * Sort in descending order.
    */
   public static final int SORT_DESC = 2;
   /**
    * Sort in original order.
    */
   public static final int SORT_ORIGINAL = 4;

   /**
    * Constructor takes in an existing CubeBindingAttr and CubeElementInfo. Undo assists, such as
    * the undo info and model, will be initialized to empty or empty related values.
    * @param model the binding model.
    * @param info the binding info.
    * @param catalog java translation catalog.
    * @param session the sever side session.
    * @param user the logged user.
    */
   public OlapModelController(CubeBindingAttr model, CubeElementInfo info, Catalog catalog,
                              Object session, Principal user) {
      this.model = model;
      this.info = info;
      this.catalog = catalog;
      this.session = session;
      this.user = user;

      // Before the first commit, the undo snapshots are an empty model and info, so undo then
      // restores empty bindings.
      undoModel = new CubeBindingAttr();
      undoInfo = new CubeElementInfo();
      undoInfo.setTableInfo(new TableElementInfo());
   }

   /**
    * Add a dimension to the rows of the crosstab.
    * @param ref the source dimension.
    * @param index the added position.
    * @return the binding state.
    */
   public OlapBindingState addRowHeader(DimensionRef ref, int index) {
      return addRowHeader(ref, index, true);
   }

   /**
    * Add a dimension to the rows of the crosstab.
    * @param ref the source dimension.
    * @param index the added position.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState addRowHeader(DimensionRef ref, int index, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();

      // A dimension is kept in only one place. It is first taken out of both rows and columns with
      // bl false, which keeps its level and conditions, so moving it does not reset drilling.
      if(crosstabAttr.containsInRowHeaders(ref) != null) {
         removeRowHeader(ref, false, false);
      }

      if(crosstabAttr.containsInColumnHeaders(ref) != null) {
         removeColumnHeader(ref, false, false);
      }

      if(!isCubeSet()) {
         setCube(ref.getCube());
      }

      crosstabAttr.addRowHeader(index, ref);

      // Reads the stored header order and copies it onto the ref, so the ref and the crosstab
      // agree.
      OrderInfo orderInfo = crosstabAttr.getHeaderOrder(ref);
      ref.setOrder(orderInfo.getOrder());
      crosstabAttr.setHeaderOrder(ref, orderInfo);

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      columnSelection.addAttribute(ref);

      return createBindingState(true, false);
   }

   /**
    * Remove binding dimension from rows.
    * @param ref the binding dimension.
    * @return the binding state.
    */
   public OlapBindingState removeRowHeader(DimensionRef ref) {
      removeRowHeader(ref, true);
      return createBindingState(true, true);
   }

   /**
    * Remove binding dimension from rows.
    * @param ref the binding dimension.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState removeRowHeader(DimensionRef ref, boolean doCommit) {
      return removeRowHeader(ref, doCommit, true);
   }

   /**
    * Remove binding dimension from rows.
    * @param ref the binding dimension.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState removeRowHeader(DimensionRef ref, boolean doCommit, boolean bl) {
      if(doCommit) {
         commit();
      }

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      int count = crosstabAttr.getRowHeaderCount();

      for(int i = 0; i < count; i++) {
         if(crosstabAttr.getRowHeader(i).equals(ref)) {
            // When this dimension is the only selected column, removing it unbinds the cube, and
            // the tree then allows any cube to be dragged.
            if(model.getColumnSelectionAttr().getColumnSelection().getAttributeCount() == 1) {
               setCube(null);
            }

            // bl true means the dimension is really leaving the binding. It is reset to its top
            // level and its conditions are dropped.
            if(bl) {
               resetDimension(ref);
            }

            crosstabAttr.removeRowHeader(i);
            break;
         }
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      columnSelection.removeAttribute(ref);

      return createBindingState(true, true);
   }

   /**
    * Add a dimension to the columns of the crosstab.
    * @param ref the source dimension.
    * @param index the added position.
    * @return the binding state.
    */
   public OlapBindingState addColumnHeader(DimensionRef ref, int index) {
      return addColumnHeader(ref, index, true);
   }

   /**
    * Add a dimension to the columns of the crosstab.
    * @param ref the source dimension.
    * @param index the added position.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState addColumnHeader(DimensionRef ref, int index, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();

      if(crosstabAttr.containsInColumnHeaders(ref) != null) {
         removeColumnHeader(ref, false, false);
      }

      if(crosstabAttr.containsInRowHeaders(ref) != null) {
         removeRowHeader(ref, false,  false);
      }

      if(!isCubeSet()) {
         setCube(ref.getCube());
      }

      crosstabAttr.addColHeader(index, ref);

      OrderInfo orderInfo = crosstabAttr.getHeaderOrder(ref);
      ref.setOrder(orderInfo.getOrder());
      crosstabAttr.setHeaderOrder(ref, orderInfo);

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      columnSelection.addAttribute(ref);

      return createBindingState(true, false);
   }

   /**
    * Remove binding dimension from columns.
    * @param ref the binding dimension.
    * @return the binding state.
    */
   public OlapBindingState removeColumnHeader(DimensionRef ref) {
      removeColumnHeader(ref, true);
      return createBindingState(true, true);
   }

   /**
    * Remove binding dimension from columns.
    * @param ref the binding dimension.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState removeColumnHeader(DimensionRef ref, boolean doCommit) {
      return removeColumnHeader(ref, doCommit, true);
   }

   /**
    * Remove binding dimension from columns.
    * @param ref the binding dimension.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState removeColumnHeader(DimensionRef ref, boolean doCommit, boolean bl) {
      if(doCommit) {
         commit();
      }

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      int count = crosstabAttr.getColHeaderCount();

      for(int i = 0; i < count; i++) {
         if(crosstabAttr.getColHeader(i).equals(ref)) {
            if(model.getColumnSelectionAttr().getColumnSelection().getAttributeCount() == 1) {
               setCube(null);
            }

            if(bl) {
               resetDimension(ref);
            }

            crosstabAttr.removeColHeader(i);
            break;
         }
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      columnSelection.removeAttribute(ref);

      return createBindingState(true, true);
   }

   private void clearGroupTotal(int direction) {
      CrosstabAttr crosstabAttr = model.getCrosstabAttr();

      int rowHeaderCount = crosstabAttr.getRowHeaderCount();
      int colHeaderCount = crosstabAttr.getColHeaderCount();

      // Runs on every state build. Percentage type 1 is cleared from all aggregates when the axis
      // that the direction selects has fewer than two headers: rows for SORT_DESC, columns for
      // SORT_ASC. && binds tighter than ||, so the two pairs are tested separately.
      if((direction == SORT_DESC) && (rowHeaderCount < 2) ||
         (direction == SORT_ASC) && (colHeaderCount < 2))
      {
         int aggregateCount = crosstabAttr.getAggregateCount();

         for(int j = 0; j < aggregateCount; j++) {
            AggregateField field = crosstabAttr.getAggregate(j);

            if((field).getPercentageType() == 1) {
               field.setPercentageType(AggregateField.PERCENTAGE_NONE);
            }
         }
      }
   }

   /**
    * Defaults to SORT_ASC when there is no binding option. Any option that is not a ChartOption is
    * cast to CrosstabOption.
    */
   private int getPercentageDirection() {
      BindingOption option = model.getBindingOption();
      int direction = SORT_ASC;

      if(option != null) {
         if(option instanceof ChartOption) {
            direction = ((ChartOption) option).getPercentageDirection();
         }
         else {
            direction = ((CrosstabOption) option).getPercentageDirection();
         }
      }

      return direction;
   }

   /**
    * Swap all of the dimensions on the rows and columns.
    * @return the binding state.
    */
   public OlapBindingState swapHeaders() {
      commit();

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      // Both header arrays are read before clearing, then swapped.
      Field[] rowHeaders = crosstabAttr.getRowHeaders();
      Field[] colHeaders = crosstabAttr.getColHeaders();
      crosstabAttr.removeAllRowHeaders();
      crosstabAttr.removeAllColHeaders();

      for(int i = 0; i < rowHeaders.length; i++) {
         crosstabAttr.addColHeader((DimensionRef) rowHeaders[i]);
      }

      for(int i = 0; i < colHeaders.length; i++) {
         crosstabAttr.addRowHeader((DimensionRef) colHeaders[i]);
      }

      return createBindingState(false, false);
   }

   /**
    * Add a measure to the aggregations of the crosstab.
    * @param ref the source measure.
    * @return the binding state.
    */
   public OlapBindingState addMeasure(MeasureRef ref) {
      return addMeasure(ref, true);
   }

   /**
    * Add a measure to the aggregations of the crosstab.
    * @param ref the source measure.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState addMeasure(MeasureRef ref, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      if(!isCubeSet()) {
         setCube(ref.getCube());
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();

      // A measure already bound is removed, with the clean-up removeMeasure does, and re-added at
      // the end with the current formula.
      if(columnSelection.containsAttribute(ref)) {
         removeMeasure(ref, false);
      }

      AggregateField aggregate = new AggregateField(ref);
      aggregate.setFormula(getCurrentAggFormula());
      aggregate.setPercentageType(AggregateField.PERCENTAGE_NONE);
      model.getCrosstabAttr().addAggregate(aggregate);

      columnSelection.addAttribute(ref);

      return createBindingState(true, false);
   }

   /**
    * Insert a measure to the aggregations of the crosstab.
    * @param ref the source measure.
    * @param index the specified position.
    * @return the binding state.
    */
   public OlapBindingState insertMeasure(MeasureRef ref, int index) {
      commit();

      if(!isCubeSet()) {
         setCube(ref.getCube());
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      AggregateField aggregate = null;

      // A measure already bound is taken out first, keeping its formula and percentage settings,
      // so the shift below moves it instead of duplicating it.
      if(columnSelection.containsAttribute(ref)) {
         int aggCol = -1;
         int count = crosstabAttr.getAggregateCount();

         for(int i = 0; i < count; i++) {
            if(crosstabAttr.getAggregate(i).getField(0).equals(ref)) {
               if(columnSelection.getAttributeCount() == 1) {
                  setCube(null);
               }

               aggCol = i;
               break;
            }
         }

         aggregate = crosstabAttr.getAggregate(aggCol);
         crosstabAttr.removeAggregate(aggCol);
         columnSelection.removeAttribute(ref);
      }
      else {
         aggregate = new AggregateField(ref);
         aggregate.setFormula(getCurrentAggFormula());
         aggregate.setPercentageType(AggregateField.PERCENTAGE_NONE);
      }

      crosstabAttr.addAggregate(aggregate);
      columnSelection.addAttribute(ref);
      int count = crosstabAttr.getAggregateCount();

      // The aggregate was appended above, so each slot from the end down to index takes its left
      // neighbour and index gets the new aggregate. For example, [A, B, C] plus X at 1: [A, B, C,
      // X] becomes [A, X, B, C]. An index at or past the end leaves it appended.
      for(int i = count - 1; i >= index; i--) {
         if(i == index) {
            crosstabAttr.setAggregate(i, aggregate);
         }
         else {
            AggregateField n = crosstabAttr.getAggregate(i - 1);
            crosstabAttr.setAggregate(i, n);
         }
      }

      return createBindingState(true, false);
   }

   /**
    * Remove binding measure from aggregations.
    * @param ref the binding measure.
    * @return the binding state.
    */
   public OlapBindingState removeMeasure(MeasureRef ref) {
      return removeMeasure(ref, true);
   }

   /**
    * Remove binding measure from aggregations.
    * @param ref the binding measure.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState removeMeasure(MeasureRef ref, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      int count = crosstabAttr.getAggregateCount();

      for(int i = 0; i < count; i++) {
         if(crosstabAttr.getAggregate(i).getField(0).equals(ref)) {
            if(model.getColumnSelectionAttr().getColumnSelection().getAttributeCount() == 1) {
               setCube(null);
            }

            crosstabAttr.removeAggregate(i);
            break;
         }
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();
      columnSelection.removeAttribute(ref);

      // A measure that leaves the binding also stops being the eighty-twenty measure.
      EightyTwentyAttr eightyTwentyAttr = model.getEightyTwentyAttr();

      if(ref.equals(eightyTwentyAttr.getMeasure())) {
         eightyTwentyAttr.setMeasure(null);
         eightyTwentyAttr.setFilterType(NO_FILTER);
      }

      // clear paths
      TableFormatAttr attr  =
         ((TableElementInfo) info.getTableInfo()).getFormatAttr();
      // Matching paths are collected first and cleared afterwards, so the format attribute is not
      // changed while its paths are being enumerated.
      Vector vec = new Vector();

      for(Enumeration e = attr.getAllDataPaths(); e.hasMoreElements();) {
         TableDataPath path0 = (TableDataPath) e.nextElement();

         String[] cols = path0.getPath();

         for(int i = 0; i < cols.length; i++) {
            if(cols[i].equals(ref.getName())) {
               vec.add(path0);
               break;
            }
         }
      }

      for(int i = 0; i < vec.size(); i++) {
         attr.setFormat((TableDataPath) vec.get(i), null);
      }

      // Filters are reset only when the last aggregate has gone.
      return createBindingState(true, crosstabAttr.getAggregateCount() == 0);
   }

   /**
    * Set the bound cube name.
    * @param cube the specified cube name.
    */
   public void setCube(String cube) {
      // Unbinding remembers the cube in oldcube. Binding the same cube again keeps its conditions
      // and derived measures, and binding any other cube clears both. oldcube changes only on
      // null, so while it is still null the first cube bound clears them.
      if(cube == null) {
         oldcube = model.getCube();
      }
      else if(!cube.equals(oldcube)) {
         model.getConditionAttr().clear();

         model.removeAllDerivedMeasures();
      }

      model.setCube(cube);
   }

   /**
    * Set the bound data source name.
    * @param ds the specified data source name.
    * @return the binding state.
    */
   public OlapBindingState setDataSource(String ds) {
      model.setDataSource(ds);
      return createBindingState(true, true);
   }

   /**
    * Create a derived measure with appropriate info, save it in the model.
    * @param measure the derived measure.
    * @return the binding state.
    */
   public OlapBindingState createDerivedMeasure(MeasureRef measure) {
      commit();

      // Clears the data model cache so the new measure is seen on lookup. Failures are only
      // logged.
      try {
         XRepository repository = XFactory.getRepository();
         XDomain domain = repository.getDomain(model.getDataSource());

         if(domain instanceof XDataModel) {
            ((XDataModel) domain).clearCache();
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      measure.setDataSource(model.getDataSource());
      measure.setCube(model.getCube());

      model.addDerivedMeasure(measure);
      return createBindingState(true, false);
   }

   /**
    * Update a derived measure with appropriate info, save it in the model.
    * @param measure the derived measure.
    * @param oldName derived measure old name.
    * @return the binding state.
    */
   public OlapBindingState updateDerivedMeasure(MeasureRef measure, String oldName) {
      commit();

      MeasureRef oldMeasure = null;
      int distMeasureCount = model.getDerivedMeasureCount();

      for(int i = 0; i < distMeasureCount; i++) {
         MeasureRef ar = model.getDerivedMeasure(i);

         if(ar.getName().equals(oldName)) {
            oldMeasure = ar;

            if(model.getCube() != null) {
               measure.setCube(model.getCube());
               measure.setDataSource(model.getDataSource());
            }

            model.setDerivedMeasure(i, measure);
            break;
         }
      }

      // redirect conditions on the old measure to the new one
      ConditionList cds = model.getConditionAttr().getConditionList();
      int size = cds.getSize();

      // Condition items sit at even indices, with junction operators between them at odd indices.
      for(int i = 0; i < size; i += 2) {
         ConditionItem item = cds.getConditionItem(i);

         if(item != null) {
            DataRef ref = item.getAttribute();

            if(ref instanceof MeasureRef && ((MeasureRef) ref).equals(oldMeasure)) {
               item.setAttribute(measure);
            }
         }
      }

      ColumnSelection columnSelection = model.getColumnSelectionAttr().getColumnSelection();

      if(columnSelection.containsAttribute(oldMeasure)) {
         CrosstabAttr crosstabAttr = model.getCrosstabAttr();

         for(int i = 0; i < crosstabAttr.getAggregateCount(); i++) {
            AggregateField aggregate2 = crosstabAttr.getAggregate(i);

            if(aggregate2.getDataRef().equals(oldMeasure)) {
               AggregateField field = new AggregateField(measure);
               field.setFormula(aggregate2.getFormula());
               crosstabAttr.setAggregate(i, field);
               break;
            }
         }

         columnSelection.setAttribute(columnSelection.indexOfAttribute(oldMeasure), measure);

         // change path name
         TableFormatAttr attr  =
            ((TableElementInfo) info.getTableInfo()).getFormatAttr();

         for(Enumeration e = attr.getAllDataPaths(); e.hasMoreElements();) {
            TableDataPath path0 = (TableDataPath) e.nextElement();
            // The path array is cloned so that the original path, still used as a key for the old
            // format, is not changed. Only the first path that names the old measure is moved,
            // because of the break.
            String[] cols = path0.getPath().clone();
            TableDataPath dpath = null;
            TableFormat tf = null;

            for(int i = 0; i < cols.length; i++) {
               if(cols[i].equals(oldName)) {
                  tf = attr.getFormat(path0);
                  cols[i] = measure.getName();
                  dpath = new TableDataPath(
                     path0.getLevel(), path0.getType(), path0.getDataType(), cols);
                  break;
               }
            }

            if(dpath != null) {
               attr.setFormat(dpath, tf);
               attr.setFormat(path0, null);
               break;
            }
         }

         if(oldMeasure.equals(model.getEightyTwentyAttr().getMeasure())) {
            model.getEightyTwentyAttr().setMeasure(measure);
         }
      }

      return createBindingState(true, false);
   }

   /**
    * Delete a derived measure with appropriate info, remove it from the model.
    * @param measure the derived measure.
    * @return the binding state.
    */
   public OlapBindingState deleteDerivedMeasure(MeasureRef measure) {
      commit();

      // Removal from aggregates, the derived list and conditions is covered by one commit, so one
      // undo restores all three.
      removeMeasure(measure, false);
      model.removeDerivedMeasure(measure);
      clearMeasureConditions(measure, false);
      return createBindingState(true, false);
   }

   /**
    * Set a mapping from a particular measure to a condition list.
    * @param measure the measure.
    * @param cl the new conditionList for the particular measure.
    * @return the binding state.
    */
   public OlapBindingState setMeasureConditions(MeasureRef measure, ConditionList cl) {
      commit();

      if(!isCubeSet()) {
         setCube(measure.getCube());
      }

      clearMeasureConditions(measure, false);
      ConditionList list = model.getConditionAttr().getConditionList();

      // New conditions for the measure are appended after the existing ones, joined by a new
      // operator. Odd entries of cl are copied as its own operators.
      if(cl != null && cl.getSize() > 0) {
         if(list.getSize() > 0) {
            list.append(new JunctionOperator());
         }

         for(int i = 0; i < cl.getSize(); i++) {
            if(i % 2 == 0) {
               list.append(cl.getConditionItem(i));
            }
            else {
               list.append(cl.getJunctionOperator(i));
            }
         }
      }

      return createBindingState(true, false);
   }

   /**
    * Set a mapping from a particular measure to a table format.
    * @param measure the measure.
    * @param format the new format for the particular measure.
    * @param path the TableDataPath for the particular measure.
    * @return the binding state.
    */
   public OlapBindingState setMeasureFormat(MeasureRef measure, String format, TableDataPath path) {
      commit();

      TableFormat fmt = new TableFormat();
      TableFormatAttr attr = ((TableElementInfo) info.getTableInfo()).getFormatAttr();

      // Names other than "Percent" and "Currency" store a format with no pattern set.
      if(format.equals("Percent")) {
         fmt.format = "PercentFormat";
      }
      else if(format.equals("Currency")) {
         fmt.format = "CurrencyFormat";
      }

      attr.setFormat(path, fmt);

      return createBindingState(false, false);
   }

   /**
    * Get a condition list associated with a measure.
    * @param measure the measure.
    * @return the associated condition list.
    */
   private ConditionList getMeasureConditions(MeasureRef measure) {
      if(measure == null) {
         return null;
      }

      ConditionList cl = model.getConditionAttr().getConditionList();
      int size = cl.getSize();
      ConditionList rcl = new ConditionList();

      if(size == 0) {
         return null;
      }

      // Items are cloned. Every match after the first brings along a clone of the operator just
      // before it. Returns null when nothing matches.
      for(int i = 0; i < size; i += 2) {
         ConditionItem item = (ConditionItem) cl.getConditionItem(i).clone();

         if(item != null) {
            DataRef ref = item.getAttribute();

            if(ref instanceof MeasureRef && measure.equals((MeasureRef) ref)) {
               if(rcl.getSize() > 0) {
                  rcl.append((JunctionOperator) cl.getJunctionOperator(i - 1).clone());
               }

               rcl.append(item);
            }
         }
      }

      return rcl.getSize() == 0 ? null : rcl;
   }

   /**
    * Clear all conditions on the particular measure.
    * @param measure the measure.
    * @return the binding state.
    */
   public OlapBindingState clearMeasureConditions(MeasureRef measure) {
      return clearMeasureConditions(measure, true);
   }

   /**
    * Clear all conditions on the particular measure.
    * @param measure the measure.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState clearMeasureConditions(MeasureRef measure, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      ConditionList list = model.getConditionAttr().getConditionList();
      int size = list.getSize();

      // Walks backwards so removals do not shift entries still to be visited. Removing a match at
      // i > 0 also drops the operator before it, and i-- skips that slot. A match at 0 removes the
      // item and then the operator that has shifted into index 0. For example, [A, op, B] with B
      // matching leaves [A].
      for(int i = size; i >= 0; i--) {
         DataRef ref = list.getAttribute(i);

         if(ref != null && ref.getName().equals(measure.getName())) {
            list.remove(i);

            if(i > 0) {
               list.remove(i - 1);
               i--;
            }
            else if(i == 0) {
               list.remove(i);
            }
         }
      }

      return createBindingState(true, false);
   }

   /**
    * Reset the list of user variables and set the variable table.
    * @param var the variable table.
    * @return the binding state.
    */
   public OlapBindingState refreshParameters(VariableTable var) {
      commit();
      userVariables = new ArrayList();

      // A null table is replaced by an empty one, and the user variable list is reset.
      if(var == null) {
         this.var = new VariableTable();
      }
      else {
         this.var = var;
      }

      return createBindingState(false, false);
   }

   /**
    * Drill up on a particular dimension. Drills up by changing the current level of the given
    * DimensionRef ref, setting the new level to one level up higher than currently. Also, any
    * dimension conditions previously applied to the lowest level at which the dimension was
    * visible will be removed.
    *
    * Throws Exception if drilling up on this dimension would be invalid.
    * @param dim the binding dimension.
    * @return the binding state.
    */
   public OlapBindingState drillUp(DimensionRef dim) throws Exception {
      commit();

      XRepository repository = XFactory.getRepository();
      XDomain domain = repository.getDomain(model.getDataSource());
      XCube cube = domain.getCube(model.getCube());
      XDimension dimension = cube.getDimension(dim.getName());
      int curScope = dim.getScope();

      // Scope 0 is the top level, so there is nothing above it to drill up to.
      if(curScope == 0 ||
         curScope == dimension.getLevelCount())
      {
         throw new InvalidDrillOperationException(catalog.getString(
            "designer.bindingCube.cannotDrillUpAny"));
      }

      dim.setLevel(dimension.getLevelAt(curScope - 1).getName());
      dim.setScope(curScope - 1);

      ConditionList cl = model.getConditionAttr().getConditionList();
      int cdSize = cl.getSize();

      // Drops conditions on this dimension at the level just drilled up to, plus one adjacent
      // operator. That is the one before the item, or, for the first item, the one that follows
      // and has shifted into index 0.
      for(int i = 0; i < cdSize; i++) {
         ConditionItem cic = cl.getConditionItem(i);

         if(cic != null) {
            DataRef ref = cic.getAttribute();

            if(ref instanceof DimensionRef &&
               ref.getName().equals(dim.getName()) &&
               ((DimensionRef) ref).getLevel().equals(dim.getLevel()))
            {
               cl.remove(i);

               if(cl.getSize() > 0) {
                  if(i == 0) {
                     cl.remove(0);
                  }
                  else {
                     cl.remove(i - 1);
                  }
               }
            }
         }
      }

      return createBindingState(false, true);
   }

   /**
    * Drill down on a particular dimension. Drills down by changing the current level of the given
    * DimensionRef dim, setting the new level to one level down lower than currently. Also,
    * dimension filter of the particular dimension is set on the level choosen previously.
    * Throws Exception if drilling down on this dimension would be invalid.
    * @param dim the binding dimension.
    * @param senderValue filter value.
    * @return the binding state.
    */
   public OlapBindingState drillDown(DimensionRef dim, Object senderValue) throws Exception {
      commit();

      if(model.getCrosstabAttr().getAggregateCount() <= 0) {
         throw new InvalidDrillOperationException(catalog.getString(
            "designer.bindingCube.needMeasures"));
      }

      // A drill needs a concrete member. Null or empty values are rejected before any lookup.
      if(senderValue == null || "".equals(senderValue)) {
         throw new InvalidDrillOperationException(catalog.getString(
            "designer.bindingCube.drillInvalidOnNull"));
      }

      XRepository repository = XFactory.getRepository();
      XDomain domain = repository.getDomain(model.getDataSource());
      XCube cube = domain.getCube(model.getCube());
      XDimension dimension = cube.getDimension(dim.getName());
      int curScope = dim.getScope();

      // The last level cannot be drilled into.
      if(curScope >= dimension.getLevelCount() - 1 || senderValue == null) {
         throw new InvalidDrillOperationException(catalog.getString(
            "designer.bindingCube.cannotDrillDownAny"));
      }

      // The condition's ref is a copy taken before the level changes, so it keeps the parent
      // scope. getCurrentValue matches conditions at scope - 1 and relies on this.
      DimensionRef ref = new DimensionRef(dim);
      ref.setFilter((senderValue instanceof LevelValue) ?
                    ((LevelValue) senderValue).getValue() : senderValue);

      dim.setLevel(dimension.getLevelAt(curScope + 1).getName());
      dim.setScope(curScope + 1);

      ConditionList cds = model.getConditionAttr().getConditionList();
      int idx = 0;
      int cdSize = cds.getSize();

      // Insert position: just after the run of conditions already on this dimension. If there is
      // none, it goes before the first measure condition, or at the front. For example, [D1, op,
      // M] drilling on D gives idx 1, then [D1, op, Dnew, op, M]. For [M] the position stays 0,
      // the operator goes in at 0, and the item goes in front of it: [Dnew, op, M].
      if(cdSize > 0) {
         // find the position after the conditions on this dimension, or before the
         // first measure condition
         for(int i = 0; i < cdSize; i++) {
            ConditionItem cds2 = cds.getConditionItem(i);

            if(cds2 == null) {
               continue;
            }

            if(cds2.getAttribute().getName().equals(ref.getName())) {
               idx = i + 1;
               continue;
            }
            else if(idx != 0) {
               break;
            }
            else if(!(cds2.getAttribute() instanceof MeasureRef)) {
               continue;
            }

            idx = Math.max(0, i - 1);
            break;
         }

         // At position 0 the item is inserted before the new operator, so the operator ends up
         // between it and the old first entry. Elsewhere the operator goes first and idx moves
         // past it, so the item follows it.
         if(idx == 0) {
            cds.insert(idx, new JunctionOperator());
         }
         else {
            cds.insert(idx++, new JunctionOperator());
         }
      }

      Condition condition = new Condition("string");
      condition.setOperation(Condition.EQUAL_TO);
      condition.addValue((senderValue instanceof LevelValue) ?
                         ((LevelValue) senderValue).getValue() : senderValue);
      ConditionItem item = new ConditionItem(ref, condition, 0);
      cds.insert(idx, item);

      return createBindingState(false, true);
   }

   /**
    * Drill across on a particular dimension. Drills across by changing the filter value of the
    * condition on the given DimensionRef dim to the level value mapped from the specified
    * value.
    * @param dim the binding dimension.
    * @param curvalue the specified value.
    * @return the binding state.
    */
   public OlapBindingState drillAcross(DimensionRef dim, String curvalue) {
      commit();

      if(curvalue != null) {
         ConditionList cds = model.getConditionAttr().getConditionList();
         int cdSize = cds.getSize();

         // levelValMap is filled only by createFilter during createBindingState, so an empty map
         // is rebuilt here first. The returned state is discarded; the call is made only to refill
         // the map.
         if(levelValMap.isEmpty()) {
            createBindingState(false, true);
         }

         for(int i = cdSize - 1; i >= 0; i--) {
            ConditionItem cds2 = cds.getConditionItem(i);

            if(cds2 == null) {
               continue;
            }

            DataRef ref = cds2.getAttribute();

            if(!(ref instanceof DimensionRef &&
                 ref.getName().equals(dim.getName())))
            {
               continue;
            }

            ((DimensionRef) ref).setFilter(levelValMap.get(dim.getName() + "::" + curvalue));
            Condition condition = new Condition("string");
            condition.setOperation(Condition.EQUAL_TO);
            condition.addValue(levelValMap.get(dim.getName() + "::" + curvalue));
            cds.setConditionItem(i, ref, condition);
            break;
         }
      }

      return createBindingState(false, true);
   }

   /**
    * Drill by on a particular dimension. Replaces the old dimension in the row or column
    * headers with the new dimension at the same position.
    * @param olddim the old binding dimension.
    * @param dim the new binding dimension.
    * @return the binding state.
    */
   public OlapBindingState drillBy(DimensionRef olddim, DimensionRef dim) {
      commit();

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      int count = crosstabAttr.getRowHeaderCount();
      boolean found = false;

      if(olddim == null || dim == null) {
         return createBindingState(true, true);
      }

      // If the new dimension is already a header, that bound instance is used, so its level and
      // order are kept.
      Field ref = crosstabAttr.containsInRowHeaders(dim);

      if(ref == null) {
         ref = crosstabAttr.containsInColumnHeaders(dim);
      }

      if(ref instanceof DimensionRef) {
         dim = (DimensionRef) ref;
      }

      // The old dimension is replaced at the same index, trying rows before columns. Neither step
      // commits, so one undo reverts the whole drill.
      for(int i = 0; i < count; i++) {
         if(crosstabAttr.getRowHeader(i).getName().equals(olddim.getName())) {
            removeRowHeader(olddim, false);
            addRowHeader(dim, i, false);
            found = true;
            break;
         }
      }

      if(found) {
         return createBindingState(true, true);
      }

      count = crosstabAttr.getColHeaderCount();

      for(int i = 0; i < count; i++) {
         if(crosstabAttr.getColHeader(i).getName().equals(olddim.getName())) {
            removeColumnHeader(olddim, false);
            addColumnHeader(dim, i, false);
            break;
         }
      }

      return createBindingState(true, true);
   }

   /**
    * Resets the Dimension's level to its top level and clears its conditions.
    * @param ref the specified DimensionRef clean dimension.
    */
   private void resetDimension(DimensionRef ref) {
      try {
         XRepository repository = XFactory.getRepository();
         XDomain domain = repository.getDomain(model.getDataSource());
         XCube cube = domain.getCube(model.getCube());

         if(cube != null) {
            XDimension dimension = cube.getDimension(ref.getName());

            if(dimension != null && dimension.getLevelCount() > 0) {
               ref.setScope(0);
               ref.setLevel(dimension.getLevelAt(0).getName());
            }
         }

         clearDimensionConditions(ref);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Drill through at a particular data item. Constructs a ReportSheet and returns it.
    * TableLens can be accessed from it, or glanced through by the user with a component.
    * @param dim the selected measure.
    * @param cols the specified columns.
    * @return the drill through table.
    */
   public ReportSheet drillThrough(MeasureRef dim, DimensionRef[] cols) throws Exception {
      StyleSheet report = new StyleSheet();
      report.setOrientation(StyleConstants.LANDSCAPE);
      XRepository repository = XFactory.getRepository();
      // A data model domain gets a fresh table bound to its logical model, filtered by the drill
      // path. Any other domain runs the cube's drill-through query and embeds its result.
      XDomain domain = repository.getDomain(model.getDataSource());

      if(domain instanceof XDataModel) {
         XDataModel dataModel = (XDataModel) repository.getDomain(model.getDataSource());
         XLogicalModel model = dataModel.getLogicalModel(this.model.getCube());
         ConditionList clist = createDrillThroughCondition(model, cols, dim);

         TableElementDef telem = new TableElementDef(report);
         BindingAttr bind = new BindingAttr(TableElement.class);

         SourceAttr source = (SourceAttr) this.model.getSourceAttr().clone();
         source.setType(SourceAttr.MODEL);
         bind.setSourceAttr(source);

         ColumnSelection bcolumns = new ColumnSelection();

         for(int i = 0; i < cols.length; i++) {
            XDimension xdim = model.getDimension(cols[i].getName());

            // Adds every level from the top down to the drilled scope, inclusive. Expression
            // levels of date dimensions at indexes 0, 1 and 2 get " Year", " Qtr" and " Month"
            // appended to their names.
            for(int k = 0; k <= cols[i].getScope(); k++) {
               DataRef dr = xdim.getLevelAt(k).getDataRef();
               AbstractDataRef abs;

               if(dr instanceof ExpressionRef) {
                  String attr = dr.getAttribute();

                  if(xdim instanceof ERMDateDimension) {
                     switch(k) {
                     case 0:
                        attr += " Year";
                        break;
                     case 1:
                        attr += " Qtr";
                        break;
                     case 2:
                        attr += " Month";
                        break;
                     }
                  }

                  FormulaField field = new FormulaField(attr);
                  field.setExpression(((ExpressionRef) dr).getExpression());
                  field.setDataType(dr.getDataType());
                  field.setType("SQL");
                  abs = field;
               }
               else {
                  abs = new BaseField(dr);
               }

               bcolumns.addAttribute(abs);
            }
         }

         // Each field['name'] reference in the derived expression becomes one column. For example,
         // "field['Sales'] - field['Cost']" adds two columns.
         if(dim instanceof DerivedMeasureRef) {
            String evaluator = ((DerivedMeasureRef) dim).getExpression();
            Pattern pattern =
               Pattern.compile("field\\['([^']+)'\\]");
            Matcher matcher = pattern.matcher(evaluator);

            while(matcher.find()) {
               DataRef dr = model.getMeasure(matcher.group(1)).getDataRef();

               if(dr instanceof ExpressionRef) {
                  String expression = ((ExpressionRef) dr).getExpression();
                  FormulaField field =
                     new FormulaField(matcher.group(1), expression);
                  field.setType("SQL");
                  bcolumns.addAttribute(field);
               }
               else {
                  BaseField field = new BaseField(dr);
                  bcolumns.addAttribute(field);
               }
            }
         }
         else {
            DataRef dr = model.getMeasure(dim.getName()).getDataRef();

            if(dr instanceof ExpressionRef) {
               String expression = ((ExpressionRef) dr).getExpression();
               FormulaField field = new FormulaField(dim.getName(), expression);
               field.setType("SQL");
               bcolumns.addAttribute(field);
            }
            else {
               BaseField field = new BaseField(dr);
               bcolumns.addAttribute(field);
            }
         }

         bind.getColumnSelectionAttr().setColumnSelection(bcolumns);

         bind.getConditionAttr().setConditionList(clist);
         telem.setBindingAttr(bind);
         report.addElement(telem);
         XSessionManager manager = XSessionManager.getSessionManager();
         manager.execute(report);
      }
      else {
         XDataService service = XFactory.getDataService();
         XDynamicQuery query = this.model.createDrillThroughQuery(cols, dim);
         XNode rnode = service.execute(session, query, null, user);

         TableLens dtlens = new XNodeTableLens(rnode);

         report.setMargin(new Margin());
         report.setHeaderFromEdge(0);
         report.setFooterFromEdge(0);
         int id = report.addTable(dtlens);
         TableElementDef telem = (TableElementDef) report.getElement(id);

         BindingAttr bind = new BindingAttr(TableElement.class);
         SourceAttr source = bind.getSourceAttr();
         source.setSource("EMBEDED_DATA");
         source.setType(6);
         bind.setSourceAttr(source);

         ColumnSelection columns = new ColumnSelection();

         // Column names come from row 0 of the result, and a null header becomes "col i".
         for(int i = 0; dtlens.moreRows(0) && i < dtlens.getColCount(); i++) {
            Object obj = dtlens.getObject(0, i);
            obj = (obj == null) ? "col " + i : obj;
            columns.addAttribute(new BaseField(obj.toString()));
         }

         bind.getColumnSelectionAttr().setColumnSelection(columns);
         telem.setBindingAttr(bind);
      }

      return report;
   }

   /**
    * Get the data object at row and col.
    * @param trow the specified row.
    * @param tcol the specified column.
    * @return the data object at row and col.
    */
   public Object getData(int trow, int tcol) {
      // tlens is null until setTableLens is called.
      return tlens.getObject(trow, tcol);
   }

   private ConditionList createDrillThroughCondition(XLogicalModel model, DimensionRef[] cols,
                                                     MeasureRef mea)
   {
      ConditionList cl = new ConditionList();
      JunctionOperator and = new JunctionOperator();
      XDynamicQuery query = this.model.createDrillThroughQuery(cols, mea);

      // Each drill-through dimension adds one condition per element of its path in the cube
      // selection, built from the level member's data ref.
      for(int i = 0; i < cols.length; i++) {
         ERMDimension dim = (ERMDimension) model.getDimension(cols[i].getName());
         XCubeSelection.Path path = ((XCubeSelection) query).getPath(dim.getName());

         for(int k = 0; k < path.getLength(); k++) {
            XCubeSelection.PathElement element = path.getElementAt(k);
            ERMCubeMember just = (ERMCubeMember) dim.getLevel(element.getLevel());
            Object val = null;

            // For date dimensions with string values, level 0 and levels from 3 on are converted
            // by the member type, and levels 1 and 2 are parsed as integers. A value that fails to
            // parse leaves val null.
            try {
               if(dim instanceof ERMDateDimension &&
                  element.getValue() instanceof String)
               {
                  String tempVal = (String) element.getValue();

                  switch(k) {
                  case 0:
                     val = Tool.getData(just.getType(), element.getValue());
                     break;
                  case 1:
                     val = Integer.valueOf(tempVal);
                     break;
                  case 2:
                     val = Integer.valueOf(tempVal);
                     break;
                  default:
                     val = Tool.getData(just.getType(), element.getValue());
                     break;
                  }
               }
               else {
                  val = element.getValue();
               }
            }
            catch(Exception e) {
               //Ignore
            }

            DataRef dr = just.getDataRef();
            AbstractDataRef abs;

            if(dr instanceof ExpressionRef) {
               FormulaField field = new FormulaField(dr.getAttribute());
               field.setEntity(dr.getEntity());
               field.setExpression(((ExpressionRef) dr).getExpression());
               field.setDataType(dr.getDataType());
               field.setType("SQL");
               abs = field;
            }
            else {
               abs = new BaseField(dr);
            }

            String subtype = just.getType();
            Condition condition = new Condition(subtype);
            // An empty string is treated as null. A null value switches the condition to operation
            // 8 with equal turned off.
            val = (val instanceof String && ((String) val).length() == 0) ? null : val;
            condition.addValue(val);

            if(val == null) {
               condition.setNegated(false);
               condition.setOperation(Condition.NULL);
               condition.setEqual(false);
            }

            ConditionItem item = null;
            ConditionItem item2 = null;

            // A date value yields two conditions: one on the value itself (operation 4, equal),
            // and one on the value one day later (one second later for "time"). Calendar is
            // lenient, so 31 January plus one day becomes 1 February.
            if(val instanceof Date && XSchema.isDateType(subtype)) {
               condition.setOperation(Condition.GREATER_THAN);
               condition.setEqual(true);
               item = new ConditionItem(abs, condition, 0);

               Date tempDate = (Date) val;
               Calendar cal = Calendar.getInstance();
               cal.setTime(tempDate);

               if(!"time".equals(subtype)) {
                  cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
               }
               else {
                  cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) + 1);
               }

               Condition c = new Condition(subtype);
               c.setOperation(Condition.LESS_THAN);
               c.addValue(cal.getTime());
               item2 = new ConditionItem(abs, c, 0);

               // For a time of 23:59:59 the second condition is dropped and only the first one
               // remains.
               if("time".equals(subtype) && Time.valueOf("23:59:59").equals(val)) {
                  item2 = null;
               }
            }
            else {
               item = new ConditionItem(abs, condition, 0);
            }

            // All items share the one JunctionOperator instance. There is no operator before the
            // first item.
            if(cl.getSize() == 0) {
               cl.append(item);
            }
            else {
               cl.append(and);
               cl.append(item);
            }

            if(item2 != null) {
               cl.append(and);
               cl.append(item2);
            }
         }
      }

      return cl;
   }

   /**
    * Apply eighty twenty filter on the particular measure.
    * @param measure the specified measure.
    * @param filterType the eighty twenty filter type.
    * @return the binding state.
    */
   public OlapBindingState applyEightyTwenty(MeasureRef measure, int filterType) {
      return applyEightyTwenty(measure, filterType, true);
   }

   /**
    * Apply eighty twenty filter on the particular measure.
    * @param measure the specified measure.
    * @param filterType the eighty twenty filter type.
    * @param doCommit whether do commit.
    * @return the binding state.
    */
   private OlapBindingState applyEightyTwenty(MeasureRef measure, int filterType, boolean doCommit) {
      if(doCommit) {
         commit();
      }

      EightyTwentyAttr eightyTwentyAttr = model.getEightyTwentyAttr();
      eightyTwentyAttr.setMeasure(measure);
      eightyTwentyAttr.setFilterType(filterType);

      return createBindingState(false, false);
   }

   /**
    * Set the percent of total for a particular measure.
    * @param measure the particular measure on which to set the percent.
    * @param percentMode the percentage mode to be applied.
    * @param lock unused.
    * @return the binding state.
    */
   public OlapBindingState setPercentOfTotal(MeasureRef measure, int percentMode, boolean lock) {
      commit();

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      int count = crosstabAttr.getAggregateCount();

      // Applies to every aggregate on this measure. lock is not read.
      for(int i = 0; i < count; i++) {
         AggregateField aggregate = crosstabAttr.getAggregate(i);

         if(aggregate.getField(0).equals(measure)) {
            aggregate.setPercentageType(percentMode);
         }
      }

      return createBindingState(false, false);
   }

   /**
    * Set percentage direction as SORT_ASC or SORT_DESC.
    * @param direction the percentage direction.
    * @return the binding state.
    */
   public OlapBindingState setPercentageDirection(int direction) {
      commit();

      // Any value other than SORT_ASC or SORT_DESC is ignored. A valid one replaces the whole
      // binding option.
      if(direction == SORT_ASC || direction == SORT_DESC) {
         CrosstabOption option = new CrosstabOption();
         option.setPercentageDirection(direction);
         model.setBindingOption(option);
      }

      return createBindingState(false, false);
   }

   /**
    * Set sort order based on sortRef and order.
    * @param sortRef the measure or dimension to sort on.
    * @param order order type.
    * @return the binding state.
    */
   public OlapBindingState sortOn(DataRef sortRef, int order) {
      // Makes no commit, so a sort cannot be undone separately. All earlier top-N settings and
      // measure orders are cleared first, so only one sort is active at a time.
      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      crosstabAttr.removeAllTopNs();
      int count = crosstabAttr.getAggregateCount();

      for(int i = 0; i < count; i++) {
         AggregateField aggregate = crosstabAttr.getAggregate(i);
         aggregate.getField(0).setOrder(SORT_ORIGINAL);
      }

      count = crosstabAttr.getRowHeaderCount();

      for(int i = 0; i < count; i++) {
         Field ref = crosstabAttr.getRowHeader(i);
         int order2 = ref.getOrder();

         // A header with no order, or with the original order, keeps SORT_ORIGINAL on the field
         // but gets ascending order info in the crosstab.
         if(order2 == 0 || order2 == SORT_ORIGINAL) {
            ref.setOrder(SORT_ORIGINAL);
            crosstabAttr.setHeaderOrder(ref, new OrderInfo(SORT_ASC));
         }
         else {
            crosstabAttr.setHeaderOrder(ref, new OrderInfo(order2));
         }
      }

      count = crosstabAttr.getColHeaderCount();

      for(int i = 0; i < count; i++) {
         Field ref = crosstabAttr.getColHeader(i);
         int order2 = ref.getOrder();

         if(order2 == 0 || order2 == SORT_ORIGINAL) {
            ref.setOrder(SORT_ORIGINAL);
            crosstabAttr.setHeaderOrder(ref, new OrderInfo(SORT_ASC));
         }
         else {
            crosstabAttr.setHeaderOrder(ref, new OrderInfo(order2));
         }
      }

      if(sortRef != null) {
         ((Field) sortRef).setOrder(order);
      }

      if(sortRef instanceof DimensionRef) {
         OrderInfo orderInfo = new OrderInfo(order);
         crosstabAttr.setHeaderOrder((Field) sortRef, orderInfo);
      }
      else if(order != SORT_ORIGINAL && sortRef != null &&
              crosstabAttr.getRowHeaderCount() > 0)
      {
         // A measure sort is done as top-N on the innermost row header, with N set to
         // Integer.MAX_VALUE so that no rows are dropped. It is reversed for ascending order, and
         // it needs at least one row header.
         TopNInfo info = new TopNInfo();
         count = crosstabAttr.getAggregateCount();
         int aggCol = -1;

         // Each aggregate is compared with sortRef. If none is equal, aggCol stays -1.
         for(int i = 0; i < count; i++) {
            if(crosstabAttr.getAggregate(i).getField(0).equals(sortRef)) {
               aggCol = i;
               break;
            }
         }

         Field colh = crosstabAttr.getRowHeader(crosstabAttr.getRowHeaderCount() - 1);
         info.setTopNSummaryCol(aggCol);
         info.setTopN(Integer.MAX_VALUE);
         info.setTopNReverse(order == SORT_ASC);
         crosstabAttr.setTopN(colh, info);
      }

      return createBindingState(false, false);
   }

   /**
    * Set suppress row grand total of crosstab attribute according to 'suppress'.
    * @param suppress 'true' if suppress row grand total, 'false' not suppress.
    * @return the binding state.
    */
   public OlapBindingState setSuppressRowGrandTotal(boolean suppress) {
      commit();
      model.getCrosstabAttr().setSuppressRowGrandTotal(suppress);

      return createBindingState(false, false);
   }

   /**
    * Set suppress column grand total of crosstab attribute according to 'suppress'.
    * @param suppress 'true' if suppress column grand total, 'false' not suppress.
    * @return the binding state.
    */
   public OlapBindingState setSuppressColumnGrandTotal(boolean suppress) {
      commit();
      model.getCrosstabAttr().setSuppressColumnGrandTotal(suppress);

      return createBindingState(false, false);
   }

   /**
    * Set whether to show the row header group total of the specified dimension.
    * @param dim the specified dimension.
    * @param show 'true' to show the group total.
    * @return the binding state.
    */
   public OlapBindingState setShowRowGroupTotal(DimensionRef dim, boolean show) {
      commit();
      // The crosstab stores suppression, so the show flag is inverted.
      model.getCrosstabAttr().setSuppressRowGroupTotal(dim, !show);

      return createBindingState(false, false);
   }

   /**
    * Set whether to show the column header group total of the specified dimension.
    * @param dim the specified dimension.
    * @param show 'true' to show the group total.
    * @return the binding state.
    */
   public OlapBindingState setShowColumnGroupTotal(DimensionRef dim, boolean show) {
      commit();
      model.getCrosstabAttr().setSuppressColumnGroupTotal(dim, !show);

      return createBindingState(false, false);
   }

   /**
    * Set summarized formula.
    * @param formula the specified formula.
    * @return the binding state.
    */
   public OlapBindingState setSummarizationFormula(String formula) {
      commit();
      AggregateField[] afs = model.getCrosstabAttr().getAggregates();
      formula = (formula == null) ? "none" : formula;
      String cy = "";

      for(int i = 0; i < afs.length; i++) {
         // The percentage type is read before setFormula and restored after it, so changing the
         // formula keeps it. A null formula is treated as "none".
         if(!formula.equals("none")) {
            int perc = afs[i].getPercentageType();
            afs[i].setFormula(formula);
            afs[i].setPercentageType(perc);
         }
         else {
            afs[i].setFormula(formula);
         }
      }

      return createBindingState(false, false);
   }

   /**
    * Get a copy of the state in the Binding Pane at a particular instant.
    * @return the OlapBindingState.
    */
   public OlapBindingState getBindingState() {
      return createBindingState(true, true);
   }

   private boolean isTimeDimension(DimensionRef levelDimension) {
      try {
         XRepository repository = XFactory.getRepository();
         XDomain domain = repository.getDomain(model.getDataSource());

         if(!(domain instanceof XDataModel)) {
            return false;
         }

         XDataModel dataModel = (XDataModel) repository.getDomain(model.getDataSource());
         XLogicalModel openie = dataModel.getLogicalModel(model.getCube());
         ERMDimension stuffdim = (openie == null) ? null : (ERMDimension) openie.getDimension(
            levelDimension.getName());

         if(stuffdim != null && stuffdim.getLevelCount() == 1 &&
            stuffdim.getLevelAt(0).getType().equals("time"))
         {
            return true;
         }

         return false;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return false;
      }
   }

   /**
    * Rebuilds the whole view of the model. This includes header order intervals for time
    * dimensions, percentage clean-up and levelValMap, which are written back into the model or
    * controller, not only into the returned state.
    */
   private OlapBindingState createBindingState(boolean layout, boolean resetFilters) {
      clearGroupTotal(getPercentageDirection());

      OlapBindingState returnState = new OlapBindingState();
      HashMap vars = new HashMap();
      // Cleared here and refilled only through createFilter while the preview is valid. Otherwise
      // it stays empty after this call.
      levelValMap.clear();

      if(var != null) {
         Enumeration enumeration = var.keys();

         try {
            while(enumeration.hasMoreElements()) {
               String key = (String) enumeration.nextElement();
               vars.put(key, var.get(key));
            }
         }
         catch(Exception ex) {
            //ignore
         }
      }

      returnState.setUserVariables(vars);

      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      Field[] rowHeaders = crosstabAttr.getRowHeaders();

      for(int i = 0; i < rowHeaders.length; i++) {
         DimensionRef newDim = (DimensionRef) rowHeaders[i];

         // A dimension with a single level of type "time" gets interval settings (1, 6) on its
         // header order each time the state is built.
         if(isTimeDimension(newDim)) {
            crosstabAttr.getHeaderOrder(newDim).setInterval(1, 6);
         }

         returnState.addRowHeader(newDim);

         if(!crosstabAttr.isSuppressRowGroupTotal(rowHeaders[i])) {
            returnState.setShowGroupTotal((DimensionRef) rowHeaders[i], true);
         }
      }

      Field[] colHeaders = crosstabAttr.getColHeaders();

      for(int i = 0; i < colHeaders.length; i++) {
         DimensionRef newDim = (DimensionRef) colHeaders[i];

         if(isTimeDimension(newDim)) {
            crosstabAttr.getHeaderOrder(newDim).setInterval(1, 6);
         }

         returnState.addColumnHeader(newDim);

         if(!crosstabAttr.isSuppressColumnGroupTotal(colHeaders[i])) {
            returnState.setShowGroupTotal((DimensionRef) colHeaders[i], true);
         }
      }

      AggregateField[] aggregates = crosstabAttr.getAggregates();

      for(int i = 0; i < aggregates.length; i++) {
         AggregateField aggregate = aggregates[i];
         MeasureRef ref = (MeasureRef) aggregate.getField(0);
         returnState.addMeasure(ref);

         if(aggregate.getPercentageType() == 2) {
            returnState.setPercentOfTotalApplied(ref, 2, true);
         }
         else if(aggregate.getPercentageType() == 1) {
            returnState.setPercentOfTotalApplied(ref, 1, true);
         }
      }

      EightyTwentyAttr eightyTwentyAttr = model.getEightyTwentyAttr();

      if(eightyTwentyAttr.getMeasure() != null) {
         returnState.setEightyTwenty(
            eightyTwentyAttr.getMeasure(), eightyTwentyAttr.getFilterType());
      }

      // set paths
      TableFormatAttr attr  = ((TableElementInfo) info.getTableInfo()).getFormatAttr();

      for(Enumeration e = attr.getAllDataPaths(); e.hasMoreElements();) {
         TableDataPath path0 = (TableDataPath) e.nextElement();
         returnState.setDataPathFormat(path0, attr.getFormat(path0).format);
      }

      // The preview needs at least one header and one aggregate. That guarantees the
      // getAggregate(0) call below.
      returnState.setPreviewValid((rowHeaders.length > 0 || colHeaders.length > 0) &&
                                  aggregates.length > 0);

      if(returnState.isPreviewValid()) {
         for(int i = 0; i < rowHeaders.length; i++) {
            try {
               DimensionFilter df = createFilter((DimensionRef) rowHeaders[i], session, user);

               if(df != null) {
                  returnState.addFilter(df);
               }
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }

         for(int i = 0; i < colHeaders.length; i++) {
            try {
               DimensionFilter df = createFilter((DimensionRef) colHeaders[i], session, user);

               if(df != null) {
                  returnState.addFilter(df);
               }
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }

         returnState.setPercentageDirection(getPercentageDirection());
         returnState.setSummarizationFormula(crosstabAttr.getAggregate(0).getFormula());
         returnState.setSuppressRowGrandTotal(crosstabAttr.isSuppressRowGrandTotal());
         returnState.setSuppressColumnGrandTotal(crosstabAttr.isSuppressColumnGrandTotal());
      }

      try {
         XRepository repository = XFactory.getRepository();
         XDomain domain = repository.getDomain(model.getDataSource());

         Catalog c = Catalog.getCatalog(null, Catalog.REPORT);
         OlapTreeNode root = new OlapTreeNode(
            c.getString(model.getDataSource()),
            "/fendato/uql/jdbc/gui/images/database.gif",
            null,
            true);

         Enumeration cubeEnum = (domain == null) ? null : domain.getCubes();
         String imgName =
            "/fendato/report/design/olap/images/";
         String cubeImg = (imgName + "cube.gif");
         String dimImg = (imgName + "dimension.gif");
         String meaImg = (imgName + "measure.gif");
         String mvcImg = (imgName + "measure-cond.gif");
         String dmeaImg = (imgName + "derived-measure.gif");
         String dmvcImg = (imgName + "derived-measure-cond.gif");

         while(cubeEnum != null && cubeEnum.hasMoreElements()) {
            XCube workObj = (XCube) cubeEnum.nextElement();
            // While a cube is bound, only that cube's nodes can be dragged. While unbound, every
            // cube's nodes can be.
            boolean canDrag = !isCubeSet() || workObj.getName().equals(
               model.getCube());

            OlapTreeNode cubeNode = new OlapTreeNode(
               c.getString(workObj.getName()),
               cubeImg,
               null,
               canDrag);

            root.addChild(cubeNode);

            for(Enumeration e = workObj.getDimensions(); e.hasMoreElements();) {
               XDimension dim0 = (XDimension) e.nextElement();
               DimensionRef semaphore = new DimensionRef();
               semaphore.setDataSource(model.getDataSource());
               semaphore.setCube(workObj.getName());
               semaphore.setName(dim0.getName());
               semaphore.setLevel(dim0.getLevelAt(0).getName());
               semaphore.setScope(0);

               OlapTreeNode node = new OlapTreeNode(c.getString(dim0.getName()),
                  dimImg, semaphore, canDrag);
               cubeNode.addChild(node);
               StringBuffer buf = new StringBuffer();
               buf.append("<html>" + catalog.getString("Levels") + ":<br>");

               for(int i = 0; i < dim0.getLevelCount(); i++) {
                  if(i > 0) {
                     buf.append("<br>");
                  }

                  buf.append(" \u25aa ");
                  buf.append(dim0.getLevelAt(i).getName());
               }

               buf.append("</html>");
               node.setTooltip(buf.toString());
            }

            Enumeration usevarprops = workObj.getMeasures();

            while(usevarprops.hasMoreElements()) {
               XCubeMember meas = (XCubeMember) usevarprops.nextElement();
               String path = meas.getFolder();
               MeasureRef semaphore = new MeasureRef();
               semaphore.setDataSource(model.getDataSource());
               semaphore.setCube(workObj.getName());
               semaphore.setName(meas.getName());
               OlapTreeNode rn = cubeNode;

               // Measures with a folder go under a folder node, found by label among nodes that
               // carry no data, and created the first time it is needed.
               if(path != null && path.length() > 0) {
                  Enumeration nodeDays = cubeNode.getChildren();
                  OlapTreeNode folder = null;

                  while(nodeDays.hasMoreElements() && folder == null) {
                     OlapTreeNode temp = (OlapTreeNode) nodeDays.nextElement();

                     if(temp.getData() == null &&
                        temp.getLabel().equals(path))
                     {
                        folder = temp;
                     }
                  }

                  if(folder == null) {
                     folder = new OlapTreeNode(
                        c.getString(path), meaImg);
                     cubeNode.addChild(folder);
                  }

                  rn = folder;
               }

               OlapTreeNode node = new OlapTreeNode(
                  c.getString(meas.getName()), meaImg, semaphore, canDrag);
               rn.addChild(node);

               ConditionList it = getMeasureConditions(semaphore);
               if(it != null) {
                  returnState.setMeasureConditions(semaphore, it);
                  node.setIcon(mvcImg);
               }
            }

            Enumeration iter0 = model.getDerivedMeasures();

            while(iter0.hasMoreElements()) {
               MeasureRef sem2 = (MeasureRef) iter0.nextElement();

               if(!workObj.getName().equals(sem2.getCube())) {
                  continue;
               }

               OlapTreeNode node = new OlapTreeNode(
                  c.getString(sem2.getName()), dmeaImg, sem2, canDrag);

               cubeNode.addChild(node);

               ConditionList it = getMeasureConditions(sem2);

               if(it != null) {
                  returnState.setMeasureConditions(sem2, it);
                  node.setIcon(dmvcImg);
               }
            }

            if(isCubeSet() && workObj.getName().equals(model.getCube())) {
               Enumeration ddnames = workObj.getDimensions();
               StringBuffer dims = new StringBuffer();

               while(ddnames.hasMoreElements()) {
                  XDimension semaphore = (XDimension) ddnames.nextElement();
                  dims.append(semaphore.getName() + ";");
               }

               String[] dimensions = Tool.split(dims.toString(), ";");
               returnState.setDimensionsName(dimensions);

               for(Enumeration e = workObj.getMeasures(); e.hasMoreElements();) {
                  XCubeMember measure = (XCubeMember) e.nextElement();
                  MeasureRef semaphore = new MeasureRef();
                  semaphore.setDataSource(model.getDataSource());
                  semaphore.setCube(workObj.getName());
                  semaphore.setName(measure.getName());
                  returnState.addAvailableMeasure(semaphore);
               }

               // This sets the data source and cube on the model's own derived measure refs, not
               // on copies.
               for(Enumeration e = model.getDerivedMeasures(); e.hasMoreElements();) {
                  MeasureRef ref = (MeasureRef) e.nextElement();
                  ref.setDataSource(model.getDataSource());
                  ref.setCube(workObj.getName());
                  returnState.addAvailableMeasure(ref);
               }
            }
         }

         returnState.setTree(root);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      try {
         XRepository repository = XFactory.getRepository();
         String[] sources = repository.getDataSourceNames();

         for(int i = 0; i < sources.length; i++) {
            XDomain name0 = repository.getDomain(sources[i]);

            if(name0 != null) {
               Enumeration cubes = name0.getCubes();

               while(cubes.hasMoreElements()) {
                  XCube cube = (XCube) cubes.nextElement();
                  // Each available cube is listed as "source - cube". Failures while listing them
                  // are ignored.
                  returnState.addAvailableCube(sources[i] + " - " + cube.getName());
               }
            }
         }
      }
      catch(Exception ignore) {
         // ignore
      }

      returnState.setCubeSet(isCubeSet());
      returnState.setTreeChanged(layout);
      returnState.setFiltersChanged(resetFilters);

      return returnState;
   }

   private DimensionFilter createFilter(DimensionRef dim, Object session, Principal user) throws
      Exception {
      DimensionFilter dimFilter = null;

      // A dimension at its top level (scope 0) gets no filter, since it has no parent level value
      // to pick.
      if(dim.getScope() > 0) {
         dimFilter = new DimensionFilter(dim);
         Object currentValue = getCurrentValue(dim);

         XRepository repository = XFactory.getRepository();
         String ds = model.getDataSource();
         String cube = model.getCube();
         String dimension = dim.getName();
         XCube cube2 = repository.getDomain(ds).getCube(cube);

         ArrayList applicableConds = getConditionsOnDimension(dim);
         XDimension dim2 = cube2.getDimension(dimension);
         int level = dim.getScope() - 1;
         String levelName = dim2.getLevelAt(level).getName();
         Object[] filters = null;

         // Builds the member filters from conditions on this dimension, in list order, and caps
         // their number at the parent level index. For example, scope 3 lists members of level 2
         // with up to 2 filters.
         if(applicableConds != null && level > 0) {
            filters = new Object[Math.min(level, applicableConds.size())];

            for(int i = 0; i < level && i < applicableConds.size(); i++) {
               filters[i] = ((DimensionRef) applicableConds.get(i)).getFilter();
            }
         }

         Enumeration values = repository.getLevelMembers(ds, session, null, user, cube,
            dimension, levelName, filters);

         while(values.hasMoreElements()) {
            LevelValue val = (LevelValue) values.nextElement();

            if(val != null) {
               dimFilter.addValue(val.getDescription());

               // Three comparisons are made against the recorded value: the raw value, the
               // description, and the string forms of both. For example, a member value 5 matches
               // a recorded "5".
               if(Tool.equals(val.getValue(), currentValue) ||
                  Tool.equals(val.getDescription(), currentValue) ||
                  Tool.equals(val.getValue() + "", currentValue + ""))
               {
                  dimFilter.setCurrentValue(val.getDescription());
               }

               // This is the only place that fills levelValMap. drillAcross maps a shown
               // description back to its member value through it.
               levelValMap.put(dim.getName() + "::" + val.getDescription(), val.getValue());
            }
         }
      }

      return dimFilter;
   }

   private void clearDimensionConditions(DimensionRef dim) {
      ConditionList cl = model.getConditionAttr().getConditionList();

      // Removes each item on this dimension together with one neighbouring operator. If the item
      // was last (i equals the new size), the operator before it goes. Otherwise the operator that
      // shifted into slot i goes. For example, [A, op, B, op, C] with C matching leaves [A, op,
      // B], and with A matching leaves [B, op, C].
      for(int i = cl.getSize() - 1; i >= 0; i--)
      {
         DataRef ref = cl.getAttribute(i);

         if(ref instanceof DimensionRef && ref.getName().equals(dim.getName()))
         {
            cl.remove(i);

            if(cl.getSize() > 0)
            {
               if(i == cl.getSize())
               {
                  cl.remove(--i);
               }
               else
               {
                  cl.remove(i);
               }
            }
         }
      }
   }

   private ArrayList getConditionsOnDimension(DimensionRef dim) {
      // Returns null when the dimension is not among the selected columns or when no conditions
      // exist.
      if(dim == null || getDimensionByName(dim.getName()) == null) {
         return null;
      }

      String name = dim.getName();
      ArrayList rcl = new ArrayList();

      ConditionList cl = model.getConditionAttr().getConditionList();
      int size = cl.getSize();

      if(size == 0) {
         return null;
      }

      for(int i = 0; i < size; i += 2) {
         ConditionItem item = cl.getConditionItem(i);

         if(item != null && item.getAttribute() instanceof DimensionRef) {
            DimensionRef ref = (DimensionRef) item.getAttribute();

            if(ref.getName().equals(name)) {
               rcl.add(ref);
            }
         }
      }

      return rcl.size() == 0 ? null : rcl;
   }

   private DimensionRef getDimensionByName(String name) {
      DimensionRef ref = null;

      ColumnSelection list = model.getColumnSelectionAttr().getColumnSelection();
      int size = list.getAttributeCount();

      for(int i = 0; i < size; i++) {
         DataRef ref2 = list.getAttribute(i);

         if(ref2 instanceof DimensionRef &&
            ((DimensionRef) ref2).getName().equals(name))
         {
            ref = (DimensionRef) ref2;
            break;
         }
      }

      return ref;
   }

   /**
    * An empty cube name counts as unbound.
    */
   private boolean isCubeSet() {
      return model.getCube() != null && model.getCube().length() > 0;
   }

   private Object getCurrentValue(DimensionRef dim) {
      Object returnValue = null;

      ConditionList cl = model.getConditionAttr().getConditionList();
      int size = cl.getSize();

      for(int i = 0; i < size; i++) {
         ConditionItem cds = cl.getConditionItem(i);

         if(cds != null) {
            DataRef ref = cds.getAttribute();

            // Takes the value of the last condition on this dimension at the parent scope, which
            // is what drillDown records.
            if(ref instanceof DimensionRef && ref.getName().equals(dim.getName()) &&
               ((DimensionRef) ref).getScope() == dim.getScope() - 1) {
               Condition cd = (Condition) cds.getXCondition();
               returnValue = cd.getValue(0);
            }
         }
      }

      return returnValue;
   }

   /**
    * Set the binding model associated with this Controller.
    * @param model the specified binding model.
    */
   public void setModel(CubeBindingAttr model) {
      this.model = (model == null) ? new CubeBindingAttr() : model;
      undoModel = new CubeBindingAttr();
   }

   /**
    * Get the binding model associated with this Controller.
    * @return the binding model associated with this Controller.
    */
   public CubeBindingAttr getModel() {
      return model;
   }

   /**
    * Set the binding info associated with this Controller.
    * @param info the binding info.
    */
   public void setInfo(CubeElementInfo info) {
      this.info = info;
      // Replacing the info turns undo off until the next commit.
      undoInfo = null;
   }

   /**
    * Get the binding info associated with this Controller.
    * @return the binding info associated with this Controller.
    */
   public CubeElementInfo getInfo() {
      return info;
   }

   /**
    * Discards subsequent changes to the model and info.
    * @return a binding state corresponding to the new status of the model.
    */
   public OlapBindingState undo() {
      // Only one level of undo is kept. Both snapshots are then dropped, so canUndo is false until
      // the next commit.
      if(undoModel != null && undoInfo != null) {
         model = undoModel;
         info = undoInfo;
      }

      undoModel = null;
      undoInfo = null;

      return createBindingState(true, true);
   }

   /**
    * Checks to see whether the Controller is capable of performing an undo. Apparently only
    * one single undo is supported, after which subsequent undo's will not work unless preceded
    * by a commit.
    * @return whether or not an undo is capable of being performed.
    */
   public boolean canUndo() {
      return undoModel != null && undoInfo != null;
   }

   /**
    * Save a copy of the model and info, allowing this state to be revertable to, by calling
    * an undo.
    */
   private void commit() {
      // Every public mutator except sortOn, setCube and setDataSource takes this snapshot first.
      // The private variants skip it so that combined operations take one snapshot.
      undoModel = (CubeBindingAttr) model.clone();
      undoInfo = (CubeElementInfo) info.clone();
   }

   /*
    * Get an Enumeration of user variables stored in the controller.
    * @return an Enumeration of user variables.
    */
   public Enumeration getUserVariables() {
      return new IteratorEnumeration(userVariables.iterator());
   }

   /*
    * Set the list of user variables to be used.
    * @param userVariables the list of user variables.
    */
   public void setUserVariables(ArrayList userVariables) {
      this.userVariables = userVariables;
   }

   /**
    * Add a list of user variables to those already present in the controller.
    * @param list the list of user variables.
    */
   public void addUserVariables(ArrayList list) {
      userVariables.addAll(list);
   }

   /**
    * Get the VariableTable associated with the binding controller.
    * @return the VariableTable associated with the binding controller.
    */
   public VariableTable getVariableTable() {
      return var;
   }

   /**
    * Set the variableTable.
    * @param var the variable table.
    */
   public void setVariableTable(VariableTable var) {
      this.var = var;
   }

   /**
    * Gets the TableLens associated with the controller.
    * @return the TableLens associated with the controller.
    */
   public TableLens getTableLens() {
      return tlens;
   }

   /**
    * Set the table lens associated with this binding controller.
    * @param tlens the table lens.
    */
   public void setTableLens(TableLens tlens) {
      this.tlens = tlens;
   }

   /**
    * New measures take the first aggregate's formula, or "Sum" when there are none.
    */
   private String getCurrentAggFormula() {
      CrosstabAttr crosstabAttr = model.getCrosstabAttr();
      AggregateField[] ags = crosstabAttr.getAggregates();
      return ags.length > 0 ? ags[0].getFormula() : "Sum";
   }

   // Data mapping
   private CubeBindingAttr model = null;
   private CubeElementInfo info = null;

   private CubeBindingAttr undoModel;
   private CubeElementInfo undoInfo;

   // Connection and User Information
   private Catalog catalog = null;
   private Object session = null;
   private Principal user = null;

   private ArrayList userVariables = new ArrayList();
   private VariableTable var = new VariableTable();
   private String oldcube = null;

   // Level Value Mapping
   private HashMap levelValMap = new HashMap();

   private TableLens tlens = null;
}
