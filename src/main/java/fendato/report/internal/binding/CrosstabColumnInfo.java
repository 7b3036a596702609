package fendato.report.internal.binding;

import java.util.Vector;

/**
 * Crosstab column information.
 *
 */
public class CrosstabColumnInfo extends ColumnInfo {
	/**
	 * A null source gives an empty instance. Otherwise the source's name, helper and columns are
	 * taken over.
	 */
	public static CrosstabColumnInfo getCrosstabColumnInfo(ColumnInfo columnInfo) {
		if(columnInfo == null) {
			return new CrosstabColumnInfo();
		}
		
		return new CrosstabColumnInfo(columnInfo);
	}
	
	/**
	 * Initializes a new instance of CrosstabColumnInfo.
	 */
	private CrosstabColumnInfo() {
		super();
	}
	
	private CrosstabColumnInfo(String name) {
		super(name);
	}
	
	/**
	 * The columns Vector is shared with the source, not copied, so adds and removes through either
	 * object show in both. The source type is not copied and stays SourceAttr.NONE. Groups and
	 * summaries start empty.
	 */
	private CrosstabColumnInfo(ColumnInfo columnInfo) {
		super(columnInfo.getName());
		dthelper = columnInfo.dthelper;
		columns = columnInfo.columns;
	}
	
	/**
	 * Check if there is no row group data.
	 * @return true if none, false otherwise.
	 */
	public boolean noRowGroup() {
		return rowGroupSize() == 0;
	}
	
	/**
	 * Check if has row group data.
	 * @return true if has, false otherwise.
	 */
	public boolean hasRowGroup() {
		return rowGroupSize() > 0;
	}
	
	/**
	 * Check if there is no column group data.
	 * @return true if none, false otherwise.
	 */
	public boolean noColGroup() {
		return colGroupSize() == 0;
	}
	
	/**
	 * Check if has column group data.
	 * @return true if has, false otherwise.
	 */
	public boolean hasColGroup() {
		return colGroupSize() > 0;
	}

	/**
	 * Check if there is no summary data.
	 * @return true if none, false otherwise.
	 */
	public boolean noSummary() {
		return summarySize() == 0;
	}
	
	/**
	 * Check if has summary data.
	 * @return true if has, false otherwise.
	 */
	public boolean hasSummary() {
		return summarySize() > 0;
	}
	
	/**
	 * Add a row group information.
	 */
	public void addRowGroup(Field field) {
		// Row groups, column groups and summaries are kept in lists separate from the base
		// columns.
		rowgroups.add(field);
	}
	
	/**
	 * Add a row group information.
	 */
	public void addRowGroup(int idx, Field field) {
		rowgroups.add(idx, field);
	}
	
	/**
	 * Set the row group information.
	 */
	public void setRowGroupAt(Field field, int idx) {
		rowgroups.setElementAt(field, idx);
	}
	
	/**
	 * Remove a row group information.
	 */
	public void removeRowGroup(int idx) {
		rowgroups.remove(idx);
	}
	
	/**
	 * Get a row group information.
	 */
	public Field rowGroupAt(int idx) {
		return (Field) rowgroups.elementAt(idx);
	}
	
	/**
	 * Get a row group name. The name maybe column name or alias.
	 */
	public String rowGroupNameAt(int idx) {
		return rowGroupAt(idx).getName();
	}
	
	/**
	 *  Get row group's size.
	 */
	public int rowGroupSize() {
		return rowgroups.size();
	}
	
	/**
	 * Reset the row group's information. Remove all information.
	 */
	public void resetRowGroup() {
		rowgroups = new Vector();
	}
	
	/**
	 * Add a column group information.
	 */
	public void addColGroup(Field field) {
		colgroups.add(field);
	}
	
	/**
	 * Add a column group information.
	 */
	public void addColGroup(int idx, Field field) {
		colgroups.add(idx, field);
	}
	
	/**
	 * Set the column group information.
	 */
	public void setColGroupAt(Field field, int idx) {
		colgroups.setElementAt(field, idx);
	}
	
	/**
	 * Remove a column group information.
	 */
	public void removeColGroup(int idx) {
		colgroups.remove(idx);
	}
	
	/**
	 * Get a column group information.
	 */
	public Field colGroupAt(int idx) {
		return (Field) colgroups.elementAt(idx);
	}
	
	/**
	 * Get a column group name. The name maybe column name or alias.
	 */
	public String colGroupNameAt(int idx) {
		return colGroupAt(idx).getName();
	}
	
	/**
	 *  Get column group's size.
	 */
	public int colGroupSize() {
		return colgroups.size();
	}
	
	/**
	 * Reset the column group's information. Remove all information.
	 */
	public void resetColGroup() {
		colgroups = new Vector();
	}

	/**
	 * Add a summary information.
	 */
	public void addSummary(Field field) {
		sums.add(field);
	}
	
	/**
	 * Add a summary information.
	 */
	public void addSummary(int idx, Field field) {
		sums.add(idx, field);
	}
	
	/**
	 * Set the summary information.
	 */
	public void setSummaryAt(Field field, int idx) {
		sums.setElementAt(field, idx);
	}
	
	/**
	 * Remove a summary information.
	 */
	public void removeSummary(int idx) {
		sums.remove(idx);
	}
	
	/**
	 * Get a summary information.
	 */
	public Field summaryAt(int idx) {
		return (Field) sums.elementAt(idx);
	}
	
	/**
	 * Get a summary column name. The name maybe column name or alias.
	 */
	public String summaryNameAt(int idx) {
		return summaryAt(idx).getName();
	}
	
	/**
	 *  Get summary's size.
	 */
	public int summarySize() {
		return sums.size();
	}
	
	/**
	 * Reset the summary's information. Remove all information.
	 */
	public void resetSummary() {
		sums = new Vector();
	}

	/**
	 * Get a clone copy of this object.
	 */
	public Object clone() {
		// the base clone creates a plain ColumnInfo, so build the copy here
		CrosstabColumnInfo columnInfo = (CrosstabColumnInfo) createColumnInfo(name);
		// The Vectors are copied, but the Field elements are shared with this object.
		columnInfo.columns = (Vector) columns.clone();
		columnInfo.dthelper = dthelper;
		columnInfo.type = type;
		columnInfo.rowgroups = (Vector) rowgroups.clone();
		columnInfo.colgroups = (Vector) colgroups.clone();
		columnInfo.sums = (Vector) sums.clone();
		return columnInfo;
	}
	
	public String toString() {
		// Row group and column group names follow on separate lines. Summaries are left out, so
		// the inherited equals ignores them. Example: column a, row group r and column group c
		// give "a|\nr|\nc|".
		String str = super.toString() + "\n";
		
		for(int i = 0; i < rowGroupSize(); i++) {
			str += rowGroupNameAt(i) + "|";
		}
		
		str += "\n";
		
		for(int i = 0; i < colGroupSize(); i++) {
			str += colGroupNameAt(i) + "|";
		}
		
		return str;
	}
	
	/**
	 * Hides the private base method, which would create a plain ColumnInfo.
	 */
	private ColumnInfo createColumnInfo(String name) {
		return new CrosstabColumnInfo(name);
	}
	
	Vector rowgroups = new Vector();
	Vector colgroups = new Vector();
	Vector sums = new Vector();
}
