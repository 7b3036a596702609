/*
 * A list cell renderer that shows each item as catalog-translated text and uses that text as the
 * list's tooltip.
 */
package fendato.util.gui;

import fendato.util.Catalog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Override the default class to display tooltip text.
 */

public class ToolTipListRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index, 
		boolean isSelected, boolean cellHasFocus)
	{
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, 
			isSelected, cellHasFocus);

		if(value != null)
		{
			label.setText(itemToString(value));
		}

		// The tooltip is set on the whole list, so it holds the text of the cell rendered last.
		list.setToolTipText(label.getText());

		return label;
	}

	/**
	 * Change the item string value.
	 */
	protected String itemToString(Object value) {
		Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);

		if(value != null) {
			String newValue = value.toString();
			int idx = newValue.lastIndexOf(".");
			// For "a.b.c", idx is 3, so "a.b" and "c" are translated separately and joined with a
			// dot. A leading dot at index 0 does not split the value.
			String pkg = (idx > 0) ? catalog.getString(newValue.substring(0, idx)) + "." : "";
			idx = (idx > 0) ? idx + 1 : 0;
		
			return pkg + catalog.getString(newValue.substring(idx));
		}
		else {
			return null;
		}
	}
}
