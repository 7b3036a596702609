package fendato.sree.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that listens to its own controls. Every action, item, document, list-selection or text
 * event marks it changed and then calls setEnabled(). The flag is cleared only through
 * setChanged(false).
 */
public class ContentPane extends JPanel
	implements ActionListener, ItemListener, DocumentListener, ListSelectionListener, TextListener
{
	/**
	 * Initialize the component.
	 */
	public void init() {
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		changed = true;
		// The flag is set before this hook runs, so an override of setEnabled() already sees
		// isChanged() as true.
		setEnabled();
	}

	/**
	 * Invoked when an item has been selected or deselected by the user.
	 */
	public void itemStateChanged(ItemEvent e) {
		changed = true;
		setEnabled();
	}

	/**
	 * Gives notification that there was an insert into the document.
	 */
	public void insertUpdate(DocumentEvent e) {
		changed = true;
		setEnabled();
	}

	/**
	 * Gives notification that a portion of the document has been removed.
	 */
	public void removeUpdate(DocumentEvent e) {
		// A removal counts as new content, just like an insert.
		insertUpdate(e);
	}

	/**
	 * Gives notification that an attribute or set of attributes changed.
	 */
	public void changedUpdate(DocumentEvent e) {
		// Attribute-only changes also mark the pane changed.
		insertUpdate(e);
	}

	/**
	 * Gives notification that the list selection changed.
	 */
	public void valueChanged(ListSelectionEvent e) {
		changed = true;
		setEnabled();
	}

	/**
	 * Gives notification that the text value changed.
	 */
	public void textValueChanged(TextEvent e) {
		changed = true;
		setEnabled();
	}

	/**
	 * Check if the content pane has changed.
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Set whether the content pane has changed.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Set whether the pane is enabled.
	 */
	void setEnabled() {}
	
	// flag that there is new content in this pane
	protected boolean changed = false;
}
