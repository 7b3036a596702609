/*
 * Modal export dialog that places a file chooser above a format combo box. showDialog clears the
 * previous result, shows the dialog and returns the file approved in the chooser, or null if the
 * chooser was cancelled. getSelectedFormat turns the combo position into a numeric format code.
 */
package fendato.sree.viewer;

import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ExportDialog, file/format chooser related to report export.
 *
 */
public class ExportDialog extends JDialog {
	public File showDialog(String title) {
		setTitle(title);
		// This reset means a reused dialog that is cancelled returns null rather than the last
		// file chosen.
		selected = null;
		Tool.show(this);

		return selected;
	}

	public ExportDialog(Window owner) {
		super(Common2D.findFrame(owner));

		filed.setApproveButtonText(catalog.getString("Export"));

		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(filed, BorderLayout.CENTER);

		JPanel selectP = new JPanel();
		selectP.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		selectP.add(new JLabel(catalog.getString("Export File Type") + ":"));
		selectP.add(formatCB);
		getContentPane().add(selectP, BorderLayout.SOUTH);
	}

	// get the format the user has selected
	public int getSelectedFormat() {
		return formatOps[formatCB.getSelectedIndex()];
	}

	private Catalog catalog = Catalog.getCatalog();
	/**
	 * formatStrs, formatOps and exts are parallel arrays indexed by combo position. For example,
	 * position 1 maps to code 1003 and extension "xls".
	 */
	private String[] formatStrs = new String[] {
		catalog.getString("Report"),
		catalog.getString("Excel"),
		catalog.getString("RTF"),
		catalog.getString("RTF_LAYOUT"),
		catalog.getString("CSV"),
		catalog.getString("HTML"),
		catalog.getString("HTML_BUNDLE"),
		catalog.getString("HTML_BUNDLE_NO_PAGINATION"),
		catalog.getString("SVG")
	};
	private int[] formatOps = new int[] {
		2, 1003, 4, 6,
		3, 5, 7, 12,
		8
	};
	private String[] exts = new String[] {
		"xml", "xls", "rtf", "rtf", "csv", "html", "html", "html", "svg"
	};
	private File selected = null;
	private JComboBox formatCB = new JComboBox(formatStrs);

	private JFileChooser filed = new JFileChooser() {
		@Override
		public void approveSelection() {
			selected = filed.getSelectedFile();

			int idx = formatCB.getSelectedIndex();

			if (idx >= 0) {
				String ext = exts[idx];
				// add default file extension if it's not provided
				if (selected.getName().lastIndexOf('.') < 0) {
					selected = new File(selected.getPath() + "." + ext);
				}
			}

			dispose();
		}

		@Override
		public void cancelSelection() {
			dispose();
		}
	};
}
