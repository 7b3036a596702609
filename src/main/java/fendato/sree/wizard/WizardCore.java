/*
 * Base modal dialog for each wizard step, with a GridBagLayout, a fixed size and a centred
 * position. Subclasses add a file-entry panel, a description panel and a Back/Next/Cancel row at
 * fixed grid rows. Moving between steps goes through WUtil's shared dialog array and index: Next
 * advances only when updateFile returns false, and Back goes to the previous dialog. Both call
 * addText on the target before showing it. The fields text, pane and gbc are reused by each add
 * method, so pane always holds the most recently added panel.
 */
package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * WizardCore is a base comp of wizard's graphic interface
 *
 */
class WizardCore extends JDialog {

	/**
	 * Constructor.
	 */
	protected WizardCore(WizardModel model) {
		this(null, model);
	}

	/**
	 * A null owner marks the stand-alone wizard, whose window close and Cancel end the whole
	 * process.
	 */
	protected WizardCore(Frame owner, WizardModel model) {
		super(owner);
		setTitle(Catalog.getString("Web Application Deployment Wizard"));
		setModal(true);

		this.model = model;
		this.owner = owner;

		// Set size, position
		Toolkit tk = Toolkit.getDefaultToolkit();
		setSize(420, 300);
		Dimension screenSize = tk.getScreenSize();
		// On a 1920x1080 screen the 420x300 dialog is placed at (750, 390).
		setLocation((screenSize.width - 420) / 2, (screenSize.height - 300) / 2);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (owner == null) {
					System.exit(0);
				}
				else {
					e.getWindow().dispose();
				}
			}
		});

		getContentPane().setLayout(new GridBagLayout());

		gbc = new GridBagConstraints();
	}

	/**
	 * text becomes a one-line field or a five-line area. chooseFile casts it to JTextField for
	 * directories and to JTextArea otherwise, so singleLine must match how chooseFile is called.
	 */
	protected void addFileChoosePanel(boolean singleLine) {
		pane = new JPanel(new GridBagLayout());
		gb = new GridBagConstraints();

		if (singleLine) {
	    		text = new JTextField("", 35);
		}
		else {
	    		text = new JTextArea("", 5, 35);
		}
		text.setBorder(BorderFactory.createLoweredBevelBorder());
		text.setEditable(true);
		text.setFont(new Font("DialogInput", Font.PLAIN, 12));
	    	JScrollPane scrollPane = new JScrollPane(text);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.weightx = 100;
		gb.weighty = 0;
		WUtil.add(pane, scrollPane, gb, 0, 1, 2, 1);

		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		WUtil.add(this, pane, gbc, 0, 0, 1, 2);
	}

	/**
	 * Hook called on the target dialog by Next and Back just before it is shown; it does nothing
	 * by default.
	 */
	protected void addText() {
	}

	protected void addDescPanel(Component owner, String desc) {
		pane = new JPanel();
		pane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(Catalog.getString("Description")),
                           	 BorderFactory.createEmptyBorder(5,5,5,5)));

		JTextArea text = new JTextArea(desc);
		text.setBackground(getBackground());
		text.setEditable(false);
		text.setFont(new Font("Serif", Font.PLAIN, 12));

		pane.add(text);

		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		// The description takes rows 2-3, between the file panel at rows 0-1 and the button row at
		// row 4.
		WUtil.add(this, pane, gbc, 0, 2, 1, 2);
	}

	/**
	 * Needs text set by addFileChoosePanel. A BadLocationException returns true, which keeps the
	 * user on this step.
	 */
	protected boolean updateFile() {
		Document document = text.getDocument();
		try {
			String str = document.getText(0, document.getLength());
                	return updateFile(str);
		}
		catch (BadLocationException ex) {
			ReportLog.print(ex);
		}
		return true;
	}

	/**
	 * Returns false by default, so a step without its own check always advances.
	 */
	protected boolean updateFile(String text) {
		return false;
	}

	protected void addButtonPanel(Component owner) {
		pane = new JPanel();
		WUtil.add(this, pane, gbc, 0, 4, 1, 1);
	}

	/**
	 * The empty row panel is placed first and kept in pane, and the three buttons are then added
	 * to it.
	 */
	protected void addButtonPanel() {
		addButtonPanel(this);
		pane.add(backB);
		pane.add(nextB);
		pane.add(cancelB);

		backB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backTo(WUtil.getPreviousDialog());
			}
		});

		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

                nextB.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
				// A true result means the input was rejected, and this dialog stays open.
				if (!updateFile()) {
					JDialog summary = WUtil.getNextDialog();
					dispose();
					((WizardCore) summary).addText();
					// The WAR is built before the final dialog is packed and shown.
					if (summary instanceof CreateWarWin) {
						((CreateWarWin) summary).createWar();
					}
					summary.pack();
					summary.setVisible(true);
				}
                        }
                });
	}

	/**
	 * Deletes the WAR if it is a regular file and removes the replet path recursively. It then
	 * saves the environment; a failed save is only logged, and exit still goes on.
	 */
	protected void exit() {
		File war = new File(model.getWarName());
		if (war.isFile()) {
			war.delete();
		}
		if (model.getRepletName() != null) {
			WUtil.delete(new File(model.getRepletName()));
		}

		try {
			SreeEnv.save();
		}
		catch (IOException ex) {
			ReportLog.print(ex);
		}

		if (owner == null) {
			System.exit(0);
		}
		else {
			dispose();
		}
	}

	protected void backTo(JDialog back) {
		((WizardCore) back).addText();
		dispose();
		back.pack();
		back.show();
	}

	// get files for a directory, recursive call;
	protected Vector getFiles(File f) {
		if (f == null) {
			return null;
		}
		// Each call builds a new list, which is also kept in files.
		Vector list = new Vector();

		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			// listFiles gives null for an unreadable directory, and an empty list is returned
			// then. For a directory holding a.class, b.java and an empty lib, the list is
			// [a.class, lib].
			if (fs == null) {
				return list;
			}
			if (fs.length == 0) {
				list.addElement(f);
			}
			else {
				for (int i = 0; i < fs.length; i++) {
					list.addAll(getFiles(fs[i]));
				}
			}
		}
		else {
			if (!f.toString().endsWith(".java")) {
				list.addElement(f);
			}
		}

		files = list;
		return files;
	}

	// file chooser.
	protected void chooseFile(String ext, boolean isDir) {
		File[] f = null;

		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File("."));
		if (ext != null) {
			fc.setFileFilter(new WFileFilter(this, ext));
		}
		if (!isDir) {
			fc.setMultiSelectionEnabled(true);
		}
		else {
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		int ret = fc.showOpenDialog(this);

                if (ret == JFileChooser.APPROVE_OPTION) {
			if (!isDir) {
				f = fc.getSelectedFiles();
				if (text.getDocument().getLength() != 0) {
					((JTextArea) text).append("\n");
				}
				for (int i = 0; i < f.length - 1; i++) {
					((JTextArea) text).append(f[i].toString() + "\n");
				}
				if (f.length != 0) {
					((JTextArea) text).append(f[f.length - 1].toString());
				}
			}
			else {
				File chosenFile = fc.getSelectedFile();
				if (chosenFile.toString() != null) {
					if (!chosenFile.isDirectory()) {
						// A chosen plain file is replaced by its parent directory, and a file
						// without a parent shows an error instead.
						chosenFile = chosenFile.getParentFile();
					}
					if (chosenFile != null) {
						((JTextField) text).setText(chosenFile.toString());
					}
					else {
						WUtil.error(this, Catalog.getString("Please make sure it's a directory!"));
					}
				}
			}
		}
		return;
	}

	// filename filter
	class DFileFilter implements FileFilter {
		private String ext = null;
		protected DFileFilter() {
		}
		protected DFileFilter(String ext) {
			this.ext = ext;
		}

		/**
		 * Directories always pass so the user can browse, and ext must be lowercase to match the
		 * lowercased name.
		 */
		public boolean accept(File pathname) {
			return (pathname.getName().toLowerCase().endsWith(ext)) || pathname.isDirectory();
		}
	}

	static class WFileFilter extends javax.swing.filechooser.FileFilter {
		private String ext = null;

		protected WFileFilter(WizardCore wizard) {
			this.wizard =  wizard;
			this.ext = null;
		}
		protected WFileFilter(WizardCore wizard, String ext) {
			this.wizard =  wizard;
			this.ext = null;
			this.ext = ext;
		}

		public boolean accept(File f) {
			// An ext ending in "dir" shows only directories.
			if (ext.endsWith("dir")) {
				return f.isDirectory();
			} else {
				return (f.getName().toLowerCase().endsWith(ext)) || f.isDirectory();
			}
		}

		public String getDescription() {
			// Drops the first character and upper-cases the rest, so ".war" gives "WAR File".
			return ext.substring(1, ext.length()).toUpperCase() + " File";
		}
		private final WizardCore wizard;
	}

	protected JTextComponent text;
	protected JProgressBar progressBar;
	protected JPanel pane;
	protected WizardModel model;
	protected GridBagConstraints gb;

	/**
	 * The outermost getFiles call assigns last, so files ends up holding the complete list of the
	 * top-level call.
	 */
	protected Vector files;

	protected Frame owner;
	protected JButton nextB = new JButton(Catalog.getString("Next") + " >>");
	protected JButton backB = new JButton("<< " + Catalog.getString("Back"));
	protected JButton cancelB = new JButton(Catalog.getString("Cancel"));
	protected GridBagConstraints gbc;
}
