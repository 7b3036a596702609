package fendato.report.internal.table;

import fendato.report.TableDataDescriptor;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.XTable;

/**
 * Table lens that delegates to an XTable.
 */
public class XTableLens extends AbstractTableLens {
    /**
     * Constructor.
     */
    public XTableLens (XTable table) {
	// The reference is stored as given. Writes made to the same XTable elsewhere show through this
	// lens, and a null table fails on the first delegated call.
	this.table = table;
    }

    /**
     * Check if the whole row needs to be linewrapped.
     * @param row absolute row index in the underlying table lens.
     * @param size of the cell.
     * @return true if the row needs to be linewrapped.
     */
    public boolean isLineWrap(int row, int size) {
	// This always returns false, whatever the row and size, so no row of this lens is reported as
	// needing line wrap.
	return false;
    }

    /**
     * Check if more rows are available at the specified row.
     * @param row row index.
     * @return true if more rows available.
     */
    public boolean moreRows(int row) {
	return table.moreRows(row);
    }

    /**
     * Get the row count.
     * @return number of rows.
     */
    public int getRowCount() {
	return table.getRowCount();
    }

    /**
     * Get the column count.
     * @return number of columns.
     */
    public int getColCount() {
	return table.getColCount();
    }

    /**
     * Get number of header rows.
     * @return number of header rows.
     */
    public int getHeaderRowCount() {
	return table.getHeaderRowCount();
    }

    /**
     * Get number of header columns.
     * @return number of header columns.
     */
    public int getHeaderColCount() {
	return table.getHeaderColCount();
    }

    /**
     * Get number of trailer rows.
     * @return number of trailer rows.
     */
    public int getTrailerRowCount() {
	return table.getTrailerRowCount();
    }

    /**
     * Get number of trailer columns.
     * @return number of trailer columns.
     */
    public int getTrailerColCount() {
	return table.getTrailerColCount();
    }

    /**
     * Check if the specified column is primitive.
     * @param col column index.
     */
    public final boolean isPrimitive(int col) {
	return table.isPrimitive(col);
    }

    /**
     * Check if the specified cell is null.
     * @param r row index.
     * @param c column index.
     * @return true if NULL, false otherwise.
     */
    public final boolean isNull(int r, int c) {
	return table.isNull(r, c);
    }

    /**
     * Get the cell object at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public Object getObject(int r, int c) {
	return table.getObject(r, c);
    }

    /**
     * Get the cell double value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final double getDouble(int r, int c) {
	// The typed getters and isNull are final and read the delegate directly, not through
	// getObject. A subclass that overrides getObject therefore changes only object reads, while
	// getDouble, getInt and the rest still return the delegate's raw values.
	return table.getDouble(r, c);
    }

    /**
     * Get the cell float value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final float getFloat(int r, int c) {
	return table.getFloat(r, c);
    }

    /**
     * Get the cell long value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final long getLong(int r, int c) {
	return table.getLong(r, c);
    }

    /**
     * Get the cell int value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final int getInt(int r, int c) {
	return table.getInt(r, c);
    }

    /**
     * Get the cell short value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final short getShort(int r, int c) {
	return table.getShort(r, c);
    }

    /**
     * Get the cell byte value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final byte getByte(int r, int c) {
	return table.getByte(r, c);
    }

    /**
     * Get the cell boolean value at the specified location.
     * @param r row index.
     * @param c column index.
     * @return cell value.
     */
    public final boolean getBoolean(int r, int c) {
	return table.getBoolean(r, c);
    }

    /**
     * Set the cell object at the specified location.
     * @param r row index.
     * @param c column index.
     * @param val cell value.
     */
    public void setObject(int r, int c, Object val) {
	table.setObject(r, c, val);
	// Listeners are notified only after the delegate holds the new value, so a listener that reads
	// the cell sees the update.
	fireChangeEvent();
    }

    /**
     * Get the type of the specified column.
     * @param c column index.
     * @return the value class of the column.
     */
    public Class getColType(int c) {
	return table.getColType(c);
    }

    /**
     * Dispose the table, release any associated resources.
     */
    public void dispose() {
	// The lens holds no data of its own, so disposing it disposes the XTable it was built on.
	table.dispose();
    }

    /**
     * Get the table data descriptor of this table.
     * @return descriptor of this table.
     */
    public TableDataDescriptor getDescriptor() {
	return table.getDescriptor();
    }

    /**
     * Get the identifier of the specified column.
     * @param col column index.
     * @return column identifier.
     */
    public String getColumnIdentifier(int col) {
	return table.getColumnIdentifier(col);
    }

    /**
     * Set the identifier of the specified column.
     * @param col column index.
     * @param ident column identifier.
     */
    public void setColumnIdentifier(int col, String ident) {
	// Unlike setObject, this fires no change event, so listeners are not told about identifier
	// changes.
	table.setColumnIdentifier(col, ident);
    }

    /**
     * This is the only data source, and every count, value and descriptor is read from it on each
     * call, with nothing cached here.
     */
    private XTable table;
}
