package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.ColumnMapFilter;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.CrossTabSortFilter;
import fendato.report.filter.GroupedColumnMapFilter;
import fendato.report.filter.GroupedSortFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SummaryFilter;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.internal.Util;
import fendato.report.lens.DistinctTableLens;
import fendato.report.lens.FormulaTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.util.RemovableEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A ColumnSelectionAttr holds a column selection table (ColumnSelection). 
 * It also holds a simple query column selection (invisible to chart builder)
 * with the columns retrieved for quering (a superset of the super clause).
 * This is used to get a query from the datasource.
 * This is a design time DataAttr object.
 *
 * $CAUTION:DataAttr and the relative classes are design to be easily
 *          replaced. When chart engine apis are finalized, these classes
 *          can be replaced by their apis.
 */
public class ColumnSelectionAttr extends DataAttr {
	/**
	 * Get the name the column selection of a binding goes by in a filter
	 * holder.
	 */
	public static String name() {
		return getClassName(ColumnSelectionAttr.class);
	}

	/**
	 * Clear all attributes.
	 */
	public void clear() {
		super.clear();
		// Only the display selection is emptied; queryInfo and allRows keep their contents.
		info.clear();
	}

	/**
	 * Set the column selection.
	 * @param info column selection.
	 */
	public void setColumnSelection(ColumnSelection info) {
		// The selection is stored by reference, so later changes made by the caller show up here.
		this.info = info;
	}

	/**
	 * Get the column selection.
	 * @return column selection.
	 */
	public ColumnSelection getColumnSelection() {
		return info;
	}

	/**
	 * Set the column selection used by query.
	 * @param queryInfo column selection.
	 */
	public void setQueryColumnSelection(ColumnSelection queryInfo) {
		this.queryInfo = queryInfo;
	}

	/**
	 * Get the column selection used by query.
	 * @return column selection.
	 */
	public ColumnSelection getQueryColumnSelection() {
		return queryInfo;
	}

	/**
	 * Update column selection info. The need of this method is because 
	 * we delay the binding info generation until all processors is 
	 * executed, a the columns used by the processors is not known until 
	 * we reach here. Therefore, we need to post process the binding info,
	 * update the columns by looking up the returned ColumnSelection from
	 * data source.
	 * @param info ColumnSelection returned by the external data source.
	 */
	public void updateColumnSelection(ColumnSelection info) {
		// Mode -1 turns off the mode 2 check that skips a column whose attribute without entity is
		// already queried.
		updateColumnSelection(info, -1);
	}

	/**
	 * Check if the column selection is identical.
	 * @param info ColumnSelection returned by the external data source.
	 */
	public boolean isColumnIdentical(ColumnSelection info) {
		// An empty query selection counts as identical, so no update happens until queryInfo has
		// columns.
		if(queryInfo.getAttributeCount() == 0) {
			return true;
		}
		else if(queryInfo.getAttributeCount() != info.getAttributeCount()) {
			return false;
		}

		// Only membership is checked, so the same columns in a different order still count as
		// identical.
		for(int i = 0; i < info.getAttributeCount(); i++) {
			DataRef col = info.getAttribute(i);

			if(!queryInfo.containsAttribute(col)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Update column selection info. The need of this method is because 
	 * we delay the binding info generation until all processors is 
	 * executed, a the columns used by the processors is not known until 
	 * we reach here. Therefore, we need to post process the binding info,
	 * update the columns by looking up the returned ColumnSelection from
	 * data source.
	 *
	 * @param info ColumnSelection returned by the external data source.
	 * @param mode the attribute matching mode; with mode 2 a column is
	 * skipped if its attribute without entity is already in the query.
	 */
	public void updateColumnSelection(ColumnSelection info, int mode) {
		updateColumnSelection(info, mode, isColumnIdentical(info));
	}

	/**
	 * Update column selection info. The need of this method is because 
	 * we delay the binding info generation until all processors is 
	 * executed, a the columns used by the processors is not known until 
	 * we reach here. Therefore, we need to post process the binding info,
	 * update the columns by looking up the returned ColumnSelection from
	 * data source.
	 *
	 * @param info ColumnSelection returned by the external data source.
	 * @param mode the attribute matching mode; with mode 2 a column is
	 * skipped if its attribute without entity is already in the query.
	 * @param columnEqual true if the columns are identical, nothing is done.
	 */
	public void updateColumnSelection(ColumnSelection info, int mode, 
		boolean columnEqual) 
	{
		if(columnEqual) {
			return;
		}

		// same holds only when both selections have equal refs at every position with the same
		// visibility and sort order. In that case the data source's selection simply replaces
		// both.
		boolean same = this.info.getAttributeCount() == 
								queryInfo.getAttributeCount();

		for(int i = 0; same && i < this.info.getAttributeCount(); i++) {
			DataRef col = this.info.getAttribute(i);
			DataRef qcol = queryInfo.getAttribute(i);

			// not identical. one is attribute ref and the other is expressions
			if(!col.equals(qcol)) {
				same = false;
			}
			// even not different, we still consider them different if visible
			// or order is different.
			else if(col instanceof Field && qcol instanceof Field) {
				if(((Field) col).isVisible() != ((Field) qcol).isVisible() || 
					((Field) col).getOrder() != ((Field) qcol).getOrder())
				{
					same = false;
				}
			}
		}

		if(same) {
			// info takes the caller's object itself while queryInfo gets a clone, so later edits
			// to info do not reach queryInfo.
			this.info = info;
			this.queryInfo = (ColumnSelection) info.clone();
			return;
		}

		for(int i = 0; i < this.info.getAttributeCount(); i++) {
			DataRef col = this.info.getAttribute(i);
			int idx = info.indexOfAttribute(col);

			if(col instanceof BaseField) {
				// only columns without entity that are not returned by the
				// data source are removed, so a calc field does not remain
				// after its dependency is deleted
				if(idx < 0) {
					// Columns with an entity are kept even when the data source did not return
					// them; only entity-blank ones are removed. i is stepped back so the column
					// shifted into slot i is not skipped.
					if(col.isEntityBlank()) {
						this.info.removeAttribute(i);
						i--;
					}
				}
				else {
					// A column that was found takes its data type from the returned column.
					DataRef col2 = info.getAttribute(idx);

					if(col2 instanceof BaseField) {
						((BaseField) col).setDataType(((BaseField) col2).getDataType());
					}
				}
			}
		}

		// This adds returned columns that neither selection holds yet.
		for(int i = 0; i < info.getAttributeCount(); i++) {
			DataRef col = info.getAttribute(i);

			if(!queryInfo.containsAttribute(col) && 
			   !this.info.containsAttribute(col)) 
			{
				// don't include entity if has the same attribute
				if(mode == 2) {
					// Example: for "Orders.Total" the check looks for "Total" with a null entity
					// in queryInfo. idx > 0 means a name with no dot, or only a leading dot, is
					// never split.
					String s = col.getAttribute();
					int idx = s.lastIndexOf(".");

					if(idx > 0) {
						DataRef att = new AttributeRef(null, 
							s.substring(idx + 1));

						if(queryInfo.containsAttribute(att)) {
							continue;
						}
					}
				}

				// keep consistent order with data table if possible
				int index = Math.min(i, this.info.getAttributeCount());

				// The index is clamped to the current size. With i = 5 and 3 columns, the column
				// is appended at position 3.
				this.info.addAttribute(index, col);
			}
		}
	}

	/**
	 * Check if is null selection.
	 * @return true if is null selection.
	 */
	public boolean isNullSelection() {
		// This is true only when both the display selection and the query selection are empty.
		return info.getAttributeCount() == 0 &&
			   queryInfo.getAttributeCount() == 0;
	}

	/**
	 * Create the formula field filter. It will process the formula fields
	 * compute the value, and return a new table lens for future processing.
	 */
	public TableLens createFormulaFilter(TableLens table, ReportSheet sheet) {
		Vector attrs = new Vector();
		Vector exprs = new Vector();

		for(int i = 0; i < info.getAttributeCount(); i++) {
			DataRef col = info.getAttribute(i);

			if(col instanceof FormulaField) {
				FormulaField mfield = (FormulaField) col;

				// Formulas already processed, or whose name already exists as a table column, are
				// skipped so their values are not computed twice.
				if(!mfield.isProcessed() && Util.findColumn(table, 
				   mfield.getAttribute(), false) == -1) 
				{
					attrs.addElement(mfield.getAttribute());
					exprs.addElement(mfield.getExpression());
				}
			}
		}

		// With no pending formulas the input table is returned unchanged.
		if(attrs.size() > 0) {
			FormulaTableLens formula = 
				new FormulaTableLens(table, 
					(String[]) attrs.toArray(new String[attrs.size()]),
					(String[]) exprs.toArray(new String[attrs.size()]),
					sheet);

			// once the sheet has been modified, the calc field cannot be
			// evaluated in designer, otherwise it may throw some exceptions
			// since the data in the sheet doesn't match the bindings.
			formula.setRestricted("true".equals(getProperty("adhoc.edit")));

			table = formula;
		}

		return table;
	}

	/**
	 * Find a column name.
	 */
	private int findBindColumn(List cols, String name) {
		// An exact match wins first. Then each entry is compared case-insensitively, either as a
		// whole or with a ".N" digit suffix removed. For example, "Total.2" matches "total".
		int idx = cols.indexOf(name);

		// bind column contains as abc.1, 1 is most likely an index
		if(idx == -1) {
			for(int i = 0; i < cols.size(); i++) {
				Object col_o = cols.get(i);

				if(col_o == null) {
					continue;
				}

				String col = col_o.toString();

				if(name.equalsIgnoreCase(col)) {
					return i;
				}

				int dot = col.lastIndexOf(".");

				if(dot > 0) {
					String sub = col.substring(dot + 1);
					// An empty suffix, as in "abc.", does not count as an index.
					boolean allDigits = sub.length() > 0;

					for(int j = 0; j < sub.length(); j++) {
						char ch = sub.charAt(j);

						if(!Character.isDigit(ch)) {
							allDigits = false;
							break;
						}
					}

					if(allDigits && name.equalsIgnoreCase(col.substring(0, dot))) {
						return i;
					}
				}
			}
		}

		return idx;
	}

	/**
	 * Create the index filter. It will sort the columns and return a new
	 * table lens.
	 */
	public TableLens createIndexFilter(TableLens table, ReportSheet sheet) {
		// Row 0 is read as the header row, so a table without one is returned as is.
		if(!table.moreRows(0)) {
			return table;
		}

		ArrayList idxs = new ArrayList();

		// Output columns follow field order, and each field takes the first table column that
		// matches it.
		for(int i = 0; i < getFieldCount(); i++) {
			String head = Util.getFieldHeader(getField(i));

			for(int j = 0; j < table.getColCount(); j++) {
				Object val = table.getObject(0, j);
				String name = table.getColumnIdentifier(j);
				boolean isNull = (val == null || val.equals(""));
				// A null or empty header label becomes "Column [j]", so fields with that header
				// can still match.
				String label = isNull ? "Column [" + j + "]" : val.toString();
				// Matching tries the identifier first, then the label, and then the label with a
				// ".N" digit suffix removed. For example, label "Sales.3" matches header "Sales".
				boolean match = name != null && name.equals(head) ||
					label.equals(head);

				if(!match) {
					// field header does not equals column name
					// is the case of preview binding for intermediate SQL query
					// column header is column.N where N is index of column
					int idx = label.lastIndexOf(".");

					if(idx > 0) {
						String sub = label.substring(idx + 1);
						boolean allDigits = sub.length() > 0;

						for(int k = 0; k < sub.length(); k++) {
							char ch = sub.charAt(k);

							if(!Character.isDigit(ch)) {
								allDigits = false;
								break;
							}
						}

						if(allDigits) {
							String sub2 = label.substring(0, idx);
							match = sub2.equals(head);
						}
					}
				}

				if(match) {
					idxs.add(new Integer(j));
					break;
				}
			}
		}

		if(idxs.size() > 0) {
			// if post processing, add back those columns that
			// are extra part of binding. So those extra
			// cols can be used in post processing.
			if(isPost() && idxs.size() < table.getColCount()) {
				// In post processing, unbound columns whose label is "header.N" for some field are
				// appended after the bound columns, so later steps can use them.
				for(int i = 0; i < table.getColCount(); i++) {
					if(!idxs.contains(new Integer(i))) {
						Object val = table.getObject(0, i);
						boolean isNull = (val == null || val.equals(""));
						String label = isNull ? 
							"Column [" + i + "]" : val.toString();
						int idx = label.lastIndexOf(".");

						if(idx > 0) {
							for(int j = 0; j < getFieldCount(); j++) {
								String head = Util.getFieldHeader(getField(j));
								String sub = label.substring(idx + 1);
								boolean allDigits = sub.length() > 0;

								for(int k = 0; k < sub.length(); k++) {
									char ch = sub.charAt(k);

									if(!Character.isDigit(ch)) {
										allDigits = false;
										break;
									}
								}

								boolean match =
									allDigits &&
									head.equals(label.substring(0, idx));

								if(match) {
									idxs.add(new Integer(i));
									break;
								}
							}
						}
					}
				}
			}

			int[] cols = new int[idxs.size()];
			// The map filter is skipped only when the mapping is exactly 0..n-1 over all columns.
			boolean keepAll = idxs.size() == table.getColCount();

			for(int i = 0; i < cols.length; i++) {
				cols[i] = ((Integer) idxs.get(i)).intValue();

				if(cols[i] != i) {
					keepAll = false;
				}
			}

			if(!keepAll) {
				// GroupedColumnMapFilter is used for grouped tables so that the group structure
				// survives the projection.
				if(table instanceof GroupedTable) {
					table = new GroupedColumnMapFilter((GroupedTable) table,
						cols);
				}
				else {
					table = new ColumnMapFilter(table, cols);
				}
			}

			// Sorting runs after the mapping, so sort indexes refer to the mapped columns.
			table = createSortFilter(table, sheet);
		}

		return table;
	}

	/**
	 * Create the sort filter from the sort order of the fields.
	 */
	public TableLens createSortFilter(TableLens table, ReportSheet sheet) {
		Vector cols = new Vector();
		Vector ints = new Vector();
		Vector labels = new Vector();
		Vector ids = new Vector();
		Enumeration elems = getFields();

		// Without a header row nothing can be matched, so no sort is applied.
		if(!table.moreRows(0)) {
			return table;
		}

		for(int col = 0; col < table.getColCount(); col++) {
			Object val = table.getObject(0, col);
			String name = table.getColumnIdentifier(col);
			boolean isNull = (val == null || val.equals(""));

			labels.add(isNull ? "Column [" + col + "]" : val.toString());
			ids.add(name);
		}

		while(elems.hasMoreElements()) {
			Field field = (Field) elems.nextElement();
			// The lookup is by column identifier first and falls back to the header label.
			int col = findBindColumn(ids, Util.getFieldHeader(field));

			// if cannot find by column name, find by column label
			// if both failed, col will be -1.
			col = (col < 0) ?
				findBindColumn(labels, Util.getFieldHeader(field)) : col;

			// order 0 means no sorting, 1 means ascending
			if(col > -1 && field.getOrder() != Field.SORT_NONE) {
				// Any nonzero order other than 1 sorts descending.
				cols.add(new Integer(col));
				ints.add(new Boolean(field.getOrder() == Field.SORT_ASC));
			}
		}

		int[] sorts = null;
		boolean[] asc = null;

		if(cols.size() > 0) {
			sorts = new int[cols.size()];
			asc = new boolean[sorts.length];

			for(int i = 0; i < sorts.length; i++) {
				sorts[i] = ((Integer) cols.get(i)).intValue();
				asc[i] = ((Boolean) ints.get(i)).booleanValue();
			}
		}
	
		boolean grouped = table instanceof GroupedTable;

		// When table is of type SummaryFilter, it unfolds the grouped table.
		// Check the keepHierarchy flag to determine if new filter to be
		// saved as grouped table. That means using a GroupedTable to
		// wrap an unfolded table can causes problems.
		if(table instanceof SummaryFilter &&
		   !((SummaryFilter) table).isKeepHierarchy())
		{
			grouped = false;
		}

		if(sorts != null) {
			if(grouped) {
				// All sort columns are applied to one GroupedSortFilter in field order.
				table = new GroupedSortFilter((GroupedTable) table);

				for(int i = 0; i < sorts.length; i++) {
					((GroupedSortFilter) table).setSortInfo(sorts[i], asc[i]);
				}
			}
			else if(table instanceof CrossTabFilter && 
				    sorts.length > 0 && asc.length > 0) 
			{
				// A crosstab is sorted only by the first sort column; the rest are not used.
				table = new CrossTabSortFilter(
					(CrossTabFilter) table, sorts[0], asc[0]);
			}
			else {
				table = new SortFilter(table, sorts, asc);
			}
		}

		return table;
	}

	/**
	 * Create the column filter. It will project and sort the query returned
	 * table lens and return a new table lens.
	 */
	public TableLens createFilter(TableLens table, ReportSheet sheet) {
		int[] cols = new int[0];
		List cols0 = new ArrayList();

		// Row 0 is read as the header row, so an empty table is returned untouched.
		if(!table.moreRows(0)) {
			return table;
		}

		for(int col = 0; col < table.getColCount(); col++) {
			Object val = table.getObject(0, col);
			String name = table.getColumnIdentifier(col); // null for aggr
			boolean isNull = (val == null || val.equals(""));
			// field header does not equals the column name or label if
			// the processing listener has changed the column order, or when
			// duplicate names are encountered. It may cause the wrong field
			// is selected, resulting incorrect result.
			String label = isNull ? "Column [" + col + "]" : val.toString();

			// Each table column is kept only if the first field it matches is visible. The output
			// follows table order, not field order.
			for(int i = 0; i < getFieldCount(); i++) {
				Field field = getField(i);
				String head = Util.getFieldHeader(field);
				boolean match = name != null && name.equals(head) ||
					label.equals(head);

				if(!match) {
					// field header does not equals column name
					// is the case of preview binding for intermediate SQL query
					// column header is column.N where N is index of column
					int idx = label.lastIndexOf(".");

					if(idx > 0) {
						String sub = label.substring(idx + 1);
						boolean allDigits = sub.length() > 0;

						for(int k = 0; k < sub.length(); k++) {
							char ch = sub.charAt(k);

							if(!Character.isDigit(ch)) {
								allDigits = false;
								break;
							}
						}

						if(allDigits) {
							String sub2 = label.substring(0, idx);
							match = sub2.equals(head);
						}
					}
				}

				if(match) {
					if(field.isVisible()) {
						cols0.add(new Integer(col));
					}

					break;
				}
			}
		}

		// When fields are bound but none matches, cols is empty and the table is mapped with an
		// empty column list.
		if(cols0.size() > 0 || getFieldCount() > 0) {
			// cols0 is ascending and has no repeats, so equal counts mean the identity mapping and
			// no map filter is needed.
			boolean keepAll = cols0.size() == table.getColCount();
			cols = new int[cols0.size()];

			for(int i = 0; i < cols.length; i++) {
				cols[i] = ((Integer) cols0.get(i)).intValue();
			}

			if(!keepAll) {
				if(table instanceof GroupedTable) {
					table = new GroupedColumnMapFilter((GroupedTable) table,
						cols);
				}
				else {
					table = new ColumnMapFilter(table, cols);
				}
			}
		}
		
		// distinct the binding table if required
		if(isDistinct() && !(table instanceof GroupedTable) &&
		   !(table instanceof TableSummaryFilter) && 
		   !(table instanceof CrossTabFilter)) 
		{
			// Distinct is not applied to grouped, summary or crosstab tables.
			table = new DistinctTableLens(table, null, true);
		}

		return table;
	}

	/**
	 * Get an enumeration of all columns in this format.
	 * @return enumeration of all columns in this format.
	 */
	public Enumeration getFields() {
		return new RemovableEnumeration() {
			public boolean hasMoreElements() {
				// pos is advanced here, so hasMoreElements must be called exactly once before each
				// nextElement. Calling it twice skips an element.
				return ++pos < info.getAttributeCount();
			}

			public Object nextElement() {
				return info.getAttribute(pos);
			}

			public Object removeElement() {
				DataRef col = info.getAttribute(pos);
				info.removeAttribute(col);
				// Stepping back lets the next hasMoreElements land on the element that shifted
				// into the removed slot.
				pos--; // cursor back one
				return col;
			}

			int pos = -1;
		};
	}

	/**
	 * Get the number of fields in this format.
	 */
	public int getFieldCount() {
		return info.getAttributeCount();
	}

	/**
	 * Get an enumeration of all columns in this format used by query.
	 * @return enumeration of all columns in this format.
	 */
	public Enumeration getQueryFields() {
		return new RemovableEnumeration() {
			public boolean hasMoreElements() {
				return ++pos < queryInfo.getAttributeCount();
			}

			public Object nextElement() {
				return queryInfo.getAttribute(pos);
			}

			public Object removeElement() {
				DataRef col = queryInfo.getAttribute(pos);
				queryInfo.removeAttribute(col);
				pos--; // cursor back one
				return col;
			}

			int pos = -1;
		};
	}

	/**
	 * Check if contains the field with the same field name.
	 * @return the field if this format already contains the specified
	 * field; otherwise null.
	 */
	public Field contains(Field column) {
		if(column == null) {
			// A null argument returns null.
			return column;
		}

		for(int i = 0; i < info.getAttributeCount(); i++) {
			// Every attribute in info is cast to Field; any other DataRef throws
			// ClassCastException.
			Field col = (Field) info.getAttribute(i);

			if(col.equals(column)) {
				return col;
			}
		}

		return null;
	}

	/**
	 * Find the index of a field in the format.
	 * @param field the specified field to search for.
	 * @return the index of the matching field if present, otherwise -1.
	 */
	public int find(Field field) {
		for(int i = 0; i < info.getAttributeCount(); i++) {
			Field col2 = (Field) info.getAttribute(i);

			if(col2.equals(field)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the i-th column.
	 * @param i index.
	 * @return the i-th column.
	 */
	public Field getField(int i) {
		return (Field) info.getAttribute(i);
	}

	/**
	 * Set the field at specified index to the specified column.
	 * @param idx index.
	 * @param column specified column.
	 */
	public void setField(int idx, Field column) {
		info.setAttribute(idx, column);
	}

	/**
	 * Add a column to the i-th position.
	 * @param i column index.
	 * @param column the specified column.
	 */
	public void addField(int i, Field column) {
		info.addAttribute(i, column);
	}

	/**
	 * Add a column to the end of the format columns.
	 * @param column the specified column.
	 */
	public void addField(Field column) {
		info.addAttribute(column);
	}

	/**
	 * Remove a field.
	 */
	public void removeField(int i) {
		info.removeAttribute(info.getAttribute(i));
	}

	/**
	 * Exchange the order of two fields.
	 * @param idx1 index of left field.
	 * @param idx2 index of right field.
	 */
	public void exchangeField(int idx1, int idx2) {
		Vector cols = new Vector();

		for(int i = 0; i < info.getAttributeCount(); i++) {
			cols.add(info.getAttribute(i));
		}

		// The swap rebuilds the whole selection through clear and addAttribute instead of swapping
		// in place.
		DataRef col1 = info.getAttribute(idx1);
		cols.set(idx1, info.getAttribute(idx2));
		cols.set(idx2, col1);
		info.clear();

		for(int i = 0; i < cols.size(); i++) {
			info.addAttribute((DataRef) cols.get(i));
		}
	}

	/**
	 * Set the row of the specified entity is all selected or not.
	 * @param entity the entity full name.
	 * @param all return all rows if true.
	 */
	public void setAllRows(String entity, boolean all) {
		if(all) {
			// allRows is a set, so adding an entity twice has no effect. A null entity can be
			// stored, but isAllRows(null) still returns false.
			allRows.add(entity);
		}
		else {
			allRows.remove(entity);
		}
	}

	/**
	 * Check if return all rows for the specified entity or not.
	 */
	public boolean isAllRows(String entity) {
		return entity != null && allRows.contains(entity);
	}

	/**
	 * Check if this is select distinct rows.
	 */
	public boolean isDistinct() {
		return "true".equals(getProperty("distinct"));
	}

	/**
	 * Set if this is select distinct rows.
	 */
	public void setDistinct(boolean distinct) {
		setProperty("distinct", distinct + "");
	}

	/**
	 * Get all the variables in this data attributes.
	 */
	public Enumeration getAllVariables() {
		return new Vector().elements(); // empty enumeration
	}

	/**
	 * Replace all the variables in this data attributes with the values
	 * in the specified var table.
	 * @param vt specified variable table to perform the replacement.
	 */
	public void replaceVariables(VariableTable vt) {
		// nothing
	}

	/**
	 * Write the object properties.
	 */
	protected void writeAttributes(PrintWriter writer) {
	}

	/**
	 * Write the contents in xml format.
	 * @param writer print writer.
	 */
	protected void writeContents(PrintWriter writer) {
		// info is written before queryInfo because parseContents reads them back by position.
		info.writeXML(writer);
		queryInfo.writeXML(writer);
		hiddens.writeXML(writer);

		Iterator iter = allRows.iterator();
		writer.println("<allRows>");

		while(iter.hasNext()) {
			String entity = (String) iter.next();
			// Entity names are escaped so they are valid inside the XML attribute.
			writer.println("<entity name=\"" + Tool.escape(entity) + "\"/>");
		}

		writer.println("</allRows>");
	}

	/**
	 * Parse the xml element.
	 */
	protected void parseAttributes(Element elem) throws Exception {
	}

	/**
	 * Parse the contents in xml format.
	 * @param elem xml element.
	 */
	protected void parseContents(Element elem) throws Exception {
		NodeList nlist = Tool.getChildNodesByTagName(elem, "ColumnSelection");

		if(nlist.getLength() > 0) {
			// The first ColumnSelection element is parsed into info and the second into queryInfo,
			// reusing the existing objects.
			getColumnSelection().parseXML((Element) nlist.item(0));
		}

		if(nlist.getLength() > 1) {
			queryInfo.parseXML((Element) nlist.item(1));
		}

		nlist = Tool.getChildNodesByTagName(elem, hiddens.getName());

		if(nlist.getLength() > 0) {
			hiddens.parseXML((Element) nlist.item(0));
		}

		// remember whether to select all rows
		nlist = Tool.getChildNodesByTagName(elem, "allRows");

		if(nlist.getLength() > 0) {
			Element rele = (Element) nlist.item(0);
			NodeList items = Tool.getChildNodesByTagName(rele, "entity");

			for(int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String entity = Tool.getAttribute(item, "name");
				// Parsed entities are added to the current set; existing entries are not cleared
				// first.
				allRows.add(entity);
			}
		}
	}

	/**
	 * Get the useless columns. This is the difference between the
	 * queryInfo and info. The typically reason for it to be not empty
	 * is because the query info may contain some columns removed from
	 * columnselection, therefore, should not be used when constructing
	 * a new filter. Also, return the expressions for which the corresponding
	 * columns exist in the current data source.
	 */
	public ColumnSelection getUselessColumns() {
		// we don't care about order. the queryInfo should contain
		// all the columns regardless.
		ColumnSelection useless = (ColumnSelection) queryInfo.clone();

		// The loop runs backwards because removing an entry shifts the ones after it.
		for(int i = useless.getAttributeCount() - 1; i >= 0; i--) {
			DataRef col = useless.getAttribute(i);
			int idx = info.indexOfAttribute(col);
			DataRef col2 = null;

			if(idx >= 0) {
				col2 = info.getAttribute(idx);

				// do not remove expression columns even
 				// if they exist in the original selection. Since the expression
				// column may be the result of the intermediate query which
				// generates a different result than the original one. For
				// example, 'Case When .. Then .. Else' is translated to
				// 'Select .. From .. Where ..' sql. As a result, we must
				// always preserve expression columns to make sure the user
				// will see the correct result for that column
				if(col2.isExpression()) {
					col2 = null;
				}
			}

			// Columns also in info are dropped unless info's copy is an expression. What remains
			// is query-only columns plus expressions.
			if(col2 != null) {
				useless.removeAttribute(col);
			}
		}

		return useless;
	}

	/**
	 * Deep clone an object.
	 */
	public Object clone() {
		ColumnSelectionAttr attr = (ColumnSelectionAttr) super.clone();
		// The selections and the entity set are copied, so the clone can be edited without
		// touching this object.
		attr.info = (ColumnSelection) info.clone();
		attr.queryInfo = (ColumnSelection) queryInfo.clone();
		attr.hiddens = (ColumnSelection) hiddens.clone();
		attr.allRows = (HashSet) allRows.clone();
		return attr;
	}

	/**
	 * The other is the same if the columns are same (must not only selections).
	 * (text not used). This method requires that the clone can return an
	 * exact deep clone so that an equals method can return true.
	 */
	public boolean equals(Object other) {
		if(! (other instanceof ColumnSelectionAttr)) {
			return false;
		}

		ColumnSelectionAttr attr = (ColumnSelectionAttr) other;

		// Only info is compared, by field equality and visibility in order. queryInfo and allRows
		// are ignored.
		if(info.getAttributeCount() != attr.info.getAttributeCount()) {
			return false;
		}

		for(int i = 0; i < info.getAttributeCount(); i++) {
			Field col1 = getField(i);
			Field col2 = attr.getField(i);

			if(!col1.equals(col2) || col1.isVisible() != col2.isVisible()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Create a DataAttr. If embedded, this may create proxy.
	 * The proxy object can be passed to client directly.
	 */
	public DataAttr createEmbeddedDataAttr() {
		ColumnSelectionAttr attr2 = (ColumnSelectionAttr) clone();

		for(int i = 0; i < attr2.info.getAttributeCount(); i++) {
			Field col = (Field) attr2.info.getAttribute(i);
			// Embedded fields replace entries in the clone's selection, not in this object's.
			attr2.info.setAttribute(i, col.createEmbeddedField());
		}

		return attr2;
	}

	/**
	 * Check if it's used for multi-sheet join.
	 */
	public boolean isJoin() {
		return msj;
	}

	/**
	 * Design time props, passed from DataAttrVisitor, not saved.
	 */
	public void setJoin(boolean join) {
		this.msj = join;
	}

	/**
	 * Check if post processing.
	 */
	public boolean isPost() {
		return post;
	}

	/**
	 * Get the bound columns left out of the selection.
	 */
	public ColumnSelection getHiddens() {
		return hiddens;
	}

	/**
	 * Set the bound columns left out of the selection.
	 */
	public void setHiddens(ColumnSelection hiddens) {
		this.hiddens = hiddens;
	}

	/**
	 * Set post processing property.
	 */
	public void setPost(boolean post) {
		this.post = post;
	}
	
	private ColumnSelection info = new ColumnSelection();
	private ColumnSelection queryInfo = new ColumnSelection();
	private ColumnSelection hiddens = new ColumnSelection("hiddens");
	private HashSet allRows = new HashSet();
	/**
	 * Design-time flags are transient and are not written by writeContents, so they reset after
	 * serialization or parsing.
	 */
	private transient boolean msj;
	private transient boolean post;
}
