package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.uql.XNode;

/**
 * Tree node for model field.
 */
public class FieldNode extends XNode {
	/**
	 * Constructor.
	 */
	public FieldNode(Field field) {
		setName(field.getName());
		// The node keeps the field itself as its value; its name comes from the field.
		setValue(field);
	}

	public String toString() {
		return getName();
	}

	/**
	 * Generate and populate fields.
	 * @param columns current column list information.
	 */
	public static void populateFields(XNode top, ColumnInfo columns) {
		if(columns.size() > 0) {
			for(int i = 0; i < columns.size(); i++) {
				// Fields are added in column order.
				addField(top, columns.fieldAt(i));
			}
		}
	}

	/**
	 * Add field node to parent node.
	 * @param parent parent node.
	 * @param field new field.
	 */
	private static void addField(XNode parent, Field field) {
		// Unlike the style lists, hierarchies are kept nested: the HierField becomes a node whose
		// children are its member fields, recursively.
		if(field instanceof HierField) {
			HierField hier = (HierField) field;
			XNode node = new FieldNode(hier);

			parent.addChild(node);

			for(int i = 0; i < hier.size(); i++) {
				addField(node, hier.fieldAt(i));
			}
		}
		else {
			parent.addChild(new FieldNode(field));
		}
	}
}
