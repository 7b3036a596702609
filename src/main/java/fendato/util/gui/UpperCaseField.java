package fendato.util.gui;

import fendato.util.internal.JTextField2;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * UpperCaseField is a text field which automatically converts any
 * input to upper case characters.
 */
public class UpperCaseField extends JTextField2 {
	public UpperCaseField(int size) {
		super(size);
	}

	protected Document createDefaultModel() {
		return new UpperCaseDocument();
	}

	static class UpperCaseDocument extends PlainDocument {
		/**
		 * Insert a string into the document.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			// A null insert is ignored.
			if(str == null) {
				return;
			}

			// Characters are converted one at a time, so the length never changes and the insert
			// offsets stay valid.
			char[] upper = str.toCharArray();

			for(int i = 0; i < upper.length; i++) {
				upper[i] = Character.toUpperCase(upper[i]);
			}

			super.insertString(offs, new String(upper), a);
		}
	}
}
