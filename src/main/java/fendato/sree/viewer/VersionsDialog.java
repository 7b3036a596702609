/*
 * Shows a modal dialog that lists the given versions in a four-column table (version, format,
 * creation date, comment) and records the user's choice in the field ver. showDialog builds the
 * dialog, shows it through Tool.show and then returns ver, which the OK listener sets and which
 * stays null when the user cancels or closes the window. When all is true, an "All Versions" check
 * box is added, and picking any row after the first asks for confirmation because earlier versions
 * are deleted too.
 */
package fendato.sree.viewer;

import fendato.sree.store.VersionInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.internal.Common2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * This class implements a dialog for select a report version.
 */
class VersionsDialog extends JDialog {
	/**
	 * Show a version selection dialog box.
	 * @return		version name.
	 */
	public static String showDialog(Window parent, VersionInfo[] vers, boolean all) {
		VersionsDialog dialog = new VersionsDialog(parent, vers, all);
		Tool.show(dialog);
		// Null here means the dialog was cancelled or closed, or OK was pressed with no row
		// selected.
		return dialog.ver;
	}

	/**
	 * Create a version selection dialog.
	 */
	public VersionsDialog(Window parent, VersionInfo[] vers, boolean all) {
		super(Common2D.findFrame(parent));
		this.vers = vers;
		this.all = all;

		setTitle(Catalog.getString("Select a Version"));
		setModal(true);
		getContentPane().setLayout(new BorderLayout());

		verlist = new JTable(new VersionModel());
		verlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JComponent sp = new JScrollPane(verlist);
		sp.setPreferredSize(new Dimension(500, 300));

		// Auto resize is off so the preferred widths below are kept; they add up to 60+100+170+250
		// = 580 pixels, wider than the 500 pixel scroll pane, so the table scrolls sideways.
		verlist.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumnModel model = verlist.getColumnModel();

		model.getColumn(0).setPreferredWidth(60);
		model.getColumn(1).setPreferredWidth(100);
		model.getColumn(2).setPreferredWidth(170);
		model.getColumn(3).setPreferredWidth(250);

		JPanel left = new JPanel();
		left.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
		left.add(new JLabel(Catalog.getString("Select a version") + ":  "));

		// The check box is only placed in the dialog in "all" mode; otherwise it is never shown
		// and so cannot be selected.
		if(all) {
			left.add(allCB);
		}

		getContentPane().add(left, BorderLayout.NORTH);
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.add(okB);
		okB.addActionListener(okListener);
		JButton cancelB;
		buttons.add(cancelB = new JButton(Catalog.getString("Cancel")));
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		getContentPane().add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// A checked "All Versions" box wins over any row selection and yields the literal
			// "All".
			if(allCB.isSelected()) {
				ver = "All";
			}
			else {
				int row = verlist.getSelectedRow();

				// Answering anything but Yes returns before dispose, so the dialog stays open for
				// another choice.
				if(row > 0 && all) {
					String msg = "All prior versions will be deleted too, proceed?";
					int res = JOptionPane.showConfirmDialog(VersionsDialog.this,
						Catalog.getString(msg), Catalog.getString("Confirm"),
						JOptionPane.YES_NO_OPTION);

					if(res != JOptionPane.YES_OPTION) {
						return;
					}
				}

				// With no selection getSelectedRow gives -1, so ver stays null even though the
				// dialog still closes.
				if(row >= 0) {
					ver = vers[row].getVersion();
				}
			}

			dispose();
		}
	};

	/**
	 * Version list model.
	 */
	class VersionModel extends AbstractTableModel {
		public int getColumnCount() {
			return 4;
		}

		public int getRowCount() {
			return vers.length;
		}

		public Object getValueAt(int row, int col) {
			VersionInfo info = vers[row];

			switch(col) {
			case 0: return info.getVersion();
			// Type codes missing from typemap show as an empty cell.
			case 1: return info.getType() != null ? typemap.get(info.getType()) : null;
			case 2: return info.getCreationDate();
			case 3: return info.getComment();
			}

			return null;
		}

		public String getColumnName(int col) {
			switch(col) {
			case 0: return Catalog.getString("Version");
			case 1: return Catalog.getString("Format");
			case 2: return Catalog.getString("Creation Date");
			case 3: return Catalog.getString("Comment");
			}

			return null;
		}
	}

	JButton okB = new JButton(Catalog.getString("OK"));
	JTable verlist; // version list
	VersionInfo[] vers; // versions
	String ver = null;
	JCheckBox allCB = new JCheckBox(Catalog.getString("All Versions"));
	boolean all = false;
	static Hashtable typemap = new Hashtable();

	static {
		typemap.put("xgm", "Generated Report");
		typemap.put("xsr", "XML");
		typemap.put("pdf", "PDF");
		typemap.put("xls", "Excel");
		typemap.put("rtf", "RTF");
		typemap.put("html", "HTML");
		typemap.put("csv", "CSV");
	}
}
