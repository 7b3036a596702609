package fendato.report.internal;

import fendato.report.FormElement;
import fendato.report.FormLens;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.table.FormTable;
import fendato.report.lens.AttributeFormLens;
import fendato.report.lens.DefaultFormLens;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Font;

/**
 * FormElementDef defines a form element in a report sheet.
 * A form is a array of labels and fields. Order of the fields
 * are in left-to-right, and top-to-down order. Default number
 * of fields per row is 2.
 */
public class FormElementDef extends TableElementDef implements FormElement,
															   Tabular
{
	/**
	 * Create an element with forms.
	 */
	public FormElementDef(ReportSheet report, FormLens form) {
		// The 5x5 table is only a placeholder; it is replaced right away by a FormTable built on
		// the form lens.
		super(report, new DefaultTableLens(5, 5));
		// The form is wrapped so label colors, fonts and underline are stored on this element's
		// lens.
		this.form = new AttributeFormLens(form);
		setTable(new FormTable(this.form));
	}

	/**
	 * Create an element with forms.
	 */
	public FormElementDef(ReportSheet report) {
		this(report, 1, 2);
	}

	/**
	 * Create an element with forms.
	 */
	public FormElementDef(ReportSheet report, int rows, int fieldsPerRow) {
		// Field count is rows times fields per row; the defaults 1 and 2 give 2 fields.
		this(report, new DefaultFormLens(rows * fieldsPerRow));
		form.setFieldPerRow(fieldsPerRow);
	}

	/**
	 * Update the data of this element.
	 */
	public void setData(TableLens data) {
		DefaultFormLens rdata = new DefaultFormLens();

		// Forces every row to load so getRowCount() is final. Column 0 supplies labels and column
		// 1 supplies fields, so data needs at least two columns.
		data.moreRows(Integer.MAX_VALUE);

		rdata.setFieldCount(data.getRowCount());

		for(int i = 0; i < data.getRowCount(); i++) {
			rdata.setLabel(i, data.getObject(i, 0));
			rdata.setField(i, data.getObject(i, 1));
		}

		setForm(rdata);
	}

	/**
	 * Set the form lens.
	 * @param form form lens of this element.
	 */
	public void setForm(FormLens form) {
		// Skips passing the element's own lens back into itself.
		if(form != this.form) {
			this.form.setForm(form);
		}
	}

	/**
	 * Get the form lens of this form.
	 */
	public FormLens getForm() {
		return form;
	}

	/**
	 * Check if the form is embedded.
	 */
	public boolean isEmbedded() {
		return embed;
	}

	/**
	 * Set whether the form is embedded.
	 */
	public void setEmbedded(boolean embed) {
		this.embed = embed;
	}

	/**
	 * Check if the embedded width is used.
	 */
	public boolean isEmbedWidth() {
		return fixWidth;
	}

	/**
	 * Set whether the embedded width is used.
	 */
	public void setEmbedWidth(boolean fw) {
		fixWidth = fw;
	}

	/**
	 * Change the layout mode.
	 * @param layout the layout mode.
	 */
	public void setLayout(int layout) {
		super.setLayout(layout);

		// Only layout values 0 through 4 touch the column widths; other values leave them as they
		// are.
		switch(layout) {
		case 1:
		case 3:
		case 4:
		case 0:
		case 2:
			setEmbedWidth(false);
			setFixedWidths(null);
			break;
		}
	}

	/**
	 * Get the foreground color for the labels.
	 */
	public Color getLabelForeground() {
		// The first field's label color stands for all labels; null when the form has no fields.
		return form.getFieldCount() > 0 ? form.getLabelForeground(0) : null;
	}

	/**
	 * Set the foreground color for the labels.
	 */
	public void setLabelForeground(Color color) {
		form.setLabelForeground(color);
	}

	/**
	 * Get the font for the labels.
	 */
	public Font getLabelFont() {
		return form.getFieldCount() > 0 ? form.getLabelFont(0) : null;
	}

	/**
	 * Set the font for the labels.
	 */
	public void setLabelFont(Font font) {
		form.setLabelFont(font);
	}

	/**
	 * Get the underline field index.
	 */
	public int getUnderline() {
		return form.getUnderline();
	}

	/**
	 * Set the underline field index.
	 */
	public void setUnderline(int field) {
		form.setUnderline(field);
	}

	/**
	 * Set the width of all columns. Set to null to use column widths
	 * in the base data table.
	 */
	public void setFixedWidths(int[] widths) {
		// Any call, including one with null, marks the embedded width as used.
		super.setFixedWidths(widths);
		setEmbedWidth(true);
	}

	/**
	 * Get description string.
	 */
	public String toString() {
		return getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
	}

	/**
	 * Get the element type.
	 * @return the element type.
	 */
	public String getType() {
		return "Form";
	}

	/**
	 * Set the key of the localized text of a form label.
	 */
	public void setTextID(String label, String id) {
		textIDs.put(label, id);
	}

	/**
	 * Get the key of the localized text of a form label, null if none.
	 */
	public String getTextID(String label) {
		return (String) textIDs.get(label);
	}

	/**
	 * Clone this element.
	 */
	public Object clone() {
		try {
			// The clone gets its own lens copy and a new FormTable on it, so edits to the clone do
			// not reach this element.
			AttributeFormLens form = this.form;
			FormElementDef fld = (FormElementDef) super.clone();
			fld.form = (AttributeFormLens) form.clone();
			fld.setTable(new FormTable(fld.form));
			fld.textIDs = (java.util.Hashtable) textIDs.clone();

			return fld;

		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return null;
	}

	private AttributeFormLens form;
	private boolean embed = true;
	private boolean fixWidth = false;
	private java.util.Hashtable textIDs = new java.util.Hashtable();

}
