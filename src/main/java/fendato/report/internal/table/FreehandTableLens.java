package fendato.report.internal.table;

import fendato.report.FreehandLayout;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.DefaultTableChangeListener;
import fendato.report.internal.ReportScriptEnv;
import fendato.report.internal.Util;
import fendato.report.lens.AbstractTableLens;
import fendato.report.script.TableRow;
import fendato.report.script.formula.FreehandTableScope;
import fendato.uql.XMetaInfo;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.SparseMatrix;
import fendato.util.SwappableVector;
import fendato.util.script.FormulaContext;
import fendato.util.script.ScriptException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;

/**
 * FreehandTableLens lays out the rows of a base table according to a
 * freehand layout. Each base table row is mapped to the region matching its
 * row data path, and the cells of the region rows are filled from text,
 * field or formula cell bindings.
 *
 * Formulas are executed in a region scope where the following objects are
 * available:
 *
 * regionRow: the base table row of the current region.
 *
 * row: the logical row of the current formula being executed.
 *
 * field: the field values of the current base table row.
 *
 * Formulas using rowVisible or regionVisible are evaluated immediately when
 * the rows of a region are added, so the visibility is known before the
 * rows are made available.
 */
public class FreehandTableLens extends AbstractTableLens
	implements TableFilter, CachedTableLens, MappedTableLens
{
	/**
	 * Constructor.
	 */
	public FreehandTableLens(TableLens table, FreehandLayout layout,
							 ReportSheet s, boolean meta) {
		this.layout = layout;
		this.meta = meta;
		setReport(s);
		// setTable reads layout to find the header region, so layout must be assigned first.
		// setReport reads the report mode, so s must not be null.
		setTable(table);
	}

	/**
	 * Set report sheet.
	 */
	public void setReport(ReportSheet report) {
		this.report = report;
		designTime = report.getReportMode() == ReportSheet.DESIGN_MODE;
	}

	/**
	 * Get report sheet.
	 */
	public ReportSheet getReport() {
		return report;
	}

	/**
	 * Set report element.
	 */
	public void setElement(ReportElement elem) {
		this.elem = elem;
	}

	/**
	 * Get report element.
	 */
	public ReportElement getElement() {
		return elem;
	}

	/**
	 * Get the data descriptor in original row data space:
	 */
	@Override
	public synchronized TableDataDescriptor getDescriptor() {
		checkInit();

		if(cdescriptor == null) {
			cdescriptor = new FreehandTableLensDataDescriptor(table.getDescriptor());
		}

		return cdescriptor;
	}

	/**
	 * Get the base table.
	 */
	public TableLens getTable() {
		return table;
	}

	/**
	 * Set the base table.
	 */
	public synchronized void setTable(TableLens table) {
		this.table = table;
		invalidate();

		// The header row count comes from the region registered for this path; without one the
		// table has no header rows.
		FreehandLayout.Region headers = layout.getRegion(
			new TableDataPath(-1, TableDataPath.HEADER));

		if(headers != null) {
			headerRows = headers.getRowCount();
		}
		else {
			headerRows = 0;
		}

		table.moreRows(0);
		colmap.clear();

		for(int i = 0; i < table.getColCount(); i++) {
			Object v = Util.getHeader(table, i);

			if(v != null) {
				// Header text maps to its column index. If two columns share a header the later
				// one wins, and null headers are left out.
				colmap.put(v.toString(), Integer.valueOf(i));
			}
		}

		// listen to changes of the base table at runtime
		this.table.addChangeListener(new DefaultTableChangeListener(this));
	}

	/**
	 * Clear formula cache.
	 */
	public void clearCache() {
		if(rowmap != null) {
			rowmap.swap();
		}
	}

	/**
	 * Invalidate the table.
	 */
	public void invalidate() {
		// Drops the rows, the cell cache and the meta info cache, then notifies listeners; the
		// rows are rebuilt on the next checkInit.
		clear();
		mmap.clear();
		fireChangeEvent();
	}

	/**
	 * Clean up.
	 */
	private void clear() {
		synchronized(rowmap) {
			rowmap.removeAllElements();
			inited = false;
			completed = false;
			tableRow = null;
			rowScope = null;
			pagebreaks = new BitSet();
			// clear cache since it is populated multi-rows
			cache = null;
			rowmap.notifyAll();
		}
	}

	/**
	 * Get the base table row.
	 * @param row row number.
	 * @return row number of base table, -1 if aggregate or does not exist.
	 */
	public int getBaseRowIndex(int row) {
		return getR(row);
	}

	/**
	 * Get the base table col.
	 * @param row row number.
	 * @return always -1.
	 */
	public int getBaseColIndex(int row) {
		return -1;
	}

	/**
	 * Check if there is enough rows to display row.
	 */
	@Override
	public boolean moreRows(int row) {
		checkInit();

		synchronized(rowmap) {
			// Blocks until the build reaches this row or finishes. A finished build with fewer
			// rows returns false instead of waiting.
			while(!completed && row >= rowmap.size()) {
				try {
					rowmap.wait();
				}
				catch(InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			boolean rc = row < rowmap.size();
			rowmap.notifyAll();
			return rc;
		}
	}

	/**
	 * Get the number of rows.
	 */
	public int getRowCount() {
		synchronized(rowmap) {
			// While rows are still being built the count is returned as -(rows so far) - 1, so
			// callers can tell a partial count from a final one. With 5 rows built so far it
			// returns -6, and with none it returns -1, never 0.
			int rc = completed ? rowmap.size() : -rowmap.size() - 1;
			rowmap.notifyAll();
			return rc;
		}
	}

	/**
	 * Get the number of columns.
	 */
	public int getColCount() {
		return layout.getColCount();
	}

	/**
	 * Get the column class.
	 */
	@Override
    public Class getColType(int col) {
		return String.class;
	}

	/**
	 * Get the number of header rows.
	 */
	@Override
	public int getHeaderRowCount() {
		return headerRows;
	}

	@Override
	public int getHeaderColCount() {
		return 0;
	}

	@Override
	public int getTrailerRowCount() {
		return 0;
	}

	@Override
	public int getTrailerColCount() {
		return 0;
	}

	/**
	 * Get the height of a row.
	 */
	@Override
	public int getRowHeight(int row) {
		synchronized(rowmap) {
			MapEntry entry = (MapEntry) rowmap.get(row);
			rowmap.notifyAll();
			FreehandLayout.Region region = entry.getRegion();

			if(region != null) {
				return region.getRowHeight(entry.getRegionRow());
			}

			return -1;
		}
	}

	/**
	 * Get the col span of a cell.
	 */
	@Override
	public synchronized Dimension getSpan(int row, int col) {
		synchronized(rowmap) {
			MapEntry entry = (MapEntry) rowmap.get(row);
			rowmap.notifyAll();
			FreehandLayout.Region region = entry.getRegion();

			if(region != null) {
				return region.getSpan(entry.getRegionRow(), col);
			}

			return null;
		}
	}

	/**
	 * Evaluate the formula for an element (cell).
	 */
	public synchronized Object getObject(int row, int col) {
		// SparseMatrix.NULL marks a cell with no cached value. A cached null is returned as null
		// without running the formula again.
		Object obj = cache != null ? cache.get(row, col) : SparseMatrix.NULL;

		if(obj != SparseMatrix.NULL) {
			return obj;
		}

		MapEntry entry;

		synchronized(rowmap) {
			entry = (MapEntry) rowmap.get(row);
			rowmap.notifyAll();
		}

		if(entry == null) {
			return null;
		}

		FreehandLayout.CellBinding cell =
			entry.getRegion().getCellBinding(entry.getRegionRow(), col);

		if(cell == null || cell.getValue() == null) {
			return null;
		}

		// Binding type 1 returns its value as is, 2 looks the value up as a base column name, and
		// 3 runs it as a formula; other types yield null.
		switch(cell.getType()) {
		case 1:
			return cell.getValue();
		case 2:
			// if design time and meta, always return header
			if(isDesignTime() && meta) {
				return "[" + cell.getValue() + "]";
			}

			Integer tcol = Util.findColumn(cell.getValue(), colmap);

			// return null if no column found
			return tcol == null
				? null : table.getObject(entry.getRow(), tcol.intValue());
		case 3:
			// the streaming build runs visibility formulas on the same row, scope and cache
			// while it holds rowmap
			synchronized(rowmap) {
				try {
					if(cache == null) {
						cache = new SparseMatrix();
					}

					// mark as being processed. this prevents recursion.
					cache.set(row, col, null);

					Object val = runFormula(cell, entry, row, col);
					cache.set(row, col, val);
					return val;
				}
				catch(Exception e) {
					ReportLog.print(e, ReportLog.ERROR);
				}
			}

			return null;
		default:
			return null;
		}
	}

	/**
	 * Set the object value.
	 */
	@Override
	public synchronized void setObject(int row, int col, Object val) {
		if(cache == null) {
			cache = new SparseMatrix();
		}

		cache.set(row, col, val);
		fireChangeEvent();
	}

	/**
	 * Get the border color for a row.
	 */
	@Override
	public Color getRowBorderColor(int row, int col) {
		col = getCol(col, table.getColCount());

		if(row < 0) {
			return table.getRowBorderColor(row, col);
		}

		int row0 = getR(row);
		return row0 >= 0 ?
			table.getRowBorderColor(row0, col) :
			super.getRowBorderColor(row, col);
	}

	/**
	 * Get the border style for a row.
	 */
	@Override
	public int getRowBorder(int row, int col) {
		col = getCol(col, table.getColCount());

		if(row < 0) {
			return table.getRowBorder(row, col);
		}

		MapEntry entry = null;

		synchronized(rowmap) {
			entry = (MapEntry) rowmap.get(row);
			rowmap.notifyAll();
		}

		int row0 = entry != null ? entry.getRow() : -1;
		int border = row0 >= 0 ?
			table.getRowBorder(row0, col) :
			super.getRowBorder(row, col);

		// the page break bit is only kept on the last row of a region
		if(entry != null && entry.getRegionRow()  <
		   entry.getRegion().getRowCount() - 1) {
			// 0xfeffffff is the complement of the 0x1000000 page-break bit, so only that bit is
			// cleared.
			border &= 0xfeffffff;
		}
		// add pagebreak only for the first column
		else if(col == 0 && pagebreaks.get(row)) {
			border |= 0x1000000;
		}

		return border;
	}

	/**
	 * Get the border color for a col.
	 */
	@Override
	public Color getColBorderColor(int row, int col) {
		col = getCol(col, table.getColCount());

		if(row < 0) {
			return table.getColBorderColor(row, col);
		}

		int row0 = getR(row);
		return row0 >= 0 ?
			table.getColBorderColor(row0, col) :
			super.getColBorderColor(row, col);
	}

	/**
	 * Get the border style for a col.
	 */
	@Override
	public int getColBorder(int row, int col) {
		col = getCol(col, table.getColCount());

		if(row < 0) {
			return table.getColBorder(row, col);
		}

		int row0 = getR(row);
		return row0 >= 0 ?
			table.getColBorder(row0, col) :
			super.getColBorder(row, col);
	}

	/**
	 * Get font for a cell.
	 */
	@Override
	public Font getFont(int row, int col) {
		int row0 = getR(row);
		return row0 >= 0 ?
			table.getFont(row0, getCol(col, table.getColCount())) :
			super.getFont(row, col);
	}

	/**
	 * Get foreground color for cell.
	 */
	@Override
	public Color getForeground(int row, int col) {
		int row0 = getR(row);
		return row0 >= 0 ?
			table.getForeground(row0, getCol(col, table.getColCount())) :
			super.getForeground(row, col);
	}

	/**
	 * Get background color for a cell.
	 */
	@Override
	public Color getBackground(int row, int col) {
		int row0 = getR(row);
		return row0 >= 0 ?
			table.getBackground(row0, getCol(col, table.getColCount())) :
			super.getBackground(row, col);
	}

	/**
	 * Release resouces used by this filter.
	 */
	@Override
	public void dispose() {
		// Disposing this filter also disposes the base table.
		table.dispose();

		if(rowmap != null) {
			rowmap.dispose();
		}
	}

	/**
	 * Get the top most row for region enclosing row.
	 */
	public int getLastLogicalRow(int row) {
		synchronized(rowmap) {
			MapEntry mapEntry = (MapEntry) rowmap.get(row);
			MapEntry lastEntry = null;

			for(int i = row; i >= 0; i--) {
				MapEntry tmpEntry = (MapEntry) rowmap.get(i);

				if(tmpEntry != mapEntry) {
					lastEntry = tmpEntry;
					break;
				}
			}

			rowmap.notifyAll();

			// Returns -1 when no earlier row exists or the earlier row belongs to another region.
			// Otherwise it returns the row minus the region's row count; row 7 in a 3-row region
			// gives 4.
			if(lastEntry == null || mapEntry.getRegion() != lastEntry.getRegion()) {
				return -1;
			}

			return row - mapEntry.getRegion().getRowCount();
		}
	}

	/**
	 * Map the row number in the region map space to the row number in
	 * the base table space.
	 * @param row row index in the rowmap space.
	 * @return row index in the base table space, -1 if add extra rows.
	 */
	private int getR(int row) {
		// Integer.MAX_VALUE is passed through unchanged. A row not yet built maps to -1 without
		// waiting for the build.
		if(row == Integer.MAX_VALUE) {
			return row;
		}

		if(row >= rowmap.size()) {
			return -1;
		}

		MapEntry entry = (MapEntry) rowmap.get(row);
		return entry != null ? entry.getRow() : -1;
	}

	/**
	 * Run formula. The variables are set up in the script context prior
	 * to script invocation.
	 */
	private Object runFormula(FreehandLayout.CellBinding cell, MapEntry row,
							  int row0, int col) throws Exception {
		String source = cell.getValue();

		if(source == null) {
			return null;
		}

		// At design time formulas are not run. The cell shows "=" and the source, cut to 15
		// characters plus "...". A 20-character source shows as "=", its first 15 characters and
		// "...".
		if(isDesignTime()) {
			if(source.length() > 15) {
				source = source.substring(0, 15) + "...";
			}

			return "=" + source;
		}

		ReportScriptEnv scenv = report.getScriptEnv();

		// The TableRow and the scope are created once and then only repointed to the current row.
		// The scope is registered in the script environment once, under the element ID when an
		// element is set.
		if(tableRow == null) {
			tableRow = new TableRow(table, row.getRow());
		}
		else {
			tableRow.setRow(row.getRow());
		}

		if(rowScope == null) {
			rowScope = new FreehandTableScope(this);

			if(elem != null) {
				scenv.put(elem.getID() + "::tableRegion", rowScope);
			}
			else {
				scenv.put("tableRegion", rowScope);
			}
		}

		rowScope.setMapEntry(row);

		// base table row of the region
		rowScope.put("regionRow", rowScope, Integer.valueOf(row.getRow()));
		// row should use logical row
		rowScope.put("row", rowScope, Integer.valueOf(row0));
		rowScope.put("field", rowScope, tableRow);

		// Compiled scripts are cached by source text, so cells with identical formulas share one
		// compiled script.
		Object script = scriptcache.get(source);

		try {
			// The pushes are undone in finally, so a failing formula leaves the formula context
			// stack balanced.
			FormulaContext.pushTable(this);
			// Point takes (x, y), so the column comes first.
			FormulaContext.pushCellLocation(new Point(col, row0));

			// compile script
			if(script == null) {
				script = scenv.compile(source, true);
				scriptcache.put(source, script);
			}

			return scenv.exec(null, script, rowScope);
		}
		catch(Exception e) {
			// Failures are logged with a suggestion and the numbered source, then rethrown as
			// ScriptException. getObject catches it, logs it and returns null.
			ReportLog.print("Script error: " + e.getMessage(), ReportLog.ERROR);

			String sugg = scenv.getSuggestion(e);

			if(sugg != null) {
				ReportLog.print("To fix: " + sugg, ReportLog.ERROR);
			}

			ReportLog.print("Formula failed:\n"
							+ XUtil.numbering(source), ReportLog.ERROR);
			throw new ScriptException(Catalog.getCatalog().getString(
				"JavaScript error") + ": " + e.getMessage());
		}
		finally {
			FormulaContext.popTable();
			FormulaContext.popCellLocation();
		}
	}

	/**
	 * Get the col.
	 */
	private int getCol(int col, int cols) {
		// Layout columns wrap onto base columns: layout column 5 over a 3-column base table maps
		// to column 2. A base table with no columns passes col through, which avoids division by
		// zero.
		return cols == 0 ? col : col % cols;
	}

	/**
	 * Initialize rowmap for freehand formulas.
	 */
	private synchronized void checkInit() {
		// inited is set before the build starts, so concurrent callers do not start a second
		// build; they wait in moreRows instead.
		if(!inited) {
			synchronized(rowmap) {
				inited = true;
				completed = false;
				pagebreaks = new BitSet();
				rowmap.removeAllElements();
				rowmap.notifyAll();
			}

			// replet.streaming defaults to true. Then rows are built on a background thread and
			// readers see them as they are added. Any other value builds all rows before
			// returning.
			if(ReportEnv.getProperty("replet.streaming", "true")
				   .equalsIgnoreCase("true")) {
				new GroupedThread() {
					@Override
					public void run() {
						FreehandTableLens.this.process();
					}
				}.start();
			}
			else {
				process();
			}
		}
	}

	/**
	 * Process.
	 */
	private void process() {
		synchronized(rowmap) {
			rowmap.removeAllElements();
			rowmap.notifyAll();
		}

		TableDataDescriptor desc = table.getDescriptor();
		Hashtable hmap = new Hashtable();

		for(int i = 0; table.moreRows(i); i++) {
			TableDataPath path = desc.getRowDataPath(i);

			if(path == null) {
				ReportLog.print("Row data path does not exist: " + table +
					" " + i, ReportLog.WARNING);
			}
			else {
				FreehandLayout.Region region = layout.getRegion(path);

				if(region == null) {
					// A base row with no region yields no rows. Its page-break bit is carried onto
					// the last row added so far, or onto row 0 when nothing has been added yet.
					int border = table.getRowBorder(i, 0);

					if((border & 0x1000000) != 0) {
						if(rowmap.size() > 0) {
							pagebreaks.set(rowmap.size() - 1);
						}
						else {
							pagebreaks.set(0);
						}
					}

					continue;
				}

				// share the path if possible to reduce memory
				TableDataPath path2 = (TableDataPath) hmap.get(path);

				if(path2 == null) {
					hmap.put(path, path);
				}
				else {
					path = path2;
				}

				synchronized(rowmap) {
					RegionEntry rentry = new RegionEntry(path, region, i);
					int rowmapSize = rowmap.size();

					for(int j = 0; j < region.getRowCount(); j++) {
						MapEntry entry = rentry.getEntry(j);
						// Visibility formulas run before the row is added, so a hidden row never
						// appears in rowmap.
						evaluate(entry, rowmap.size());

						// A row hidden by rowVisible is skipped. A row that hides its region rolls
						// rowmap back to its size before this region. All rows of one RegionEntry
						// share regionVisible, so the later rows are dropped too. Example: rowmap
						// holds 10 rows and a 3-row region adds rows 10 and 11; its third row then
						// sets regionVisible false, and the size goes back to 10.
						if(entry.isVisible()) {
							rowmap.add(entry);
						}
						else if(!entry.isRegionVisible()) {
							rowmap.setSize(rowmapSize);
						}
					}

					rowmap.notifyAll();
				}
			}
		}

		synchronized(rowmap) {
			completed = true;
			rowmap.notifyAll();
		}
	}

	/**
	 * Evaluated any rowVisible/regionVisible functions for a row.
	 */
	private void evaluate(MapEntry entry, int row) {
		FreehandLayout.Region region = entry.getRegion();

		for(int j = 0; j < layout.getColCount(); j++) {
			FreehandLayout.CellBinding cbinding =
				region.getCellBinding(entry.getRegionRow(), j);

			if(cbinding != null &&
			   cbinding.getType() == 3) {
				String source = cbinding.getValue();

				// only formulas controlling the row or region visibility
				// are evaluated here
				if(source != null &&
				   source.indexOf("rowVisible") < 0 &&
				   source.indexOf("regionVisible") < 0) {
					continue;
				}

				try {
					Object val = runFormula(cbinding, entry, row, j);

					if(cache == null) {
						cache = new SparseMatrix();
					}

					// skip adding value which we know invisible
					if(!entry.isVisible() || !entry.isRegionVisible()) {
						continue;
					}

					cache.set(row, j, val);
				}
				catch(Exception e) {
					// A failing visibility formula is logged and the build goes on with the row's
					// current visibility.
					ReportLog.print(e, ReportLog.ERROR);
				}
			}
		}
	}

	/**
	 * Check if in design time.
	 */
	private boolean isDesignTime() {
		if(getReport() != null) { // report mode may have changed
			designTime = getReport().getReportMode() == ReportSheet.DESIGN_MODE;
		}

		return designTime;
	}

	/**
	 * Entry for the data-row->region map.
	 */
	public static abstract class MapEntry implements Serializable {
		protected MapEntry(int region_row) {
			// Stored as a short, so region row indexes must stay within 32767.
			regionRow = (short) region_row;
		}

		public abstract TableDataPath getRowDataPath();

		public abstract FreehandLayout.Region getRegion();

		public int getRegionRow() {
			return regionRow;
		}

		/**
		 * Get the base table row number.
		 */
		public abstract int getRow();

		public abstract boolean isVisible();

		public abstract void setVisible(boolean v);

		public abstract boolean isRegionVisible();

		public abstract void setRegionVisible(boolean v);

		protected boolean visible = true;

		/**
		 * The row number in region.
		 */
		protected short regionRow;
	}

	/**
	 * Datapath to region map entry.
	 */
	private static class RegionEntry implements Serializable {
		/**
		 * One RegionEntry is made per base row. Its MapEntries each carry their own visible flag
		 * but share regionVisible, so one row hiding the region hides all of them.
		 */
		public RegionEntry(TableDataPath path, FreehandLayout.Region region,
						   int row) {
			this.path = path;
			this.region = region;
			this.row = row;
		}

		public MapEntry getEntry(int region_row) {
			return new MapEntry(region_row) {
				@Override
				public TableDataPath getRowDataPath() {
					return path;
				}

				@Override
				public FreehandLayout.Region getRegion() {
					return region;
				}

				@Override
				public int getRow() {
					return row;
				}

				@Override
				public boolean isVisible() {
					return visible && regionVisible;
				}

				@Override
				public void setVisible(boolean v) {
					visible = v;
				}

				@Override
				public boolean isRegionVisible() {
					return regionVisible;
				}

				@Override
				public void setRegionVisible(boolean v) {
					regionVisible = v;
				}
			};
		}

		private TableDataPath path;
		private FreehandLayout.Region region;
		private int row;
		private boolean regionVisible = true;
	}

	/**
	 * TableDataDescriptor for the freehand table.
	 */
	private class FreehandTableLensDataDescriptor implements TableDataDescriptor {
		public FreehandTableLensDataDescriptor(TableDataDescriptor baseDesc) {
			descriptor = baseDesc;
		}

		/**
		 * Get the path for the specified column.
		 */
		public TableDataPath getColDataPath(int col) {
			return new TableDataPath("Column [" + col + "]");
		}

		/**
		 * Get the path for the specified row.
		 */
		public TableDataPath getRowDataPath(int row) {
			moreRows(row);
			synchronized(rowmap) {
				MapEntry entry = (MapEntry) rowmap.get(row);
				rowmap.notifyAll();

				TableDataPath path = entry.getRowDataPath();
				// The row path keeps the base path's level and type, with the region row as index,
				// so each row of a region has its own path.
				return new TableDataPath(path.getLevel(), path.getType(),
										 entry.getRegionRow());
			}
		}

		/**
		 * Get the path for the specified cell.
		 * The path is the combination of the original row path and the cell
		 * position in the region.
		 */
		public TableDataPath getCellDataPath(int row, int col) {
			moreRows(row);
			synchronized(rowmap) {
				MapEntry entry = (MapEntry) rowmap.get(row);
				rowmap.notifyAll();

				TableDataPath rpath = entry.getRowDataPath();
				// Cell paths encode the region row and column as "Cell [r,c]"; getXMetaInfo parses
				// this form back.
				String[] path = {"Cell [" + entry.getRegionRow() + "," + col + "]"};
				return new TableDataPath(rpath.getLevel(), rpath.getType(),
										 "string", path);
			}
		}

		/**
		 * Check if the path is a column path.
		 */
		public boolean isColDataPath(int col, TableDataPath path) {
			return ("Column [" + col + "]").equals(path.getPath()[0]);
		}

		/**
		 * Check if the path is a row path.
		 */
		public boolean isRowDataPath(int row, TableDataPath path) {
			return getRowDataPath(row).equals(path);
		}

		/**
		 * Check if the path matching the row at the current cell.
		 */
		public boolean isCellDataPathType(int row, int col, TableDataPath path) {
			moreRows(row);
			synchronized(rowmap) {
				String head = path.getPath()[0];
				MapEntry entry = (MapEntry) rowmap.get(row);
				rowmap.notifyAll();

				if(!head.equals("Cell [" + entry.getRegionRow() + "," + col + "]")) {
					return false;
				}

				TableDataPath rpath = entry.getRowDataPath();
				return rpath.getType() == path.getType() &&
					rpath.getLevel() == path.getLevel();
			}
		}

		/**
		 * Check if the path matching the current cell.
		 */
		public boolean isCellDataPath(int row, int col, TableDataPath path) {
			return isCellDataPathType(row, col, path);
		}

		/**
		 * Get the level of the row. Same as original descriptor.
		 * @param row the index of the row.
		 * @return the level of the row.
		 */
		public int getRowLevel(int row) {
			return descriptor.getRowLevel(getR(row));
		}

		/**
		 * Get the type of the descriptor.
		 */
		public int getType() {
			return 32;
		}

		/**
		 * Get the metadata info of this table lens.
		 */
		public XMetaInfo getXMetaInfo(TableDataPath path) {
			if(!path.isCell()) {
				return null;
			}

			// The string "null" stored below marks a path with no meta info. mmap is cleared in
			// invalidate.
			Object obj = mmap.get(path);

			if(obj instanceof XMetaInfo) {
				return (XMetaInfo) obj;
			}
			else if(obj != null) {
				return null;
			}

			String spath = path.getPath()[0];
			String startTag = "Cell [";

			if(spath.indexOf(startTag) != 0) {
				return null;
			}

			XMetaInfo info = null;
			int idx = spath.indexOf(",");
			// "Cell [1,3]" gives row0 1 and col0 3.
			int row0 = Integer.parseInt(spath.substring(
				startTag.length(), spath.indexOf(",")));
			int col0 = Integer.parseInt(spath.substring(idx + 1, spath.indexOf("]")));

			TableDataPath newPath = new TableDataPath(
				path.getLevel(), path.getType(), row0);
			FreehandLayout.Region region = layout.getRegion(newPath);
			FreehandLayout.CellBinding cellbind = region.getCellBinding(row0, col0);

			// Only field bindings carry meta info, which is looked up in the base descriptor by
			// field name.
			if(cellbind != null &&
			   cellbind.getType() == 2) {
				String field = cellbind.getValue();
				newPath = new TableDataPath(path.getLevel(), path.getType(),
											path.getDataType(), new String[]{field});
				info = descriptor.getXMetaInfo(newPath);
			}

			// cache missing info too, so the lookup is not repeated
			mmap.put(path, info == null ? "null" : info);

			return info;
		}

		/**
		 * Check if the table lens contains format information.
		 */
		public boolean containsFormat() {
			return table.containsFormat();
		}

		public boolean containsDrill() {
			return table.containsDrill();
		}

		private TableDataDescriptor descriptor = null;
	}

	// a full expanded row-map for quick lookup of rows.
	private SwappableVector rowmap = new SwappableVector();
	/**
	 * completed is set only after process has added every row; clear resets it together with
	 * inited.
	 */
	private boolean completed = false;
	private boolean inited = false;
	private FreehandLayout layout;
	private TableLens table;
	// cached cell values
	private transient SparseMatrix cache;
	private TableDataDescriptor cdescriptor;
	private int headerRows = 0;
	private Hashtable colmap = new Hashtable();
	private transient ReportElement elem;
	private transient ReportSheet report;
	private transient TableRow tableRow;
	private transient FreehandTableScope rowScope;
	// compiled scripts keyed by formula source
	private transient Hashtable scriptcache = new Hashtable();
	private transient boolean designTime = false;
	private transient boolean meta = false;
	private transient BitSet pagebreaks = new BitSet();
	// cache for meta info
	private Hashtable mmap = new Hashtable();
}
