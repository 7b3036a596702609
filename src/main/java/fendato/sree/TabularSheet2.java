/*
 * Offers the same form element builders as the style sheet variant, but each method also takes a
 * row and a column. It places the finished definition into that cell through the inherited
 * addElement(row, col, element). Each definition is constructed with this tabular sheet as its
 * first argument. Optional settings such as the image resource, rows and columns are applied
 * before the element is placed.
 */
package fendato.sree;

import fendato.report.TabularSheet;

/**
 * Tabular sheet with methods for adding form elements (buttons, check boxes,
 * choices, text fields and similar) to a cell of the report.
 */
public class TabularSheet2 extends TabularSheet {
	public void addButton(int row, int col, String name, String label, String caption) {
		addElement(row, col, new fendato.report.internal.ButtonElementDef(this, name, label, caption));
	}

	public void addImageButton(int row, int col, String name, String label, String image) {
		fendato.report.internal.ImageButtonElementDef imgbtn =
			new fendato.report.internal.ImageButtonElementDef(this, name, label);
		// The image resource is set after construction and before the button is placed in the
		// cell.
		imgbtn.setResource(image);
		addElement(row, col, imgbtn);
	}

	public void addCheckBox(int row, int col, String name, String label, String caption, boolean selected) {
		addElement(row, col, new fendato.report.internal.CheckBoxElementDef(this, name, label, caption, selected));
	}

	public void addRadioButton(int row, int col, String name, String label, String caption, boolean selected, String group) {
		addElement(row, col, new fendato.report.internal.RadioButtonElementDef(this, name, label, caption, selected, group));
	}

	public void addChoiceElement(int row, int col, String name, String label, String caption, String[] list) {
		addElement(row, col, new fendato.report.internal.ChoiceElementDef(this, name, label, caption, list));
	}

	public void addDateCombo(int row, int col, String name, String label, java.util.Date date) {
	    addElement(row, col, new fendato.report.internal.DateComboElementDef(this, name, label, date));
	}

	public void addTextField(int row, int col, String name, String label, String text, int cols) {
		fendato.report.internal.TextFieldElementDef f =
			new fendato.report.internal.TextFieldElementDef(this, name, label, text);
		// The column width is set before placement, because the constructor takes only the sheet,
		// name, label and text.
		f.setCols(cols);
		addElement(row, col, f);
	}

	public void addTextArea(int row, int col, String name, String label, String text, int rows, int cols) {
		fendato.report.internal.TextAreaElementDef f =
			new fendato.report.internal.TextAreaElementDef(this, name, label, text);
		// Rows and columns are set on the definition before it is put into the cell at row, col.
		f.setRows(rows);
		f.setCols(cols);
		addElement(row, col, f);
	}
}
