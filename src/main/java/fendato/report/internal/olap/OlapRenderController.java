/*
 * Builds a temporary report from the controller's cube binding, runs it, and turns its first
 * generated page into paintables plus maps from cell rectangles to dimension and measure
 * references for an OlapRenderer. When the crosstab has at least one header and at least one
 * aggregate, a table is executed through the session manager, with a chart built from a clone of
 * the binding added when the display type is 2. Otherwise a static DefaultTableLens showing only
 * the header and aggregate names is laid out. layoutReport sizes the page from the table's column
 * widths before generation, and localizeHeaders rewrites labels through the report catalog after
 * execution. As a side effect the controller receives the executed table's visible lens.
 */
package fendato.report.internal.olap;

import fendato.report.Margin;
import fendato.report.Paintable;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.TableDataDescriptor;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.ChartOption;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CrosstabOption;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.VariableTable;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Insets;
import java.awt.Rectangle;
import java.security.Principal;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

public class OlapRenderController {
	/**
	 * Generate paintable flow for a binding and update renderer.
	 */
	public void updateRenderer(OlapModelController controller,
		OlapRenderer renderer, OlapBindingState binding, Principal user) throws Exception
	{
		// Uses the controller's own variable table; the overload below substitutes an empty
		// VariableTable if it is null.
		updateRenderer(controller, renderer, binding, user, controller.getVariableTable());
	}
	
	/**
	 * Generate paintable flow for a binding and update renderer.
	 */
	public void updateRenderer(OlapModelController controller,
		OlapRenderer renderer, OlapBindingState binding, Principal user, 
			VariableTable varTable) throws Exception
	{
		CubeBindingAttr model = controller.getModel();
		CubeElementInfo info = controller.getInfo();
		Paintable[] paintables = null;
		HashMap rowHeaderAreas = null;
		HashMap columnHeaderAreas = null;
		HashMap measureAreas = null;
		// Stays -1 unless a chart is added, so the renderer gets -1 for table-only and header-only
		// output.
		int displayType = -1;

		CrosstabAttr cattr = model.getCrosstabAttr();
		Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);

		// A query runs only with a header and an aggregate; for example, no headers and two
		// aggregates fall through to the header-only branch below.
		if((cattr.getRowHeaderCount() > 0 || cattr.getColHeaderCount() > 0) &&
			cattr.getAggregateCount() > 0)
		{
			// Counts paintable slots: slot 0 holds the table paintable, and slot 1 the chart when
			// one is added.
			int rc = 1;
			StyleSheet report = new StyleSheet();
			report.setMargin(new Margin());
			report.setHeaderFromEdge(0);
			report.setFooterFromEdge(0);

			// add table
			TableElementDef table = new TableElementDef(report);
			table.setElementInfo(info.getTableInfo());
			table.setBindingAttr(model);

			BindingOption opt = model.getBindingOption();
			int percDir = 1;

			// A non-crosstab option is replaced by a new CrosstabOption, keeping the percentage
			// direction only from a ChartOption; any other option yields direction 1.
			if(!(opt instanceof CrosstabOption)) {
				if(opt instanceof ChartOption) {
					percDir = ((ChartOption) opt).getPercentageDirection();
				}

				opt = new CrosstabOption();
				((CrosstabOption) opt).setPercentageDirection(percDir);
			}

			((CrosstabOption) opt).setKeepColHeader(true);
			// only show summary headers if there is more than one
			// aggregate and there are row headers
			((CrosstabOption) opt).setShowSummaryHeaders(cattr.getAggregateCount() > 1 &&
				cattr.getRowHeaderCount() > 0);
			// Sets the option on the controller's own model, so the caller's binding keeps this
			// CrosstabOption afterwards.
			model.setBindingOption(opt);

			report.addElement(table);

			// add chart if displayed as graph
			if(info.getDisplayType() == 2) {
				rc++;

				// get display type (chart style)
				displayType = ((ChartElementInfo) info.getChartInfo()).
						getChartDescriptor().getChartStyle();

				// keep column header, suppress grand totals
				CubeBindingAttr nmodel;
				// The chart works on a clone of the model, and the option swap and grand-total
				// suppression below are applied to that clone.
				nmodel = (CubeBindingAttr) model.clone();

				BindingOption nopt = nmodel.getBindingOption();
				// Starts from the table's direction and takes the clone's CrosstabOption direction
				// instead when the clone has one.
				int pdir = percDir;

				// convert binding option in case it's not a ChartOption
				if(!(nopt instanceof ChartOption)) {
					if(nopt instanceof CrosstabOption) {
						pdir = ((CrosstabOption) nopt).getPercentageDirection();
					}

					ChartOption copt = new ChartOption();
					copt.setPercentageDirection(pdir);
					nmodel.setBindingOption(copt);
				}

				// suppress grand totals.
				nmodel.getCrosstabAttr().setSuppressColumnGrandTotal(true);
				nmodel.getCrosstabAttr().setSuppressRowGrandTotal(true);

				// add chart, reuse info which contains formatting
				// information
				ChartElementDef chart = new ChartElementDef(report);
				chart.setBindingAttr(nmodel);
				ChartElementInfo cinfo = (ChartElementInfo) info.
						getChartInfo().clone();
				cinfo.setBindingAttr(nmodel);
				chart.setElementInfo(cinfo);
				// Fixed size taken from CHART_WIDTH by CHART_HEIGHT.
				chart.setSize(new Size(CHART_WIDTH, CHART_HEIGHT));

				report.addElement(chart);
			}

			// execute report
			XSessionManager sessionManager = XSessionManager.getSessionManager();

			if(varTable == null)
				varTable = new VariableTable();

			// Runs the report, which fills the table element's lens with the cube data.
			sessionManager.execute(report, varTable, user);

			TableLens table2 = table.getTable();
			// Loads every row so the row count checked below is complete rather than only the rows
			// fetched so far.
			table2.moreRows(Integer.MAX_VALUE);
			controller.setTableLens(table.getVisibleTable());

			// A lens holding only header rows (for example 2 rows with 2 header rows) means no
			// data; the message is thrown before the renderer is touched.
			if(table2.getRowCount() <= table2.getHeaderRowCount()) {
				throw new OlapMessage(Catalog.getCatalog().getString("viewer.olap.common.noData"));
			}
			
			// Must follow execution, since the labels it rewrites come from the executed lens.
			localizeHeaders(table, cattr);

			// get paintables
			layoutReport(report, table, table2, renderer);
			Enumeration results = ReportGenerator.generate(report, false);
			paintables = new Paintable[rc];
			rowHeaderAreas = new HashMap();
			columnHeaderAreas = new HashMap();
			measureAreas = new HashMap();

			// Only the first page is read; any later pages are ignored.
			if(results.hasMoreElements()) {
				StylePage sp = (StylePage) results.nextElement();
				Paintable paintable;

				for(int i = 0; i < sp.getPaintableCount(); i++) {
					paintable = sp.getPaintable(i);

					if(paintable instanceof TablePaintable) {
						TablePaintable tp = (TablePaintable) paintable;
						TableLens tlens = tp.getTable();
						Rectangle region = null;
						int multiColumn = ((TableElement) paintable.getElement()).getMultiColumn();

						// loop thru each cell, mapping cell areas to
						// dimensions and measures
						region = ((TablePaintable) paintable).getTableRegion();
						
						// Visits header rows (through index headerRowCount) and the rows inside
						// the painted region, and skips rows between them; columns follow the same
						// rule, and top-left corner cells are skipped.
						for(int row = 0; row < region.y + region.height; row++) {
							if(row <= tlens.getHeaderRowCount() || row >= region.y) {
								for(int col = 0; col < region.x + region.width; col++) {
									if(col <= tlens.getHeaderColCount() || col >= region.x) {
										if(row < tlens.getHeaderRowCount() && 
											col < tlens.getHeaderColCount()) {
											continue;
										}										
									}
									else {
										continue;
									}
									
									// With a multi-column layout each copy spans colCount /
									// multiColumn columns, and cells at header positions within a
									// copy are skipped; e.g. 9 columns, multiColumn 3, one header
									// column skips columns 0, 3 and 6.
									if(multiColumn != 0 && col % (tlens.getColCount() / multiColumn) < 
										tlens.getHeaderColCount())
										continue;

									TableDataDescriptor descriptor = tlens.getDescriptor();
									// Path types 1024 and 4096 are excluded from the header maps
									// below.
									int ptype = descriptor.getCellDataPath(row, col).getType();

									// build map of component->DimensionRef areas for
									// row headers
									if(col < tlens.getHeaderColCount() &&
										col < cattr.getRowHeaderCount())
									{
										if(ptype != 1024 && ptype != 4096) {
											DimensionRef dim = (DimensionRef) cattr.getRowHeader(col);
											rowHeaderAreas.put(
												tp.getCellBounds(row, col, false).getRectangle(), dim);
										}
									}
									// build map of component->DimensionRef areas for
									// column headers
									else if(row < tlens.getHeaderRowCount() &&
										row < cattr.getColHeaderCount())
									{
										if(ptype != 1024 && ptype != 4096) {
											DimensionRef dim = (DimensionRef) cattr.getColHeader(row);
											columnHeaderAreas.put(
												tp.getCellBounds(row, col, false).getRectangle(), dim);
										}
									}
									else {											
										// Data rows are counted from the first data row and taken
										// modulo the aggregate count; with 2 aggregates, data rows
										// 0, 1, 2 map to aggregates 0, 1, 0.
										int index = row < tlens.getHeaderRowCount() ? row
											: row - tlens.getHeaderRowCount();
										// Types of the last header row in this column and the last
										// header column in this row; a type 4096 cell matching
										// either is left out of the measure map.
										int htype1 = descriptor.getCellDataPath(
											tlens.getHeaderRowCount() - 1, col).getType();
										int htype2 = descriptor.getCellDataPath(
											row, tlens.getHeaderColCount() - 1).getType();

										if(ptype == 4096 &&
											(ptype == htype1 || ptype == htype2)) {
											continue;
										}

										MeasureRef meas = (MeasureRef) cattr.getAggregate(
											index % cattr.getAggregateCount()).getField(0);

										// Rectangles are map keys, so a cell with the same bounds
										// replaces an earlier entry.
										measureAreas.put(tp.getCellBounds(row, col, false).getRectangle(), meas);
									}	
								}
							}
						}

						// If the page holds several table paintables, the last one fills slot 0.
						paintables[0] = paintable;
					}

					if(paintable instanceof ChartPainterPaintable) {
						paintables[1] = paintable;
					}
				}
			}

			// Releases the generator's page enumeration once the first page has been read.
			if(results instanceof IndexedEnumeration) {
				((IndexedEnumeration) results).dispose();
			}
		}
		else if(cattr.getRowHeaderCount() > 0 || cattr.getColHeaderCount() > 0 ||
			cattr.getAggregateCount() > 0)
		{
			// create default lens to draw headers only
			int chc = cattr.getColHeaderCount();
			int rhc = cattr.getRowHeaderCount();
			int aggc = cattr.getAggregateCount();
			// One row per column header plus either one row per aggregate or one row for the
			// row-header names; e.g. chc 1, rhc 2, aggc 0 gives 2 rows and, since chc > 0, 3
			// columns.
			int rows = chc + Math.max(aggc, rhc > 0 ? 1 : 0);
			int extraCol = chc <= 0 && aggc <= 0 ? 0 : 1;

			// Removes interior borders inside the header corner, leaving only its last header row
			// and column edges drawn.
			DefaultTableLens lens = new DefaultTableLens(rows, rhc + extraCol) {
				// no borders inside the header corner
				@Override
				public int getRowBorder(int r, int c) {
					if(r < getHeaderRowCount() - 1 && c < getHeaderColCount()) {
						return 0;
					}

					return super.getRowBorder(r, c);
				}

				@Override
				public int getColBorder(int r, int c) {
					if(r < getHeaderRowCount() && c < getHeaderColCount() - 1) {
						return 0;
					}

					return super.getColBorder(r, c);
				}
			};

			for(int j = 0; j < chc; j++) {
				// Column header names run down column rhc, one row each.
				lens.setObject(j, rhc, catalog.getString(cattr.getColHeader(j).getName()));
			}

			for(int j = 0; j < rhc; j++) {
				// Row header names run across row chc.
				lens.setObject(chc, j, catalog.getString(cattr.getRowHeader(j).getName()));
			}

			// Aggregate names go below the column headers in column rhc, using only the text after
			// the last dot, so "a.b" is looked up as "b".
			for(int j = 0; j < aggc; j++) {
				String agg = cattr.getAggregate(j).toString();
				lens.setObject(chc + j, rhc,
					catalog.getString(agg.substring(agg.lastIndexOf(".") + 1)));
			}

			// These counts drive the corner border overrides above.
			lens.setHeaderRowCount(chc);
			lens.setHeaderColCount(rhc);
			lens.setLineWrap(false);
			lens.setInsets(new Insets(0, 4, 0, 4));

			StyleSheet report = new StyleSheet();
			report.setHeaderFromEdge(0);
			report.setFooterFromEdge(0);

			// add table
			TableElementDef table = new TableElementDef(report, lens);
			// Layout reads only the element and lens, so it can run before the element is added
			// here.
			layoutReport(report, table, lens, renderer);
			report.addElement(table);

			// get paintables
			Enumeration results = ReportGenerator.generate(report);
			paintables = new Paintable[1];
			rowHeaderAreas = new HashMap();
			columnHeaderAreas = new HashMap();
			measureAreas = new HashMap();

			if(results.hasMoreElements()) {
				StylePage sp = (StylePage) results.nextElement();
				Paintable paintable;

				for(int i = 0; i < sp.getPaintableCount(); i++) {
					paintable = sp.getPaintable(i);

					if(paintable instanceof TablePaintable) {
						TablePaintable tp = (TablePaintable) paintable;

						// build map of component->DimensionRef areas for
						// row headers
						for(int j = 0; j < rhc; j++) {
							DimensionRef dim = (DimensionRef) cattr.getRowHeader(j);
							rowHeaderAreas.put(
									tp.getCellBounds(lens.getHeaderRowCount(),
									j, false).getRectangle(), dim);
						}

						// build map of component->DimensionRef areas for
						// column headers
						for(int j = 0; j < chc; j++) {
							DimensionRef dim = (DimensionRef) cattr.getColHeader(j);
							columnHeaderAreas.put(
									tp.getCellBounds(j,
									lens.getHeaderColCount(), false).getRectangle(), dim);
						}

						// build map of component->MeasureRef areas for
						// measure area
						for(int j = 0; j < aggc; j++) {
							MeasureRef meas = (MeasureRef) cattr.getAggregate(j).getField(0);
							measureAreas.put(
									tp.getCellBounds(lens.getHeaderColCount() + j,
									lens.getHeaderRowCount(), false).getRectangle(), meas);
						}

						paintables[0] = paintable;
						// Only the first table paintable is mapped.
						break;
					}
				}
			}

			if(results instanceof IndexedEnumeration) {
				((IndexedEnumeration) results).dispose();
			}
		}

		if(model != null) {
			// Shown cube label has the form "dataSource - cube".
			binding.setCube(model.getDataSource() + " - " + model.getCube());
		}

		// update renderer
		renderer.setDisplayType(displayType);
		renderer.setBindingState(binding);
		renderer.setPaintables(paintables);
		renderer.setRowHeaderAreas(rowHeaderAreas);
		renderer.setColumnHeaderAreas(columnHeaderAreas);
		renderer.setMeasureAreas(measureAreas);
	}

	/**
	 * Localize the local table for the summary titles and dimension names and
	 * format them.
	 */
	private void localizeHeaders(TableElement table, CrosstabAttr cattr)
	{
		TableLens lens = table.getTable();
		Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);

		// Summary titles are translated only when row and column headers are not both present:
		// with row headers they sit in row 0, columns 1..aggregate count; otherwise in column 0,
		// rows 1..aggregate count.
		if(!(cattr.getRowHeaderCount() > 0 && cattr.getColHeaderCount() > 0)) {
			// translate summary headers
			for(int i = 1; i <= cattr.getAggregateCount(); i++) {
				int row = 0;
				int col = 0;

				if(cattr.getRowHeaderCount() > 0) {
					row = 0;
					col = i;
				}
				else {
					row = i;
					col = 0;
				}

				String summary = (String) lens.getObject(row, col);
				String label = null;

				if(summary != null) {
					// Keeps the text after the last dot, localizes each "/" part and rejoins it,
					// so "x.a/b" becomes the entry for "a", "/", the entry for "b".
					label = summary.substring(summary.lastIndexOf(".") + 1);

					StringTokenizer tokens = new StringTokenizer(label, "/");
					StringBuffer buf = new StringBuffer();
					int i2 = 0;

					while(tokens.hasMoreTokens()) {
						if(i2 > 0)
							buf.append("/");

						buf.append(catalog.getString(tokens.nextToken()));
						i2++;
					}

					label = buf.toString();
					lens.setObject(row, col, label);
				}
			}
		}

		// translate row headers
		for(int i = 0; i < cattr.getRowHeaderCount(); i++) {
			// Row header titles sit in row 0, one column per row header, and lose any prefix
			// through the last dot.
			String label = (String) lens.getObject(0, i);

			if(label == null)
				continue;

			if(label.lastIndexOf(".") >= 0)
				label = label.substring(label.lastIndexOf(".") + 1);

			lens.setObject(0, i, catalog.getString(label));
		}

		// translate measure name headers
		if(cattr.getAggregateCount() > 1) {
			int rhc = cattr.getRowHeaderCount();
			int chc = cattr.getColHeaderCount();

			for(int i = 0; i < cattr.getAggregateCount(); i++) {
				Object obj = lens.getObject(chc + i, rhc);
				String label = null;

				if(obj != null)
					label = Tool.toString(obj);

				if(label == null)
					continue;

				lens.setObject(chc + i, rhc, catalog.getString(label));
			}
		}
	}

	/**
	 * Layout report.
	 */
	private void layoutReport(ReportSheet report, TableElementDef table,
		TableLens table2, OlapRenderer renderer)
	{
		// layout report
		table.setFont(Util.DEFAULT_FONT);
		// Fit-content layout means the page width computed below follows the columns.
		table.setLayout(ReportSheet.TABLE_FIT_CONTENT);

		// page width is the sum of the column widths
		float[][] cwidth = table.calcColWidth((float) renderer.getVisibleSize()
			.width / table2.getColCount(), table2);
		float esize = 0;
		DecimalFormat df = new DecimalFormat("0.000");

		for(int i = 0; i < cwidth.length; i++) {
			esize += cwidth[i][1];
		}

		// PageSize is written as width with three decimals, then "x" and PAGE_HEIGHT, for example
		// "412.500x50.0".
		report.setProperty("PageSize", df.format(new Float(esize)) + "x" + PAGE_HEIGHT);
		report.setMargin(new Margin(0, 0, 0, 0));

		// Applies the same 4-unit left and right insets that the header-only lens uses.
		if(table2 instanceof AttributeTableLens)
			((AttributeTableLens) table2).setInsets(new Insets(0, 4, 0, 4));
	}

	/**
	 * Page height placed in the PageSize property; the width is computed per table.
	 */
	private static final double PAGE_HEIGHT = 50;
	/**
	 * Chart element size passed to Size when a chart is added.
	 */
	private static final float CHART_WIDTH = 6.5f;
	private static final float CHART_HEIGHT = 3.25f;
}
