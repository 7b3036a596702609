/*
 * Provides convenience methods that build form element definitions (buttons, image buttons, check
 * boxes, radio buttons, choices, text fields, date combos and text areas) and append each one to
 * this style sheet through the inherited addElement. Every definition is constructed with this
 * sheet as its first argument. Any extra settings are applied to the definition before it is
 * added.
 */
package fendato.sree;

import fendato.report.StyleSheet;

/**
 * StyleSheet with methods for adding form elements (buttons, check boxes,
 * choices, text fields and similar) to a report.
 */
public class StyleSheet2 extends StyleSheet {
	public void addButton(String name, String label, String caption) {
		addElement(new fendato.report.internal.ButtonElementDef(this, name, label, caption));
	}

	public void addImageButton(String name, String label, String image) {
		// The image is applied with setResource after construction, since the constructor takes
		// only the sheet, name and label.
		fendato.report.internal.ImageButtonElementDef imgbtn =
			new fendato.report.internal.ImageButtonElementDef(this, name, label);
		imgbtn.setResource(image);
		addElement(imgbtn);
	}

	public void addCheckBox(String name, String label, String caption, boolean selected) {
		addElement(new fendato.report.internal.CheckBoxElementDef(this, name, label, caption, selected));
	}

	public void addRadioButton(String name, String label, String caption, boolean selected, String group) {
		addElement(new fendato.report.internal.RadioButtonElementDef(this, name, label, caption, selected, group));
	}

	public void addChoiceElement(String name, String label, String caption, String[] list) {
		addElement(new fendato.report.internal.ChoiceElementDef(this, name, label, caption, list));
	}

	public void addTextField(String name, String label, String text, int cols) {
		fendato.report.internal.TextFieldElementDef f =
			new fendato.report.internal.TextFieldElementDef(this, name, label, text);
		// The column width is set on the definition before it is handed to addElement.
		f.setCols(cols);
		addElement(f);
	}

	public void addDateCombo(String name, String label, java.util.Date date) {
	    addElement(new fendato.report.internal.DateComboElementDef(this, name, label, date));
	}

	public void addTextArea(String name, String label, String text, int rows, int cols) {
		fendato.report.internal.TextAreaElementDef f =
			new fendato.report.internal.TextAreaElementDef(this, name, label, text);
		// Rows and columns are both set before the text area is added, so the element reaches the
		// sheet fully configured.
		f.setRows(rows);
		f.setCols(cols);
		addElement(f);
	}
}
