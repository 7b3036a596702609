/*
 * Lays out a form's fields as a grid in which each field uses two adjacent columns, the even one
 * for its label and the odd one for its value. Every per-cell query recomputes the field index as
 * row times fields-per-row plus col/2 and returns null or zero once that index passes the last
 * field. There are no header or trailer rows or columns, and cells cannot be written.
 */
package fendato.report.internal.table;

import fendato.report.FormLens;
import fendato.report.StyleConstants;
import fendato.report.lens.AbstractTableLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

/**
 * The <tt>FormTable</tt> class adapts a <tt>FormLens</tt> to the
 * <tt>TableLens</tt> interface. Each form field takes two columns,
 * one for its label and one for its value.
 */
public class FormTable extends AbstractTableLens
	implements StyleConstants
{
	/**
	 * Creates a new instance of FormTable.
	 *
	 */
	public FormTable(FormLens form) {
		this.form = form;
	}
	
	/**
	 * Returns the form associated with this object.
	 *
	 */
	public FormLens getForm() {
		return this.form;
	}

	// @return     the number of rows needed to hold all the fields.
	public int getRowCount() {
		// Rounds up so a partly filled last row still counts; e.g. 7 fields at 3 per row gives
		// ceil(2.33) = 3 rows.
		return (int) Math.ceil(form.getFieldCount() / ((double) form
			.getFieldPerRow()));
	}

	public int getColCount() {
		return 2 * form.getFieldPerRow();
	}

	public int getHeaderRowCount() {
		return 0;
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

	public int getRowHeight(int row) {
		return -1;
	}

	public int getColWidth(int col) {
		return form.getWidth(col);
	}

	public Class getColType(int col) {
		// With no header rows this samples row 0; an empty cell falls back to String.
		Object obj = getObject(getHeaderRowCount(), col);
		return obj == null? String.class : obj.getClass();
	}

	public Color getRowBorderColor(int row, int col) {
		return Color.black;
	}

	public Color getColBorderColor(int row, int col) {
		return Color.white;
	}

	public int getRowBorder(int row, int col) {
		// Only value cells that hold a field get the form's underline; e.g. 5 fields at 2 per row,
		// row 2 col 3 maps to field 5 and gets 0.
		return row * form.getFieldPerRow() + col / 2 < form.getFieldCount() 
			&& row >= 0 && col % 2 == 1? form.getUnderline() : 0;
	}

	public int getColBorder(int row, int col) {
		return 0;
	}

	public Insets getInsets(int row, int col) {
		// Label cells get a right inset of 4 rather than 2.
		return (col % 2 == 0) ? new Insets(2, 2, 0, 4) : new Insets(2, 2, 0, 2);
	}

	public Dimension getSpan(int row, int col) {
		return null;
	}

	// label columns and field columns use different alignments
	public int getAlignment(int row, int col) {
		return (col % 2) == 0? 36 : 33;
	}

	public Font getFont(int row, int col) {
		// E.g. 3 fields per row, row 1 col 4 maps to field 5, and the even column selects its
		// label font.
		int curr = row * form.getFieldPerRow() + col / 2;
		return curr < form.getFieldCount() 
			? (col % 2 == 0 
			? form.getLabelFont(curr)
			: form.getFont(curr))
			: null;
	}

	public boolean isLineWrap(int row, int col) {
		return false;
	}

	public Color getForeground(int row, int col) {
		int curr = row * form.getFieldPerRow() + col / 2;
		return curr < form.getFieldCount() ? 
			(col % 2 == 0 ? 
			form.getLabelForeground(curr) : 
			form.getForeground(curr)) : null;
	}

	public Color getBackground(int row, int col) {
		int curr = row * form.getFieldPerRow() + col / 2;
		return curr < form.getFieldCount() ? 
			(col % 2 == 0 ? 
			form.getLabelBackground(curr) : 
			form.getBackground(curr)) : null;
	}

	public Object getObject(int row, int col) {
		int curr = row * form.getFieldPerRow() + col / 2;
		return curr < form.getFieldCount() ? 
			(col % 2 == 0 ? form.getLabel(curr) : 
			form.getField(curr)) : null;
	}

	public void setObject(int row, int col, Object value) {
		// Any write fails, so the table is read-only.
		throw new RuntimeException("Not implemented method: setObject");
	}
	
	FormLens form;
}
