package fendato.analytic.alert;

import fendato.report.TableLens;
import fendato.report.event.TableChangeEvent;
import fendato.report.event.TableChangeListener;
import fendato.report.internal.DataSerializer;
import fendato.report.lens.AbstractTableLens;
import fendato.sree.SreeLog;
import fendato.util.Catalog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * TrendTableLens is a super class for Alert trend table classes.
 * The original date and value from the base table are in the
 * first two columns, followed by the computed target and status.
 */
public abstract class TrendTableLens extends AbstractTableLens
	implements Serializable
{
	/**
	 * Create a trend table lens.
	 * @param base base table lens.
	 * @param dateColumn date column in the base table.
	 * @param valueColumn value column in the base table.
	 * @param rowOffset row offset.
	 */
	public TrendTableLens(TableLens base, int dateColumn, int valueColumn,
		int rowOffset)
	{
		this.base = base;
		this.dateColumn = dateColumn;
		this.valueColumn = valueColumn;
		this.rowOffset = rowOffset;
	}

	/**
	 * Return whether there are more rows available.
	 *
	 * @return true if more rows available, otherwise false.
	 */
	public boolean moreRows(int row) {
		return base.moreRows(row);
	}

	public int getRowCount() {
		return base.getRowCount();
	}

	// date, value, target and status
	public int getColCount() {
		return 4;
	}

	// header rows come from the base table; there are no header columns
	public int getHeaderRowCount() {
		return base.getHeaderRowCount();
	}

	public int getHeaderColCount() {
		return 0;
	}

	public int getTrailerRowCount() {
		return 0;
	}

	public int getTrailerColCount() {
		return 0;
	}

	/**
	 * Get the column data type.
	 * @param col column index.
	 * @return column data type.
	 */
	public Class getColType(int col) {
		Class type = null;

		// Columns outside 0 to 3 have no type and return null.
		if(col == 0) {
			type = base.getColType(dateColumn);
		}
		else if(col == 1) {
			type = base.getColType(valueColumn);
		}
		else if(col == 2) {
			type = Double.class;
		}
		else if(col == 3) {
			type = Integer.class;
		}

		return type;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	// subclass should return the target value of the <i>row</i> of current
	// table lens, or Double.NaN if there is none.
	public abstract double getTargetValue(int row);

	// subclass should return the value change percentage of the <i>row</i>
	// of current table lens.
	public abstract double getValueChange(int row);

	// subclass should return the status of the <i>row</i> of current
	// table lens
	public abstract int getStatus(int row);

	/**
	 * Get the date in the row.
	 * @param row row index in table.
	 * @return the date.
	 */
	public Date getDate(int row) {
		// The base cell must hold a Date or be null; any other type throws ClassCastException.
		return (Date) base.getObject(row, dateColumn);
	}

	/**
	 * Get the value in the row.
	 * @param row row index in table.
	 * @return the value.
	 */
	public Number getValue(int row) {
		Number object = (Number) base.getObject(row, valueColumn);
		// A missing value is reported as 0 rather than null, so callers of getValue never see
		// null.
		return object == null ? new Integer(0) : object;
	}

	// header rows show the base headers and the target/status labels
	public Object getObject(int row, int col) {
		Object result = null;

		// Header rows show the base table's own header cells for the date and value columns, and
		// localized labels for target and status.
		if(row < getHeaderRowCount()) {
			if(col == 0) {
				result = base.getObject(row, dateColumn);
			}
			else if(col == 1) {
				result = base.getObject(row, valueColumn);
			}
			else if(col == 2) {
				result = Catalog.getCatalog().getString("Target");
			}
			else if(col == 3) {
				result = Catalog.getCatalog().getString("Status");
			}
		}
		else {
			if(col == 0) {
				result = getDate(row);
			}
			else if(col == 1) {
				result = getValue(row);
			}
			else if(col == 2) {
				double targetValue = getTargetValue(row);
				// A NaN target leaves the cell null, so rows without a target show an empty cell.
				if(!Double.isNaN(targetValue))
					result = new Double(targetValue);
			}
			else if(col == 3) {
				result = new Integer(getStatus(row));
			}
		}

		return result;
	}

	/**
	 * Write this object to an object output stream.
	 * @param out the specified object output stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The write order must match readObject exactly: three ints, then a flag choosing how the
		// base table was written.
		out.writeInt(dateColumn);
		out.writeInt(valueColumn);
		out.writeInt(rowOffset);

		// A nested trend lens is written with Java serialization; any other base is written
		// through DataSerializer.
		if(base instanceof TrendTableLens) {
			out.writeBoolean(true);
			out.writeObject(base);
		}
		else {
			out.writeBoolean(false);
			DataSerializer.writeTable(out, base, true);
		}
	}

	/**
	 * Read this object from an object input stream.
	 * @param in the specified object input stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		this.dateColumn = in.readInt();
		this.valueColumn = in.readInt();
		this.rowOffset = in.readInt();

		if(in.readBoolean()) {
			base = (TableLens) in.readObject();
		}
		else {
			base = DataSerializer.readTable(in);
		}

		// Listeners are transient and would be null after deserialization, so add and remove would
		// fail without a new set.
		this.listeners = new HashSet();
	}

	public void addChangeListener(TableChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(TableChangeListener listener) {
		listeners.remove(listener);
	}

	protected void fireChangeEvent() {
		try {
			for(Iterator it = listeners.iterator(); it.hasNext();) {
				// The event is created only when there is a listener, and then reused for every
				// later notification.
				if(event == null) {
					event = new TableChangeEvent(this);
				}
				((TableChangeListener) it.next()).tableChanged(event);
			}
		}
		catch(Exception e) {
			// An exception from one listener is logged and skips the listeners after it.
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	public Object clone() {
		TrendTableLens lens = null;

		try {
			lens = (TrendTableLens) super.clone();
			// The copy gets its own empty listener set, so listeners of the original are not
			// notified for the clone.
			lens.listeners = new HashSet();
		}
		catch(Exception e) {
			// If cloning fails, null is returned.
			SreeLog.print(e, SreeLog.ERROR);
		}

		return lens;
	}

	public TableLens getBaseTable() {
		return base;
	}

	private TableLens base = null;
	private int dateColumn = -1;
	private int valueColumn = -1;
	private int rowOffset = 0;
	private transient HashSet listeners = new HashSet();
	private transient TableChangeEvent event = null;
}
