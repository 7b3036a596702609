/*
 * Modal dialog that asks whether a named file should be opened with a chosen application or saved.
 * showDialog builds the dialog, shows it and returns op: the application's absolute path, the
 * string "save", or null if the dialog was cancelled or closed. The radio buttons enable or
 * disable Browse, Browse stores the chosen program file in app, and OK checks that choice and then
 * sets op and disposes.
 */
package fendato.sree.viewer;

import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * LauncherDialog, file app/save related to viewer.
 *
 */
public class LauncherDialog extends JDialog {
	public static String showDialog(Window owner, String fname) {
		LauncherDialog dlg = new LauncherDialog(owner, fname);
		Tool.show(dlg);
		// op is set only by a successful OK, so Cancel, closing the window or an unfinished OK all
		// leave it null.
		return dlg.op;
	}

	public LauncherDialog(Window owner, String fname) {
		super(Common2D.findFrame(owner));

		setTitle(catalog.getString("Select an application"));
		setModal(true);
		getContentPane().setLayout(new BorderLayout());

		JPanel centerP = new JPanel();
		centerP.setLayout(new GridBagLayout());
		getContentPane().add(centerP, BorderLayout.CENTER);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		centerP.add(new JLabel(catalog.getString("viewer.launch.option",
			fname)), gbc);

		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.insets = new Insets(1, 10, 1, 1);
		gbc2.anchor = GridBagConstraints.WEST;
		centerP.add(appRB, gbc2);

		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.gridwidth = GridBagConstraints.REMAINDER;
		centerP.add(browseB, gbc3);

		GridBagConstraints gbc4 = new GridBagConstraints();
		gbc4.gridwidth = GridBagConstraints.REMAINDER;
		gbc4.anchor = GridBagConstraints.WEST;
		gbc4.insets = new Insets(1, 10, 1, 1);
		centerP.add(saveRB, gbc4);

		GridBagConstraints gbc5 = new GridBagConstraints();
		gbc5.weightx = 1.0;
		gbc5.weighty = 1.0;
		// This empty label takes all the spare weight, which pushes the real controls toward the
		// top left.
		centerP.add(new JLabel(""), gbc5);

		ButtonGroup group = new ButtonGroup();
		group.add(appRB);
		group.add(saveRB);
		// The app option starts selected, so Browse stays enabled. No listener is registered yet,
		// so no item event runs here.
		appRB.setSelected(true);

		JPanel bottomP = new JPanel();
		bottomP.add(okB);
		okB.addActionListener(okListener);
		JButton cancelB;
		bottomP.add(cancelB = new JButton(catalog.getString("Cancel")));
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		getContentPane().add(bottomP, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				dispose();
			}
		});

		// Both radio buttons share one listener. The ButtonGroup keeps exactly one of them
		// selected, so Browse is enabled only in app mode.
		saveRB.addItemListener(opListener);
		appRB.addItemListener(opListener);
		browseB.addActionListener(browseListener);
	}

	@Override
	public Dimension getPreferredSize() {
		// The dialog always asks for 300x200, whatever its contents are.
		return new Dimension(300, 200);
	}

	ActionListener browseListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			JFileChooser filed = new JFileChooser();
			filed.setDialogTitle(catalog.getString("Select an application"));

			if(filed.showOpenDialog(LauncherDialog.this) ==
			   JFileChooser.APPROVE_OPTION) {
				// Cancelling the chooser leaves any application picked earlier in place.
				app = filed.getSelectedFile();
			}
		}
	};

	ItemListener opListener = new ItemListener() {
		public void itemStateChanged(ItemEvent evt) {
			browseB.setEnabled(appRB.isSelected());
		}
	};

	ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			if(appRB.isSelected()) {
				// With the app option chosen but no application picked, a message is shown and the
				// dialog stays open with op unchanged.
				if(app == null) {
					GuiTool.showMessageDialog(LauncherDialog.this,
						catalog.getString("viewer.launcherDialog.needSelectApp"));
					return;
				}

				op = app.getAbsolutePath();
			}
			else {
				op = "save";
			}

			dispose();
		}
	};

	private Catalog catalog = Catalog.getCatalog();
	private JButton okB = new JButton(catalog.getString("OK"));
	private JButton browseB = new JButton(catalog.getString("Browse"));
	private JRadioButton appRB = new JRadioButton(
		catalog.getString("Open with an application"));
	private JRadioButton saveRB =
		new JRadioButton(catalog.getString("Save as a file"));
	/**
	 * app holds the last program picked through Browse; op holds the value showDialog returns.
	 */
	private File app = null;
	private String op = null;
}
