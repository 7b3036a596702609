package fendato.report.composition.execution;

import fendato.graph.aesthetic.VisualModel;
import fendato.report.Painter;
import fendato.report.TableLens;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.graph.GraphGenerator;
import fendato.report.composition.graph.VGraphPair;
import fendato.report.composition.graph.VSDataSet;
import fendato.report.composition.optimize.MVManager;
import fendato.report.composition.optimize.MaterializedView;
import fendato.report.internal.MapElementDef;
import fendato.report.map.MapPainter;
import fendato.uql.VariableTable;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;
import fendato.report.filter.ColumnMapFilter;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.Formula;
import fendato.report.filter.SortFilter;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.util.QueryManager;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.DataRefWrapper;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.DataVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.ScalarBindingInfo;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.report.lens.SubTableLens;
import fendato.report.internal.Util;
import fendato.util.Tool;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.security.Principal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * ViewsheetSandbox is the runtime of a viewsheet: it runs the base worksheet
 * of the viewsheet through an asset query sandbox and keeps the data of each
 * assembly of the viewsheet until the assembly changes.
 */
public class ViewsheetSandbox {
   /**
    * Mode of the table lens of an assembly: the data of its table, the
    * embedded/live data of the worksheet.
    */
   private static final int DATA_MODE = 4;

   /**
    * Create a sandbox for a viewsheet.
    * @param vs the viewsheet.
    * @param mode the mode the viewsheet runs in.
    * @param user the user the viewsheet runs for.
    */
   public ViewsheetSandbox(Viewsheet vs, int mode, Principal user) {
      this.vs = vs;
      this.mode = mode;
      this.user = user;
      Worksheet ws = vs == null ? null : vs.getBaseWorksheet();

      if(ws != null) {
         wbox = new AssetQuerySandbox(ws);
         wbox.setUser(user);
      }
   }

   /**
    * Get the sandbox of a viewsheet embedded in this one, made when first
    * asked for; it runs in the same mode for the same user.
    * @param name the absolute name of the embedded viewsheet.
    * @return the sandbox, null if no embedded viewsheet has the name.
    */
   public synchronized ViewsheetSandbox getSandbox(String name) {
      Assembly assembly = vs == null || name == null ? null :
         vs.getAssembly(name);

      if(!(assembly instanceof Viewsheet)) {
         return null;
      }

      ViewsheetSandbox box = (ViewsheetSandbox) boxes.get(name);

      if(box == null || box.getViewsheet() != assembly) {
         box = new ViewsheetSandbox((Viewsheet) assembly, mode, user);
         boxes.put(name, box);
      }

      return box;
   }

   /**
    * Get the viewsheet the sandbox runs.
    */
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Get the sandbox that runs the base worksheet, null if the viewsheet
    * has no base worksheet.
    */
   public AssetQuerySandbox getAssetQuerySandbox() {
      return wbox;
   }

   /**
    * Get the mode the viewsheet runs in.
    */
   public int getMode() {
      return mode;
   }

   /**
    * Get the variables the base worksheet runs with.
    */
   public VariableTable getVariableTable() {
      return wbox == null ? new VariableTable() : wbox.getVariableTable();
   }

   /**
    * Add variables to those the base worksheet runs with; the data of all
    * assemblies is read again.
    */
   public void refreshVariableTable(VariableTable table) throws Exception {
      if(wbox != null) {
         wbox.refreshVariableTable(table);
      }

      updateAssemblies();
   }

   /**
    * Get the time the runtime viewsheet was last touched when the sandbox
    * was refreshed.
    */
   public long getTouchTimestamp() {
      return touchts;
   }

   /**
    * Set the time the runtime viewsheet was last touched.
    */
   public void setTouchTimestamp(long touchts) {
      this.touchts = touchts;
   }

   /**
    * Get the data of an assembly: the table lens of the worksheet table it
    * is bound to, kept until the assembly changes.
    * @param name the absolute name of the assembly.
    * @return the data, null if the assembly is bound to no table.
    */
   public Object getData(String name) throws Exception {
      Object data = datamap.get(name);

      if(data != null) {
         return data;
      }

      String table = getTableName(name);

      if(table == null || wbox == null) {
         return null;
      }

      Assembly assembly = vs.getAssembly(name);
      data = assembly instanceof VSAssembly ? getMVData((VSAssembly) assembly) : null;
      data = data == null ? wbox.getTableLens(table, DATA_MODE) : data;

      if(data instanceof TableLens && !(assembly instanceof SelectionVSAssembly)) {
         data = selectValues((TableLens) data, table);
      }

      if(data instanceof TableLens && assembly instanceof TableVSAssembly) {
         data = getTableData((TableLens) data, (TableVSAssembly) assembly);
      }
      else if(data instanceof TableLens && assembly instanceof CrosstabVSAssembly) {
         data = getCrosstabData((TableLens) data, (CrosstabVSAssembly) assembly);
      }
      else if(data instanceof TableLens && assembly instanceof OutputVSAssembly) {
         data = getOutputValue((TableLens) data, (OutputVSAssembly) assembly);
      }

      if(data != null) {
         datamap.put(name, data);
      }

      return data;
   }

   /**
    * Get the rows of an assembly from a materialized view that holds them:
    * a view of the viewsheet's kind (its MV type, not 0) made of the same
    * query as the table the assembly summarizes, as the analyzer offers it.
    * @return the rows of the view, null if no view holds them.
    */
   private TableLens getMVData(VSAssembly assembly) throws Exception {
      int type = vs.getViewsheetInfo().getMVType();

      if(type == 0 || assembly instanceof SelectionVSAssembly) {
         return null;
      }

      String[] names = MVManager.getMVManager().getMVNames();

      if(names.length == 0) {
         return null;
      }

      TableAssembly[] tables = VSAQuery.createVSAQuery(this, assembly, false, true).getMVTables();

      if(tables == null || tables.length != 1 || tables[0].getAggregateInfo().isEmpty()) {
         return null;
      }

      VariableTable vars = getVariableTable();
      AssetQuery query = AssetQuery.createAssetQuery(tables[0], DATA_MODE, wbox, false, -1L);
      query.merge((VariableTable) vars.clone());
      JDBCQuery jdbc = query.getQuery();

      if(jdbc == null) {
         return null;
      }

      MaterializedView qmv = MaterializedView.createMV(type,
         (UniformSQL) jdbc.getSQLDefinition(), jdbc.getDataSource().getName(), "", "",
         tables[0]);

      for(int i = 0; i < names.length; i++) {
         MaterializedView mv = MVManager.getMVManager().getMV(names[i]);
         AssetQuery mquery = mv != null && mv.hit(vs.getRuntimeEntry(), qmv, vars) ?
            mv.createQuery(tables[0], DATA_MODE, wbox, true) : null;

         if(mquery != null) {
            return mquery.getTableLens(vars);
         }
      }

      return null;
   }

   /**
    * Get the data of an assembly.
    * @param name the absolute name of the assembly.
    * @param detail true for the detail rows of the assembly.
    * @param shared true to share the kept data.
    * @return the data of the table the assembly is bound to; an assembly
    * of a worksheet table has its rows as they are, detail or not, and a
    * chart has them as the data set its graph is drawn from.
    */
   public Object getData(String name, boolean detail, boolean shared)
      throws Exception
   {
      Object data = getData(name);

      return data instanceof TableLens && vs.getAssembly(name) instanceof ChartVSAssembly ?
         new VSDataSet((TableLens) data) : data;
   }

   /**
    * Get the data of an assembly.
    * @param name the absolute name of the assembly.
    * @param detail true for the detail rows of the assembly.
    * @param shared true to share the kept data.
    * @param brushed true for the rows the assembly shows: a chart's rows in
    * its zoom, and of an assembly of a table another chart brushes, the rows
    * of the brushed points; false for all its rows.
    */
   public Object getData(String name, boolean detail, boolean shared, boolean brushed)
      throws Exception
   {
      Object data = getData(name);
      Assembly assembly = vs.getAssembly(name);

      if(brushed && data instanceof TableLens) {
         ChartVSAssembly chart = getBrushingChart(name);

         if(assembly instanceof ChartVSAssembly) {
            data = select((TableLens) data, ((ChartVSAssembly) assembly).getZoomSelection());
         }

         if(chart != null) {
            data = select((TableLens) data, chart.getBrushSelection());
         }
      }

      return data instanceof TableLens && assembly instanceof ChartVSAssembly ?
         new VSDataSet((TableLens) data) : data;
   }

   /**
    * Get the chart that brushes the data of an assembly: another chart of
    * the viewsheet over the same table with points brushed, or null.
    * @param name the absolute name of the assembly.
    */
   public ChartVSAssembly getBrushingChart(String name) {
      String table = getTableName(name);
      Assembly[] arr = vs == null || table == null ? new Assembly[0] : vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof ChartVSAssembly && !name.equals(arr[i].getName()) &&
            table.equals(((ChartVSAssembly) arr[i]).getTableName()) &&
            ((ChartVSAssembly) arr[i]).getBrushSelection() != null &&
            !((ChartVSAssembly) arr[i]).getBrushSelection().isEmpty())
         {
            return (ChartVSAssembly) arr[i];
         }
      }

      return null;
   }

   /**
    * Get a free name for the copy of a table an assembly runs: the table's
    * name and the assembly's, numbered.
    * @param base the table.
    * @param vname the absolute name of the assembly.
    */
   public String getNextTable(TableAssembly base, String vname) {
      return AssetUtil.getNextName(wbox.getWorksheet(),
         base.getName() + "_" + vname.replace('.', '_') + "_");
   }

   /**
    * Keep the rows of a table that are in a selection of chart points: a
    * row whose values of a point's fields are the point's.
    */
   private static TableLens select(TableLens data, VSSelection sel) {
      return sel == null || sel.isEmpty() ? data : select(data, sel, null);
   }

   /**
    * Keep the rows of a worksheet table that have the values selected in
    * the selection assemblies (lists, trees ...) bound to it.
    * @param data the rows of the table.
    * @param table the name of the worksheet table.
    */
   private TableLens selectValues(TableLens data, String table) {
      Map selections = new HashMap();
      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof SelectionVSAssembly &&
            table.equals(((SelectionVSAssembly) arr[i]).getTableName()))
         {
            ((SelectionVSAssembly) arr[i]).getSelection(selections, true);
         }
      }

      return selections.isEmpty() ? data : select(data, null, selections);
   }

   /**
    * Keep the rows of a table in a selection of chart points, or that have
    * a selected value (a SelectionSet) in each column of a map of selections.
    */
   private static TableLens select(TableLens data, VSSelection sel, Map selections) {
      data.moreRows(Integer.MAX_VALUE);
      Vector rows = new Vector();

      for(int r = 0; r < data.getRowCount(); r++) {
         boolean in = r < data.getHeaderRowCount();

         if(selections != null && !in) {
            in = true;

            for(Iterator it = selections.entrySet().iterator(); in && it.hasNext();) {
               Map.Entry entry = (Map.Entry) it.next();
               int col = Util.findColumn(data, (String) entry.getKey(), true);
               in = col < 0 || ((SelectionSet) entry.getValue()).contains(data.getObject(r, col));
            }
         }

         for(int i = 0; !in && sel != null && i < sel.getPointCount(); i++) {
            in = true;

            for(Iterator it = sel.getPoint(i).entrySet().iterator(); in && it.hasNext();) {
               Map.Entry entry = (Map.Entry) it.next();
               int col = Util.findColumn(data, (String) entry.getKey());
               in = col >= 0 && Tool.equals(Tool.toString(data.getObject(r, col)),
                                            entry.getValue());
            }
         }

         if(in) {
            rows.add(Integer.valueOf(r));
         }
      }

      int[] arr = new int[rows.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) rows.get(i)).intValue();
      }

      return new SubTableLens(data, arr, null);
   }

   /**
    * Get the data a crosstab shows: its table summarized by its aggregates
    * under its row and column headers; the rows as they are if it has no
    * aggregate or a column its table has not.
    */
   private TableLens getCrosstabData(TableLens data, CrosstabVSAssembly crosstab)
      throws Exception
   {
      VSCrosstabInfo cinfo = crosstab.getVSCrosstabInfo();
      DataRef[] rows = cinfo == null ? new DataRef[0] : cinfo.getRuntimeRowHeaders();
      DataRef[] cols = cinfo == null ? new DataRef[0] : cinfo.getRuntimeColHeaders();
      DataRef[] aggs = cinfo == null ? new DataRef[0] : cinfo.getRuntimeAggregates();
      int[] rowh = findColumns(data, rows);
      int[] colh = findColumns(data, cols);
      int[] sums = findColumns(data, aggs);

      if(rowh == null || colh == null || sums == null || sums.length == 0) {
         return data;
      }

      Formula[] formulas = new Formula[sums.length];

      for(int i = 0; i < sums.length; i++) {
         AggregateFormula formula = aggs[i] instanceof VSAggregateRef ?
            ((VSAggregateRef) aggs[i]).getFormula() : null;
         formulas[i] = AssetQuery.createFormula(
            formula == null ? AggregateFormula.SUM : formula, -1);
      }

      return new CrossTabFilter(data, rowh, colh, sums, formulas);
   }

   /**
    * Get the value an output assembly (a gauge, a text) shows, set on it:
    * its column's aggregate over the rows of its table, or the column's
    * value in the first row if the column is no aggregate.
    */
   private Object getOutputValue(TableLens data, OutputVSAssembly output) throws Exception {
      DataRef ref = output.getScalarBindingInfo().getColumn();
      int[] cols = findColumns(data, new DataRef[] {ref});
      Object value = null;

      if(cols != null && ref instanceof VSAggregateRef &&
         ((VSAggregateRef) ref).getFormula() != null)
      {
         Formula formula = AssetQuery.createFormula(((VSAggregateRef) ref).getFormula(), -1);

         for(int r = data.getHeaderRowCount(); data.moreRows(r); r++) {
            formula.addValue(data.getObject(r, cols[0]));
         }

         value = formula.getResult();
      }
      else if(cols != null && data.moreRows(data.getHeaderRowCount())) {
         value = data.getObject(data.getHeaderRowCount(), cols[0]);
      }

      output.setValue(value);
      return value;
   }

   /**
    * Find the columns of refs in a table, null if one is missing.
    */
   private static int[] findColumns(TableLens data, DataRef[] refs) {
      int[] arr = new int[refs == null ? 0 : refs.length];

      for(int i = 0; i < arr.length; i++) {
         DataRef ref = refs[i] instanceof DataRefWrapper &&
            ((DataRefWrapper) refs[i]).getDataRef() != null ?
            ((DataRefWrapper) refs[i]).getDataRef() : refs[i];
         arr[i] = AssetUtil.findColumn(data, ref);

         if(arr[i] < 0) {
            return null;
         }
      }

      return arr;
   }

   /**
    * Get the data a table assembly shows: the rows of its worksheet table
    * sorted by its sort columns, with its selected columns (all when it
    * selects none). A column the worksheet table has not is left out.
    */
   private TableLens getTableData(TableLens data, TableVSAssembly table) {
      SortInfo sinfo = table.getSortInfo();
      Vector cols = new Vector();
      Vector asc = new Vector();

      for(int i = 0; sinfo != null && i < sinfo.getSortCount(); i++) {
         SortRef sort = sinfo.getSort(i);
         int col = AssetUtil.findColumn(data, sort.getDataRef());

         if(col >= 0 && sort.getOrder() != 0) {
            cols.add(Integer.valueOf(col));
            asc.add(Boolean.valueOf(sort.getOrder() != 2));
         }
      }

      if(cols.size() > 0) {
         int[] arr = new int[cols.size()];
         boolean[] asc2 = new boolean[cols.size()];

         for(int i = 0; i < arr.length; i++) {
            arr[i] = ((Integer) cols.get(i)).intValue();
            asc2[i] = ((Boolean) asc.get(i)).booleanValue();
         }

         data = new SortFilter(data, arr, asc2);
      }

      ColumnSelection columns = table.getColumnSelection();

      if(columns != null && columns.getAttributeCount() > 0) {
         cols.clear();

         for(int i = 0; i < columns.getAttributeCount(); i++) {
            int col = AssetUtil.findColumn(data, columns.getAttribute(i));

            if(col >= 0) {
               cols.add(Integer.valueOf(col));
            }
         }

         int[] arr = new int[cols.size()];

         for(int i = 0; i < arr.length; i++) {
            arr[i] = ((Integer) cols.get(i)).intValue();
         }

         data = new ColumnMapFilter(data, arr);
      }

      return data;
   }

   /**
    * Get the table of a table assembly as it is shown in the viewsheet.
    * @param name the absolute name of the assembly.
    * @param detail true for the detail rows of the assembly.
    * @return the table, null if the assembly is bound to no table.
    */
   public VSTableLens getVSTableLens(String name, boolean detail)
      throws Exception
   {
      Object data = getData(name, detail, false);

      return data instanceof TableLens ? new VSTableLens((TableLens) data) : null;
   }

   /**
    * Get the painter of an assembly drawn by a painter: a map assembly is
    * painted by a map painter over its data, in the colors and font of its
    * format.
    * @param name the absolute name of the assembly.
    * @param width the width the painter paints in.
    * @param height the height the painter paints in.
    * @return the painter, null if the assembly is not painted by one.
    */
   public Painter getPainter(String name, int width, int height)
      throws Exception
   {
      return getMapPainter(name, false);
   }

   /**
    * Paint an assembly drawn by a painter (a map) in an image.
    * @param name the absolute name of the assembly.
    * @param width the image width.
    * @param height the image height.
    * @param outer 1 to paint the features around those of the map data too.
    * @return the image, null if the assembly is not painted by a painter.
    */
   public Image getImage(String name, int width, int height, int outer)
      throws Exception
   {
      Painter painter = getMapPainter(name, outer != 0);

      if(painter == null) {
         return null;
      }

      BufferedImage img = new BufferedImage(Math.max(1, width),
         Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();
      painter.paint(g, 0, 0, width, height);
      g.dispose();

      return img;
   }

   /**
    * Make the painter of a map assembly.
    * @param outer true to paint the features around those of the data too.
    * @return the painter, null if the assembly is not a map.
    */
   private MapPainter getMapPainter(String name, boolean outer)
      throws Exception
   {
      Assembly assembly = vs == null ? null : vs.getAssembly(name);

      if(!(assembly instanceof MapVSAssembly)) {
         return null;
      }

      VSFormat fmt = ((MapVSAssembly) assembly).getVSAssemblyInfo().getFormat();
      MapElementDef elem = new MapElementDef();
      elem.setRenderSiblingFeatures(outer);

      if(fmt != null) {
         elem.setForeground(fmt.getForeground());
         elem.setBackground(fmt.getBackground());
         elem.setFont(fmt.getFont());
      }

      Object data = getData(name);

      return new MapPainter(data instanceof TableLens ? (TableLens) data : null,
                            elem);
   }

   /**
    * Get the graph of a chart assembly, kept until the assembly changes.
    * @param name the absolute name of the chart assembly.
    */
   public VGraphPair getVGraphPair(String name) throws Exception {
      return getVGraphPair(name, null, false);
   }

   /**
    * Get the graph of a chart assembly.
    * @param name the absolute name of the chart assembly.
    * @param vmodel the visual model to paint the graph in, null for the
    * model of the chart; a graph of a given model is made again.
    */
   public VGraphPair getVGraphPair(String name, VisualModel vmodel)
      throws Exception
   {
      return getVGraphPair(name, vmodel, false);
   }

   /**
    * Get the graph of a chart assembly.
    * @param name the absolute name of the chart assembly.
    * @param vmodel the visual model to paint the graph in, null for the
    * model of the chart; a graph of a given model is made again.
    * @param force true to make the graph again.
    * @return the graph pair, an empty pair when no graph is made.
    */
   public synchronized VGraphPair getVGraphPair(String name, VisualModel vmodel,
                                                boolean force)
      throws Exception
   {
      VGraphPair pair = (VGraphPair) pairs.get(name);

      if(pair == null || force || vmodel != null) {
         Assembly assembly = vs == null ? null : vs.getAssembly(name);
         pair = assembly instanceof ChartVSAssembly ?
            GraphGenerator.createVGraphPair((ChartVSAssembly) assembly,
                                            getData(name, false, true, true),
                                            getVariableTable(), vmodel) :
            new VGraphPair(null, null, vmodel, null);
         pairs.put(name, pair);
      }

      return pair;
   }

   /**
    * Get the manager of the pending queries of an assembly, by which they
    * are cancelled; made when first asked for.
    * @param name the absolute name of the assembly.
    */
   public synchronized QueryManager getQueryManager(String name) {
      QueryManager mgr = (QueryManager) qmgrs.get(name);

      if(mgr == null) {
         mgr = new QueryManager();
         qmgrs.put(name, mgr);
      }

      return mgr;
   }

   /**
    * Drop the data kept for an assembly, it is read again when asked for.
    * @param name the absolute name of the assembly.
    */
   public void updateAssembly(String name) {
      if(name != null) {
         datamap.remove(name);
         pairs.remove(name);
      }
   }

   /**
    * Execute the view of an assembly: the view kept for it (its graph) is
    * dropped so that it is built again from its current properties.
    * @param name the absolute name of the assembly.
    * @param force true to drop the kept view.
    */
   public void executeView(String name, boolean force) {
      if(name != null && force) {
         pairs.remove(name);
      }
   }

   /**
    * Drop the data kept for all assemblies.
    */
   public void updateAssemblies() {
      datamap.clear();
      pairs.clear();
   }

   /**
    * Process the change of an assembly: its data and that of the assemblies
    * bound to the same table are read again and listed as changed.
    * @param name the absolute name of the changed assembly.
    * @param hint the kind of the change.
    * @param clist collects the changed assemblies.
    */
   public void processChange(String name, int hint, ChangedAssemblyList clist)
      throws Exception
   {
      String table = getTableName(name);

      if(vs != null && vs.getAssembly(name) instanceof EmbeddedTableVSAssembly) {
         new EmbeddedTableVSAQuery(this, name, false).resetEmebeddedData();
      }

      updateAssembly(name);

      if(clist != null) {
         clist.addDataAssembly(name);
      }

      if(table == null || vs == null) {
         return;
      }

      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(!(arr[i] instanceof VSAssembly)) {
            continue;
         }

         String aname = ((VSAssembly) arr[i]).getAbsoluteName();

         if(!aname.equals(name) && table.equals(getTableName(aname))) {
            updateAssembly(aname);

            if(clist != null) {
               clist.addDataAssembly(aname);
            }
         }
      }
   }

   /**
    * Reset the sandbox: the data of all assemblies is read again and every
    * assembly of the viewsheet is listed as changed.
    * @param cause the entry that caused the reset, none when null.
    * @param clist collects the changed assemblies.
    */
   public void reset(Object cause, ChangedAssemblyList clist) throws Exception {
      reset(cause, vs == null ? new Assembly[0] : vs.getAssemblies(), clist);
   }

   /**
    * Reset some assemblies: their data is read again and they are listed as
    * changed.
    * @param cause the entry that caused the reset, none when null.
    * @param assemblies the assemblies to reset.
    * @param clist collects the changed assemblies.
    */
   public void reset(Object cause, Assembly[] assemblies,
                     ChangedAssemblyList clist) throws Exception
   {
      for(int i = 0; assemblies != null && i < assemblies.length; i++) {
         if(!(assemblies[i] instanceof VSAssembly)) {
            continue;
         }

         String name = ((VSAssembly) assemblies[i]).getAbsoluteName();
         updateAssembly(name);

         if(clist != null) {
            clist.addDataAssembly(name);
         }
      }
   }

   /**
    * Get the worksheet table an assembly is bound to.
    */
   String getTableName(String name) {
      Assembly assembly = vs == null || name == null ? null :
         vs.getAssembly(name);

      if(assembly instanceof DataVSAssembly) {
         return ((DataVSAssembly) assembly).getTableName();
      }
      else if(assembly instanceof OutputVSAssembly) {
         ScalarBindingInfo binding = ((OutputVSAssembly) assembly).getScalarBindingInfo();
         return binding == null ? null : binding.getTableName();
      }
      else if(assembly instanceof SelectionVSAssembly) {
         return ((SelectionVSAssembly) assembly).getTableName();
      }

      return null;
   }

   private Viewsheet vs;
   private int mode;
   private AssetQuerySandbox wbox;
   private long touchts;
   private Hashtable datamap = new Hashtable();
   private Hashtable pairs = new Hashtable();
   private Hashtable boxes = new Hashtable(); // name -> embedded sandbox
   private Hashtable qmgrs = new Hashtable(); // name -> query manager
   private Principal user;
}
