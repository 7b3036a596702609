/*
 * Draws the grouping list so that the fields of each multi-field group share a background color
 * from GroupPane.colors, darker when selected. Single-field groups keep the default look, and the
 * palette is taken in groupCols order, wrapping around.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.HierField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class GroupCellRenderer extends DefaultListCellRenderer {
	GroupCellRenderer(GroupPane pane) {
		this.groupPane = pane;
	}

	public Component getListCellRendererComponent(JList list, Object value,
												  int index, boolean select,
												  boolean focus) {
		Component comp = super.getListCellRendererComponent(list, value,
												  index, select, focus);
		// Counts the multi-field groups that come before the one holding this value. For example,
		// groups [A],[B,C],[D,E] give B and C colors[0], and D and E colors[1].
		int ccolor = 0;

		for(int i = 0; i < groupPane.groupCols.size(); i++) {
			HierField col = (HierField) (groupPane.groupCols.elementAt(i));

			int j = 0;
			for(; j < col.size(); j++) {
				if(col.fieldAt(j).equals(value))
					break;
			}

			if(j == col.size()) {
				if(col.size() > 1)
					ccolor++;
				continue;
			}

			// multi-field groups get a distinct background color
			if(col.size() > 1) {
				Color c = GroupPane.colors[ccolor%GroupPane.colors.length];
				if(select)
					comp.setBackground(c.darker());
				else
					comp.setBackground(c);

				ccolor++;
			}
		}

		return comp;
	}

	private final GroupPane groupPane;
}
