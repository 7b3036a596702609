/*
 * Modal dialog that steps the user through tabbed pages to save a report in the archive: path and
 * name, archive rule, and a permission page that init adds only when hasSecurityProvider returns
 * true. Back and Next move between tabs, and Next first checks the current page. Finish runs
 * verify over the path and rule pages and calls the subclass's finish only when both pass.
 * Subclasses supply hasSecurityProvider and finish. The path pane receives this dialog as parent,
 * so edits to the name call setEnabled.
 */
package fendato.sree.viewer;

import fendato.sree.RepletRepository;
import fendato.util.Catalog;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Principal;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ArchiveWizard is the wizard to save a report in the archive.
 */
public abstract class ArchiveWizard extends JDialog {
	public ArchiveWizard(Component parent, boolean versionable,
			RepletRepository engine, Principal user) {
		// The dialog's owner is the frame found from the given component.
		super(Common2D.findFrame(parent));

		setTitle(Catalog.getCatalog().getString("Save in Archive"));
		setModal(true);
		getContentPane().setLayout(new BorderLayout(0, 0));
		getContentPane().add(folder, BorderLayout.CENTER);
		// Any tab change, whether by clicking a tab or by Back or Next, refreshes the buttons.
		folder.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setEnabled();
			}
		});

		// add button panel
		JPanel blist = new JPanel();
		blist.add(backB);
		backB.addActionListener(backListener);
		blist.add(nextB);
		nextB.addActionListener(nextListener);
		blist.add(okB);
		okB.addActionListener(okListener);
		blist.add(cancelB);
		cancelB.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		getContentPane().add(blist, BorderLayout.SOUTH);
		// Tab order is fixed: path is index 0 and rule is index 1, which verify and nextListener
		// rely on. The rule pane starts with no rule, that is Disabled.
		folder.add(pathPane = new ArchivePathPane(this, engine, user),
			Catalog.getCatalog().getString("Path/Name"));
		folder.add(rulePane = new ArchiveRulePane(versionable, null),
			Catalog.getCatalog().getString("Archive Rule"));

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Called after dialog is shown to initialize panels.
	 */
	protected void init() {
		try {
			// An exception while adding the permission page is shown in a dialog, and the buttons
			// are still refreshed afterwards.
			if(hasSecurityProvider()) {
				folder.add(permPane = new UserPermissionPane(),
					Catalog.getCatalog().getString("Permission"));
			}
		}
		catch(Exception ex) {
			showMessage(ex.toString());
		}

		setEnabled();
	}

	/**
	 * Checks to see if a permission system is active.
	 */
	protected abstract boolean hasSecurityProvider();

	/**
	 * Create an archive once all options are confirmed by user.
	 */
	protected abstract void finish();

	/**
	 * Verify the user has completed the information.
	 * @return <tt>true</tt> if the information is complete, <tt>false</tt>
	 * otherwise.
	 */
	public boolean verify() {
		// Jumps to the first page that fails, so the user sees the message next to the bad input.
		if(!pathPane.verify()) {
			folder.setSelectedIndex(0);
			return false;
		}
		else if(!rulePane.verify()) {
			folder.setSelectedIndex(1);
			return false;
		}

		return true;
	}

	private void showMessage(String message) {
		GuiTool.showMessageDialog(this, message);
	}

	// --- wizard listeners ----------------------------------------------

	protected void setEnabled() {
		// Back is enabled past the first tab and Next before the last; Finish stays enabled.
		// Example: with 3 tabs, index 1 enables both Back and Next, and index 2 disables Next.
		int count = folder.getTabCount(), idx = folder.getSelectedIndex();
		backB.setEnabled(idx > 0);
		nextB.setEnabled(idx < count - 1);
		okB.setEnabled(true);
	}

	ActionListener backListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int idx = folder.getSelectedIndex();

			if(idx > 0) {
				folder.setSelectedIndex(idx - 1);
			}

			setEnabled();
		}      
	};

	ActionListener nextListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int idx = folder.getSelectedIndex();

			if(idx < folder.getTabCount() - 1) {
				// The page being left must verify before the next tab is shown; a failing check
				// returns without moving.
				switch(idx) {
					case 0: // path and name
						if(!pathPane.verify()) {
							return;
						}
						break;
					case 1: // archive rule
						if(!rulePane.verify()) {
							return;
						}
						break;
					case 2: // permission
						if(permPane != null) {
							return;
						}
						break;
				}

				folder.setSelectedIndex(++idx);
			}

			setEnabled();
		}
	};

	ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(verify()) {
				finish();
			}
		}
	};

	/**
	 * Declared before the buttons because their initializers read it for the labels.
	 */
	protected Catalog catalog = Catalog.getCatalog();
	protected JButton backB = new JButton(catalog.getString("<<Back"));
	protected JButton nextB = new JButton(catalog.getString("Next>>"));
	protected JButton okB = new JButton(catalog.getString("Finish"));
	protected JButton cancelB = new JButton(catalog.getString("Cancel"));
	protected JTabbedPane folder = new JTabbedPane();
	protected ArchivePathPane pathPane = null;
	protected ArchiveRulePane rulePane = null;
	protected UserPermissionPane permPane = null;
}
