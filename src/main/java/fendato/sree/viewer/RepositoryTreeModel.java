package fendato.sree.viewer;

import fendato.sree.CompositeArchiveEntry;
import fendato.sree.FolderEntry;
import fendato.sree.RepletEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.util.ResourceCache;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * RepositoryTree model is a tree model of report repository
 * to use as the model for Java Swing tree component.
 *
 *
 */
public class RepositoryTreeModel implements TreeModel {
	/**
	 * Create a RepositoryTreeModel.
	 */
	public RepositoryTreeModel(RepletRepository engine, Principal user) {
		this.engine = engine;
		this.user = user;
	}

	/**
	 * Set the principal that's the current repository user.
	 */
	public void setPrincipal(Principal user) {
		this.user = user;
	}

	/**
	 * Get the principal that's the current repository user.
	 */
	public Principal getPrincipal() {
		return user;
	}

	/**
	 * Returns the root of the tree.
	 * @return the root of the tree
	 */
	public Object getRoot() {
		// A new root is built on every call, so nodes are matched by equals rather than identity,
		// as in getIndexOfChild.
		return new RepletFolderEntry("/");
	}

	/**
	 * Returns the child of parent at index index in the parent's
	 * child array.  parent must be a node previously obtained from
	 * this data source.  This should not return null if index
	 * is a valid index for parent (that is index >= 0 && index <
	 * getChildCount(parent)).
	 *
	 * @param parent a node in the tree, obtained from this data source
	 * @return the child of parent at index index
	 */
	public Object getChild(Object parent, int index) {
		// index must be within 0 to getChildCount(parent) - 1, otherwise
		// ArrayIndexOutOfBoundsException.
		return getRepositoryEntries((RepositoryEntry) parent)[index];
	}

	/**
	 * Returns the number of children of parent.
	 * Returns 0 if the node
	 * is a leaf or if it has no children.  parent must be a node
	 * previously obtained from this data source.
	 *
	 * @param parent a node in the tree, obtained from this data source
	 * @return the number of children of the node parent
	 */
	public int getChildCount(Object parent) {
		return getRepositoryEntries((RepositoryEntry) parent).length;
	}

	/**
	 * Returns true if node is a leaf.  It is possible for this method
	 * to return false even if node has no children.  A directory in a
	 * filesystem, for example, may contain no files; the node
	 * representing
	 * the directory is not a leaf, but it also has no children.
	 *
	 * @param node a node in the tree, obtained from this data source
	 * @return true if node is a leaf
	 */
	public boolean isLeaf(Object node) {
		RepositoryEntry entry = (RepositoryEntry) node;

		// Composite archives are not folders but have children, so they count as branches.
		return !entry.isFolder() && !(entry instanceof CompositeArchiveEntry);
	}

	/**
	 * Messaged when the user has altered the value for the item
	 * identified by path to newValue.  Not used by this model.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		// The tree must not be made editable, because an edit reaches this and throws.
		throw new RuntimeException("Unsupported method is called!");
	}

	/**
	 * Returns the index of child in parent.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		RepositoryEntry[] entries = getRepositoryEntries((RepositoryEntry) parent);

		for(int i = 0; i < entries.length; i++) {
			if(entries[i].equals(child)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds a listener for the TreeModelEvent
	 * posted after the tree changes.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		// Duplicates are ignored, so a listener gets one event per refresh.
		if(!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a listener previously added with addTreeModelListener().
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Refresh this tree model.
	 */
	public void refresh() {
		// The cache is cleared before notifying, so listeners that read children on the event see
		// fresh entries.
		cache.clear();

		TreePath path = getTreePath(new RepletFolderEntry("/"));
		TreeModelEvent event = new TreeModelEvent(this, path);

		for(int i = 0; i < listeners.size(); i++) {
			TreeModelListener listener = (TreeModelListener) listeners.get(i);

			// A failing listener is logged, and the rest are still notified.
			try {
				listener.treeStructureChanged(event);
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}
	}

	/**
	 * Get TreePath representation of specified RepositoryEntry.
	 */
	public TreePath getTreePath(RepositoryEntry entry) {
		List list = new ArrayList();

		while (true) {
			// Prepending gives root-first order with the given entry last. The parent chain must
			// reach a root entry.
			list.add(0, entry);

			if(entry.isRoot()) {
				RepositoryEntry[] entries = new RepositoryEntry[list.size()];
				list.toArray(entries);
				return new TreePath(entries);
			}

			entry = entry.getParent();
		}
	}

	/**
	 * Check if specified treepath still exists.
	 */
	public boolean exists(TreePath path) {
		if(path == null)  {
			return false;
		}

		RepositoryEntry entry = null;

		for(int i = 0; i < path.getPathCount(); i++) {
			RepositoryEntry newentry =
				(RepositoryEntry) path.getPathComponent(i);

			// A root restarts the walk. Any other component must be a current child of the one
			// before it, so a path that does not start at a root fails.
			if(newentry.isRoot()) {
				entry = newentry;
			}
			else if(entry == null ||
					getIndexOfChild(entry, newentry) == -1) {
				return false;
			}
			else {
				entry = newentry;
			}
		}

		return true;
	}

	/**
	 * Create an array of RepositoryEntry objects corresponding to folder.
	 */
	protected RepositoryEntry[] createRepositoryEntries(RepletFolderEntry folder) throws Exception {
		RepositoryEntry[] entries = engine.getRepositoryEntries(folder.getPath(), user, "r", 127);
		List list = new ArrayList();

		for(int i = 0; i < entries.length; i++) {
			if(entries[i] instanceof RepletEntry) {
				RepletEntry entry = (RepletEntry) entries[i];

				// Hidden replets and portlets are dropped, and every other entry is kept.
				if(entry.isVisible() && !entry.isPortlet()) {
					list.add(entries[i]);
				}
			}
			else {
				list.add(entries[i]);
			}
		}

		entries = new RepositoryEntry[list.size()];
		list.toArray(entries);

		return entries;
	}

	/**
	 * Get an array of RepositoryEntry objects corresponding to folder.
	 */
	protected RepositoryEntry[] getRepositoryEntries(RepositoryEntry folder) {
		if(folder instanceof CompositeArchiveEntry) {
			// Archive children come from the entry itself, not from the cache or the engine.
			return ((CompositeArchiveEntry) folder).getArchiveEntries();
		}
		else if(folder instanceof FolderEntry) {
			try {
				return
					(RepositoryEntry[])cache.get(folder);
			}
			catch(Exception ex) {
				// A folder that fails to load is logged and shown as empty.
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}
		else {
			throw new RuntimeException("Invalid repository entry found: " + folder);
		}

		return new RepositoryEntry[0];
	}

	protected RepletRepository engine;
	protected Principal user;
	protected Vector listeners = new Vector();

	protected class EntryCache extends ResourceCache {
		public EntryCache() {
			super();
		}

		public EntryCache(int size) {
			super(size);
		}

		@Override
		public Object create(Object key) throws Exception {
			// This runs on a cache miss, and keys must be RepletFolderEntry.
			return createRepositoryEntries((RepletFolderEntry) key);
		}
	};

	protected EntryCache cache = new EntryCache();
}
