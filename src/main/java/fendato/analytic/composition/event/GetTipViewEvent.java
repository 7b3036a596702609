/*
 * Shows a tip view, another assembly named in the source assembly's info, at the point a user
 * hovers over a chart, map or crosstab. process clamps the requested position so the view fits in
 * the visible area. It builds a condition list from the hovered cell or feature and installs it on
 * the tip view's source table. It then executes the tip view, loads its table data and sends a
 * refresh carrying the new pixel position. The getConditionList overloads pick conditions by
 * source type, and applyCondition turns them into table conditions.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.VSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VSDataSet;
import fendato.report.filter.CrossTabFilter;
import fendato.report.map.LayerTableLens;
import fendato.report.map.MapLayer;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCube;
import fendato.uql.XDimension;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.BindableVSAssembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CrosstabDataVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.CrosstabDataVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TipVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

public class GetTipViewEvent extends ViewsheetEvent {
   public GetTipViewEvent() {
   }

   /**
    * The point is stored as tipX and tipY strings; process also reads w, h, hscroll and vscroll,
    * which must be put on the event separately.
    */
   public GetTipViewEvent(String name, String type, java.awt.Point point) {
	  this();
	  put("objName", name);
	  put("tipName",type);
	  put("tipX", point.x+"");
	  put("tipY", point.y+"");
   }

   public String getName() {
      return Catalog.getCatalog().getString("Get Tip View");
   }

   public boolean isUndoable() {
      return false;
   }

	public String[] getAssemblies() {
		return new String[0];
	}

	public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
		Viewsheet vs = rvs.getViewsheet();
		if(vs == null) {
			return;
		}

		String name = (String) get("objName");
		String tip = (String) get("tipName");

		int tipX = Integer.parseInt((String) get("tipX"));
		int tipY = Integer.parseInt((String) get("tipY"));
		int width = Integer.parseInt((String) get("w"));
		// correct the available height for the tip position
		int height= Integer.parseInt((String) get("h")) - 36;
		int hvalue = Integer.parseInt((String) get("hscroll"));
		int vvalue = Integer.parseInt((String) get("vscroll"));
		VSAssembly assembly = (VSAssembly) vs.getAssembly(name);

		if(assembly == null) {
			return;
		}

		String assemblyName = ((TipVSAssemblyInfo)
			assembly.getVSAssemblyInfo()).getTipView();

		// A tip view that names its own host assembly is ignored, so an assembly never shows
		// itself as its tip.
		if(name != null && name.equals(assemblyName))
		{
			return;
		}

		VSAssembly ass = (VSAssembly)
			assembly.getViewsheet().getAssembly(assemblyName);

		if(ass != null) {
			VSAssemblyInfo info = ass.getVSAssemblyInfo();
			Dimension dim = info
				.getViewsheet().getPixelSize(info.getPosition(), info.getSize());

			// Clamping works in scrolled coordinates: with width 500, hscroll 100, view width 200
			// and tipX 450, 450-100+200=550 exceeds 500, so tipX becomes 500+100-200=400 and the
			// right edge meets the visible edge.
			if(tipX - hvalue + dim.width > width) {
				tipX = width + hvalue - dim.width;
			}

			if(tipY - vvalue + dim.height > height) {
				tipY = height + vvalue - dim.height;
			}

			// applyCondition returns 1 only when it has set a condition list on the tip view's
			// table, else 0; the value is passed on to VSEventUtil.execute.
			int tipConditionApplied = 0;
			ConditionList conditions = getConditionList(rvs, assembly, tip);
			tipConditionApplied = applyCondition(rvs, ass, conditions);

			VSEventUtil.execute(rvs, this,
			  ass.getAbsoluteName(), getLinkURI(), tipConditionApplied, command);

			VSEventUtil.loadTableLens(rvs, this,
			  ass.getAbsoluteName(), getLinkURI(), command);

			// The position and visibility are set on a clone, so the refresh command carries them
			// while the assembly keeps the info it already holds.
			info = (VSAssemblyInfo) info.clone();
			info.setPixelPosition(new Point(tipX, tipY));
			info.setVisible(true);
			RefreshVSObjectCommand cmd = new RefreshVSObjectCommand(info);
			command.addCommand(cmd);
		}
	}

	/**
	 * Returns 0 when the tip view is not a bindable assembly or has no table name. Otherwise it
	 * normalizes the conditions against the table's columns, sets them as the table's pre-runtime
	 * condition list and returns 1. A source type other than chart, map or crosstab arrives with
	 * an empty list and still returns 1.
	 */
	private int applyCondition(RuntimeViewsheet rvs, VSAssembly ass,
									  ConditionList conditions)
		throws Exception
	{

		if(!(ass instanceof BindableVSAssembly)) {
			return 0;
		}

		BindableVSAssembly bass = (BindableVSAssembly) ass;
		String name = bass.getTableName();

		if(name == null) {
			return 0;
		}

		TableAssembly table = (TableAssembly) ass.getWorksheet().getAssembly(name);

		// The same column selection is used for building chart conditions, normalizing and fixing,
		// so all three agree on the columns.
		ColumnSelection cols = table.getColumnSelection(false);
		String originalName = (String) get("objName");
		Viewsheet vs = rvs.getViewsheet();
		VSAssembly origAssembly =(VSAssembly)vs.getAssembly(originalName);

        if (conditions == null && (origAssembly instanceof ChartVSAssembly)) {
			ChartVSAssembly chart = (ChartVSAssembly) origAssembly;
			ViewsheetSandbox box = rvs.getViewsheetSandbox();
		    // The two data sets differ only in the last flag; both go to getVSSelection to locate
		    // the hovered chart point.
		    VSDataSet data = (VSDataSet) box.getData(chart.getAbsoluteName(), false, true, true);
		    VSDataSet oData = (VSDataSet) box.getData(chart.getAbsoluteName(), false, true, false);
            String tipName =(String) get("tipName");
		    VSChartInfo vinfo = chart.getVSChartInfo();
		    // get the point position related to chart
		    conditions = ((ChartVSAssembly) origAssembly).getConditionList(
					ChartEvent.getVSSelection(tipName, data, oData, false, vinfo), cols);
	    }

		ConditionList conds = VSUtil.normalizeConditionList(cols, conditions);
	    table.setPreRuntimeConditionList(conds);
		// fixConditionList runs on the list that was just handed to the table.
		VSAQuery.fixConditionList(conds, cols);
		return 1;
	}

	/**
	 * Get the conditions of tips
	 */
   private ConditionList getConditionList(RuntimeViewsheet rvs,
									 VSAssembly assembly, String value)
	   throws Exception
   {
	   // charts return null, their conditions are built from the chart
	   // selection in applyCondition
	   if(assembly instanceof ChartVSAssembly) {
		   return null;
	   }
	   else if(assembly instanceof MapVSAssembly) {
		   return getConditionList(rvs, (MapVSAssembly) assembly, value);
	   }
	   else if(assembly instanceof CrosstabDataVSAssembly) {
		   return getConditionList(rvs, (CrosstabDataVSAssembly) assembly, value);
	   }

	   // Any other source assembly yields an empty list, which applyCondition still installs.
	   return new ConditionList();
   }

   /**
	* Get the conditions of tips
	 *
	 */
	private ConditionList getConditionList(RuntimeViewsheet rvs,
													   MapVSAssembly assembly,
													   String value)
		throws Exception
	{
		ViewsheetSandbox sandbox = rvs.getViewsheetSandbox();
		String assName = assembly.getAbsoluteName();
		// The painter is fetched only to reach its map table lens, which the following lines use.
		MapPainter painter = (MapPainter) sandbox.getPainter(assName, 200, 200);
		ArrayList list = new ArrayList();
        // The value is split on X and its second part is a data row; adding the header row count
        // gives the table row, so "0X3" with one header row gives rno 4.
        String[] strs = value.split("X");
		int rno = Integer.parseInt(strs[1]) + painter.getMapTableLens().getHeaderRowCount();
		MapTableLens mapTable = painter.getMapTableLens();
		MapLayer layer = mapTable.getLayer(rno);

		if(layer == null) {
			return new ConditionList();
		}

		LayerTableLens layerTable = mapTable.getLayerTable(layer.getName());
		int layerRow = mapTable.getLayerRow(rno);

		VSDimension locDim = assembly.getLocationDimension();

		for(int i = 0; i < locDim.getLevelCount(); i++) {
			DataRef locDataRef = locDim.getLevelAt(i).getDataRef();
			int col = AssetUtil.findColumn(layerTable, locDataRef);

			// Levels with no column in the layer table, or a row without a base row, are skipped,
			// so there may be fewer selection values than location levels.
			if(col == -1 || layerTable.getBaseRowIndex(layerRow) == -1) {
				continue;
			}

			Object rval = layerTable.getObject(layerRow, col);

			if(rval != null) {
			// The label is the raw coordinate string and the value is the cell formatted for the
			// level's data type; setLevel ties it to level i.
			SelectionValue sval = new SelectionValue(value,
													 Tool.getDataString(rval, locDataRef.getDataType()));
				sval.setLevel(i);
				list.add(sval);
			}
		}

		SelectionValue[] vals = new SelectionValue[list.size()];
		// The hovered values are made the map's selections only long enough to read the resulting
		// condition list, then the saved selections are set back.
		SelectionValue[] saved = assembly.getSelections();
		list.toArray(vals);
		assembly.setSelections(vals);
		ConditionList result = assembly.getConditionList();
		assembly.setSelections(saved);
		return result;
	}

   /**
	* Get the conditions of tips
	 *
	 */
   private ConditionList getConditionList(RuntimeViewsheet rvs,
									 CrosstabDataVSAssembly assembly, String value)
	   throws Exception
   {
	   CrosstabDataVSAssemblyInfo xinfo =
			   (CrosstabDataVSAssemblyInfo) assembly.getInfo();
	   VSCrosstabInfo xheaders = xinfo.getVSCrosstabInfo();
	   ViewsheetSandbox sandbox = rvs.getViewsheetSandbox();
	   TableLens mask = null;
	   TableLens hyper = (TableLens) sandbox.getData(assembly.getAbsoluteName(), false, true);
	   int hrow = 0, hcol = 0;

	   // When the data is a CrossTabFilter, its underlying table serves as a mask: header refs
	   // with no column there are left out of the conditions.
	   if(hyper instanceof CrossTabFilter) {
		   mask = ((CrossTabFilter) hyper).getTable();
	   }

	   // hrow and hcol stay 0 unless the assembly is also a chart, so for a plain crosstab the
	   // hovered coordinates are used as given.
	   if((VSAssembly) assembly instanceof ChartVSAssembly && xheaders != null) {
		   hcol = xheaders.getRuntimeColHeaders().length;
		   hrow = xheaders.getRuntimeRowHeaders().length;

		   if(hyper instanceof CrossTabFilter) {
			   hcol = hyper.getHeaderRowCount();
			   hrow = hyper.getHeaderColCount();
		   }
	   }

	   // The value holds column then row, split on X; with zero offsets "2X5" selects column 2 and
	   // row 5.
	   String[] pos = value.split("X");
	   int col = Integer.parseInt(pos[0]) + hcol;
	   int row = Integer.parseInt(pos[1]) + hrow;
	   TableDataPath path = hyper.getDescriptor().getCellDataPath(col, row);
	   ConditionList list = new ConditionList();

	   // only header cells (data path type 4096) produce conditions
	   if(path == null ||
	      path.getType() != TableDataPath.SUMMARY) {
		   // A cell with no data path, or one that is not a summary cell, gives an empty list and
		   // so no filtering.
		   return list;
	   }

	   XCube cube = assembly.getXCube();
	   DrillBoxInfo info = assembly.getStateDrillBoxInfo();

	   // Each kept column header appends a condition item followed by an AND junction, so until
	   // trim runs the list ends with a junction.
	   for(int i = 0; i < xheaders.getRuntimeColHeaders().length; i++) {
		   DataRef ref = xheaders.getRuntimeColHeaders()[i];

		   if(mask != null && AssetUtil.findColumn(mask, ref) == -1) {
			   continue;
		   }

		   ref = getColumn(cube, info, ref);
		   Object obj = hyper.getObject(i, row);
		   Condition cond = new Condition(ref.getDataType());
		   // Type conversion is switched off, so the cell value is compared as read from the
		   // table.
		   cond.setConvertingType(false);
		   // 8: null check, 1: equality
		   cond.setOperation(obj == null || obj.toString().length() == 0 ?
			   Condition.NULL : Condition.EQUAL_TO);
		   // A null or empty cell becomes a NULL test instead of equality; the value is added in
		   // both cases.
		   cond.addValue(obj);
		   list.append(new ConditionItem(ref, cond, 0));
		   list.append(new JunctionOperator(JunctionOperator.AND, 0));
	   }

	   // Row headers follow the same pattern, reading the cell at col with the header index i.
	   for(int i = 0; i < xheaders.getRuntimeRowHeaders().length; i++) {
		   DataRef ref = xheaders.getRuntimeRowHeaders()[i];

		   if(mask != null && AssetUtil.findColumn(mask, ref) == -1) {
			   continue;
		   }

		   ref = getColumn(cube, info, ref);
		   Condition cond = new Condition(ref.getDataType());
		   cond.setConvertingType(false);
		   Object obj = hyper.getObject(col, i);
		   cond.setOperation(obj == null || obj.toString().length() == 0 ?
			   Condition.NULL : Condition.EQUAL_TO);
		   cond.addValue(obj);
		   list.append(new ConditionItem(ref, cond, 0));
		   list.append(new JunctionOperator(JunctionOperator.AND, 0));
	   }

	   list.trim();
	   return list;
   }

	/**
	 * Replaces a header ref with the next level of its cube dimension when the drill box holds a
	 * drill level for it. If drill level Year matches level 0 of a dimension with levels Year,
	 * Month, Day, the Month ref is returned. Refs with no drill level, a cube that is not a
	 * VSCube, or a single-level dimension come back unchanged.
	 */
	private DataRef getColumn(XCube cube, DrillBoxInfo info, DataRef ref) {
		String name = ref.getName();

		// use the next level of a drilled dimension
		if(cube != null && cube instanceof VSCube &&
			info != null && info.getDrillLevelCount() > 0)
		{
			for(int i = 0; i < info.getDrillLevelCount(); i++) {
				DrillLevel level = info.getDrillLevel(i);

				if(name.equals(level.getDataRef().getName())) {
					XDimension dim = cube.getDimension(name);
					int lcnt;

					if(dim != null && (lcnt = dim.getLevelCount()) > 1) {
						for(int j = 0; j < lcnt - 1; j++) {
							if(level.getName().equals(dim.getLevelAt(j).getName())) {
								ref = dim.getLevelAt(j + 1).getDataRef();
							}
						}
					}
				}
			}
		}

		return ref;
	}
}
