/*
 * Builds the panel where the user picks a repository folder from a tree and then enters an archive
 * name, a data format and a comment. The tree model lists, under each folder, the entries fetched
 * with the "r" permission followed by those fetched with "w". Selecting a folder fills the
 * read-only folder field; selecting an archive also fills the name and the format. getPath joins
 * the folder, the name and the selected format's extension, and verify checks the fields before
 * the wizard moves on. When the parent is an ArchiveWizard, every edit of the name field calls its
 * setEnabled so the wizard buttons stay current.
 */
package fendato.sree.viewer;

import fendato.sree.ArchiveEntry;
import fendato.sree.FolderEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.sree.store.ReportDataDescriptor;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.util.internal.JTextField2;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * ArchivePathPane displays the interface to get the archive path.
 */
public class ArchivePathPane extends JPanel
{
	/**
	 * Create the global path pane.
	 */
	public ArchivePathPane(Component parent, RepletRepository engine, Principal user) {
		this.engine = engine;
		this.user = user;
		this.catalog = Catalog.getCatalog(user);
		List rlist;

		rlist = new ArrayList();
		// Anonymous model that overrides leaf detection, child loading and child lookup for this
		// folder picker.
		rmodel = new RepositoryTreeModel(engine, user) {
			// only folders may have children
			public boolean isLeaf(Object value) {
				// Folders are never leaves, so an empty folder still shows as expandable; every
				// other entry is a leaf.
				if (((RepositoryEntry) value).isFolder()) {
					return false;
				}

				return true;
			}

			protected RepositoryEntry[] createRepositoryEntries(
				RepletFolderEntry parent) throws Exception
			{
				// Appends the entries returned for "r" and then those returned for "w", each in
				// the order returned, with no check for an entry that both calls return.
				RepositoryEntry[] read = engine.getRepositoryEntries(
					parent.getPath(), user, "r", 1);
				List temp = new ArrayList();

				for(int i = 0; i < read.length; i++) {
					temp.add(read[i]);
				}
				
				RepositoryEntry[] write = engine.getRepositoryEntries(
					parent.getPath(), user, "w", 4);
					
				for(int i = 0; i < write.length; i++) {
					temp.add(write[i]);
				}
				
				RepositoryEntry[] result = new RepositoryEntry[temp.size()];
				temp.toArray(result);
				return result;
			}

			protected RepositoryEntry[] getRepositoryEntries(
				RepositoryEntry parent)
			{
				if(parent instanceof FolderEntry) {
					try {
						// Children come from the model's cache. Any exception is logged and an
						// empty array is returned, so the folder shows no children instead of
						// breaking the tree.
						return (RepositoryEntry[]) cache.get(parent);
					}
					catch(Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
						return new RepositoryEntry[0];
					}
				}
				
				// Only folder entries may be asked for children; any other parent raises an
				// unchecked exception.
				throw new RuntimeException("Invalid repository entry " +
					"found: " + parent);
			}
		};

		rtree = new JTree(rmodel);

		// Single selection lets the listener read one path through getSelectionPath.
		rtree.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		rtree.setEditable(false);

		setLayout(new BorderLayout(0, 0));
        add(new JLabel(Catalog.getCatalog().getString("Select a folder")+":"),
            BorderLayout.NORTH);

		// size of JTree can expand to hold all nodes. Place
		// the tree inside a scroll pane.
		JScrollPane spane = new JScrollPane(rtree);
		spane.setPreferredSize(new Dimension(250, 250));
		add(spane, BorderLayout.CENTER);

		// east section contains the text fields
		JPanel panel1 = new JPanel();
		Grid2Layout layout = new Grid2Layout(new Insets(2,3,2,3));
		panel1.setLayout(layout);

		descriptors = ReportDataDescriptor.getDescriptors();
		// The combo shows the descriptors array in its own order, and getFormat and both setFormat
		// methods rely on combo index i being descriptors[i].
		formatCB = new JComboBox(descriptors);

		panel1.add(new JLabel(Catalog.getCatalog().getString("Folder")+":"),
			layout.at(0, 0, 1, 1, 4));
		panel1.add(folderTF, layout.at(0, 1));
		panel1.add(new JLabel(Catalog.getCatalog().getString("Name")+":"),
			layout.at(1, 0, 1, 1, 4));
		panel1.add(nameTF, layout.at(1, 1));
		panel1.add(new JLabel(Catalog.getCatalog().getString("Format")+":"),
			layout.at(2, 0, 1, 1, 4));
		panel1.add(formatCB, layout.at(2, 1));
		panel1.add(new JLabel(Catalog.getCatalog().getString("Comment")+":"),
			layout.at(3, 0, 1, 2, 1));
		panel1.add(commentTF, layout.at(4, 0, 1, 2));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BorderLayout(0, 0));
		panel2.add(panel1, BorderLayout.NORTH);
		add(panel2, BorderLayout.EAST);

		// Read-only, so the folder is set only by the tree listener or by setPath.
		folderTF.setEditable(false);

		// add listeners
		rtree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// With the selection cleared the folder field is emptied, but the name and format
				// keep their values.
				TreePath path = rtree.getSelectionPath();

				if(path == null) {
					folderTF.setText("");
					return;
				}

				RepositoryEntry entry = (RepositoryEntry)
					path.getLastPathComponent();

				if(entry.isFolder()) {
					folderTF.setText(entry.getPath());
				}
				else if(entry.isArchive()) {
					// For an archive, the folder is its parent's path, the name is its prefix and
					// the format is chosen by its suffix.
					RepositoryEntry parent = entry.getParent();
					folderTF.setText(parent.getPath());
					ArchiveEntry aentry = (ArchiveEntry) entry;
					String name = aentry.getPrefix();
					String format = aentry.getSuffix();
					nameTF.setText(name);
					setFormat(format);
				}
			}
		});

		// All three document events go to changedUpdate, so any insert, removal or attribute
		// change of the name asks the wizard to refresh its buttons.
		nameTF.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				if(parent instanceof ArchiveWizard) {
					((ArchiveWizard) parent).setEnabled();
				}
			}

			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
		});

		// Starts on the first format, so getPath and getFormat have a selection before the user
		// picks one.
		formatCB.setSelectedIndex(0);
	}

	/**
	 * Get the selected repository folder.
	 * @return the the selected repository path.
	 */
	public String getFolder() {
		return folderTF.getText();
	}

	/**
	 * Get the archive path.
	 */
	public String getPath()	{
		// An empty folder counts as the root. Example: folder "/reports", name "sales" and a
		// descriptor of type "pdf" give "/reports/sales.pdf"; an empty folder or "/" gives
		// "sales.pdf", with no leading slash.
		String folder = getFolder();
		if(folder.length() == 0) {
			folder = "/";
		}

		String prefix = folder.equals("/") ? "" : (folder + "/");
		String name = prefix + nameTF.getText();
		// add extension name
		ReportDataDescriptor format = 
			(ReportDataDescriptor) formatCB.getSelectedItem();
		// The extension always comes from the selected descriptor's type, which is why verify
		// rejects a name that contains a dot.
		name = name + "." + format.type;
		return name;
	}
	
	/**
	 * Get archive comment. 
	 */
	 public String getComment() {
		 return commentTF.getText();
	 }
	 
	/**
	 * Set archive comment. 
	 */
	public void setComment(String comment) {
		// A null comment clears the area.
		commentTF.setText(comment == null ? "" : comment);
	}

	/**
	 * Set a location.
	 */
	public void setPath(String path) {
		if(path == null) {
			return;
		}

		// The path is parsed into an ArchiveEntry. The tree selects it only if the model says it
		// exists, but the fields below are filled either way.
		ArchiveEntry entry = new ArchiveEntry(path);
		TreePath entryPath = rmodel.getTreePath(entry);

		if(rmodel.exists(entryPath)) {
			rtree.setSelectionPath(entryPath);
		}

		RepositoryEntry parent = entry.getParent();
		folderTF.setText(parent.getPath());
		String name = entry.getPrefix();
		String format = entry.getSuffix();
		nameTF.setText(name);
		setFormat(format);
	}

	/**
	 * Get the data format.
	 * @return the output format constant of the selected format.
	 */
	public int getFormat() {
		// Maps the selected index back to the descriptor's format constant through the shared
		// index order.
		int idx = formatCB.getSelectedIndex();
		return descriptors[idx].format;
	}

	/**
	 * Set the data format.
	 * @param format the output format constant.
	 */
	public void setFormat(int format) {
		// The first descriptor with a matching format wins; with no match the first format is
		// selected.
		int defaultidx = 0;
		for(int i = 0; i < descriptors.length; i++) {
			if(format == descriptors[i].format) {
				defaultidx = i;
				break;
			}
		}
		formatCB.setSelectedIndex(defaultidx);
	}

	/**
	 * Set the data type.
	 * @param type the file extension of the format.
	 */
	private void setFormat(String type) {
		// Leaves the selection alone if it already has this extension, so repeated selections of
		// one archive don't reset it. Otherwise it picks the first descriptor with that type, or
		// index 0 when none matches.
		ReportDataDescriptor sel = 
			(ReportDataDescriptor) formatCB.getSelectedItem();

		if(sel != null && sel.type.equals(type)) {
			return;
		}

		// if this type is not supported, the first format
		// will be selected
		for(int i = 0; i < descriptors.length; i++) {
			if(descriptors[i].type.equals(type)) {
				formatCB.setSelectedIndex(i);
				return;
			}
		}

		formatCB.setSelectedIndex(0);
	}

	/**
	 * Verify the user has completed the information.
	 * @return <tt>true</tt> if the information is complete, <tt>false</tt>
	 * otherwise.
	 */
	public boolean verify()	{
		// Checks run in order: folder, name, no dot in the name, then format. Only the first
		// failure shows a dialog, and the method returns false.
		if(folderTF.getText().length() == 0) {
			showMessage(Catalog.getCatalog().getString(
				"viewer.archivePathPane.needArchiveFolder"));
			return false;
		}

		if(nameTF.getText().length() == 0) {
            showMessage(Catalog.getCatalog().getString(
                "viewer.archivePathPane.needReportName"));
			return false;
		}

		if(nameTF.getText().indexOf(".") != -1) {
			showMessage(Catalog.getCatalog().getString(
				"viewer.archivePathPane.invalidReportName"));
			return false;
		}

		if(formatCB.getSelectedItem() == null) {
            showMessage(Catalog.getCatalog().getString(
                "viewer.archivePathPane.needReportFormat"));
			return false;
		}

		return true;
	}

	private void showMessage(String message) {
		GuiTool.showMessageDialog(this, message);
	}

	private RepletRepository engine = null; // storage engine
	private Principal user = null;          // current user
	private Catalog catalog = null;
	private JTree rtree = null;             // repository tree
	private RepositoryTreeModel rmodel = null; // repository model
	private JComboBox formatCB = null;
	private ReportDataDescriptor[] descriptors = null;
	private JTextField folderTF = new JTextField2(15); // read only
	private JTextField nameTF = new JTextField2(15);
	private JTextArea commentTF = new JTextArea(5, 20);
	private Hashtable foldermap = new Hashtable();
	private Hashtable reportmap = new Hashtable();
}
