/*
 * Exposes one table data assembly of a viewsheet to scripts as an object with value, field, row,
 * col and table properties, plus a data property that holds the same table array. A caller moves
 * the cursor with setRow and setCol, and get then reads the cell at that position. The table comes
 * from the inner TableArray, which asks the sandbox for the assembly's data on each getTable call.
 * Every get and has first looks the assembly up by name in the sandbox's viewsheet and answers
 * Undefined or false unless it is a TableDataVSAssembly.
 */
package fendato.report.script.viewsheet;

import fendato.report.ReportLog;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.XTable;
import fendato.uql.script.XTableArray;
import fendato.uql.viewsheet.TableDataVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class TableDataVSAScriptable extends DataVSAScriptable 
	implements CompositeVSAScriptable
{
	/**
	 * Create an instance of TableDataVSAScriptable.
	 */
	public TableDataVSAScriptable(ViewsheetSandbox box) {
		super(box);
		// tarr is already built here because field initializers run as soon as super(box) returns,
		// so data holds the same TableArray that get returns for table.
		setProperty("data", tarr);
	}

	@Override
	public String getClassName() {
		return "TableDataVSA";
	}

	/**
	 * Get the base table.
	 */
	protected XTable getTable() {
		return tarr.getTable();
	}

	public Object getCellValue() {
		XTable table = getTable();

		// The first moreRows call lets the table advance to row before the same call is repeated
		// as a bounds test below.
		if(table != null && row >= 0) {
			table.moreRows(row);
		}

		// With the default row and col of -1, or a col at or past getColCount, the sentinel NULL
		// is returned instead of a cell.
		if(table == null || col < 0 || col >= table.getColCount() || row < 0 ||
			!table.moreRows(row)) 
		{
			return NULL;
		}

		return table.getObject(row, col);
	}

	public void setCellValue(Object obj) {
		throw new RuntimeException("Unsupported method called!");
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	@Override
	public Object get(String name, Scriptable start) {
		Viewsheet vs = box.getViewsheet();
		VSAssembly obj = assembly == null ? null : (VSAssembly) vs.getAssembly(assembly);

		if(!(obj instanceof TableDataVSAssembly)) {
			return Undefined.instance;
		}

		if(name.equals("value")) {
			Object o = getCellValue();

			// When no cell can be read, lookup falls through to super.get, so value then resolves
			// like any inherited property.
			if(o != NULL) {
				return o;
			}
		}
		else if(name.equals("field")) {
			// field is resolved by the table array from the current row alone, not the column.
			return tarr.get(row, this);
		}
		else if(name.equals("row")) {
			return new Integer(row);
		}
		else if(name.equals("col")) {
			return new Integer(col);
		}
		else if(name.equals("table")) {
			return tarr;
		}

		return super.get(name, start);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		Viewsheet vs = box.getViewsheet();
		VSAssembly obj = assembly == null ? null : (VSAssembly) vs.getAssembly(assembly);

		if(!(obj instanceof TableDataVSAssembly)) {
			return false;
		}

		if(name.equals("value")) {
			return true;
		}
		else if(name.equals("field")) {
			return true;
		}
		else if(name.equals("row")) {
			return true;
		}
		else if(name.equals("col")) {
			return true;
		}
		else if(name.equals("table")) {
			return true;
		}

		return super.has(name, start);
	}

	@Override
	public Object[] getIds() {
		Object[] ss = super.getIds();
		// The parent's ids come first and the four cursor names are appended after them.
		Object[] ss2 = new Object[ss.length + 4];
		System.arraycopy(ss, 0, ss2, 0, ss.length);
		ss2[ss.length] = "value";
		ss2[ss.length + 1] = "row";
		ss2[ss.length + 2] = "col";
		ss2[ss.length + 3] = "field";
		return ss2;
	}

	/**
	 * TableArray binds this Scriptable with the underlying table data.
	 */
	private class TableArray extends XTableArray {
		@Override
		protected XTable getTable() {
			Viewsheet vs = box.getViewsheet();
			Object obj = vs.getAssembly(assembly);
	
			if(!(obj instanceof TableDataVSAssembly)) {
				return null;
			}

			// Failures from getData are logged at ERROR level and yield a null table, which
			// getCellValue reports as NULL.
			try {
				return (XTable) box.getData(assembly, false, true);
			}
			catch(Exception ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			}

			return null;
		}
	}

	/**
	 * Both start at -1 so no cell is addressed until setRow and setCol have been called.
	 */
	private int row = -1;
	private int col = -1;
	private TableArray tarr = new TableArray();
}
