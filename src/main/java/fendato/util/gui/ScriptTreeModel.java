/*
 * Presents the objects of a script environment as a lazily built Swing tree model. The root is a
 * fixed node with a translated label. The children of any node are fetched from ScriptEnv by the
 * node's id on first request and cached in nodesmap under that id, so later requests return the
 * same arrays even if the environment changes. Nodes compare and hash by id alone. The shown code
 * keeps listeners but never notifies them.
 */
package fendato.util.gui;

import fendato.util.Catalog;
import fendato.util.script.ScriptEnv;

import java.util.Hashtable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ScriptTreeModel implements TreeModel {
	public ScriptTreeModel(ScriptEnv senv) {
		this.senv = senv;
		// The root scope is taken once, at construction, and every later query uses it.
		rscope = senv.getScope(null, null);
		String root = Catalog.getCatalog().getString("Script objects");
		// The root's id, name and display name are all the same translated string.
		this.root = new ScriptableNode(root, root, root);
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return getNodes(parent)[index];
	}

	public int getChildCount(Object parent) {
		return getNodes(parent).length;
	}

	public boolean isLeaf(Object node) {
		// The root never counts as a leaf, even with no objects. For other nodes this check
		// triggers the child fetch.
		return node == root ? false : getChildCount(node) == 0;
	}

	public int getIndexOfChild(Object parent, Object child) {
		ScriptableNode[] nodes = getNodes(parent);

		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i].equals(child)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the child nodes of a node, cached by the node id.
	 */
	private ScriptableNode[] getNodes(Object parent) {
		// parent must be a ScriptableNode, or the cast throws.
		Object id = ((ScriptableNode) parent).id;
		ScriptableNode[] children = (ScriptableNode[]) nodesmap.get(id);

		if(children != null) {
			return children;
		}

		// The root queries with a null key. The names and display-name arrays must be at least as
		// long as ids.
		if(parent == root) {
			Object[] ids = senv.getIds(null, rscope, false);
			Object[] names = senv.getNames(null, rscope, false);
			Object[] desc = senv.getDisplayNames(null, rscope, false);
			children = new ScriptableNode[ids.length];

			for(int i = 0; i < ids.length; i++) {
				children[i] = new ScriptableNode(ids[i], names[i], desc[i]);
			}
		}
		else if(id instanceof String) {
			String key = (String) id;
			Object[] ids = senv.getIds(key, rscope, false);
			Object[] names = senv.getNames(key, rscope, false);
			Object[] desc = senv.getDisplayNames(key, rscope, false);
			children = new ScriptableNode[ids.length];

			for(int i = 0; i < ids.length; i++) {
				children[i] = new ScriptableNode(ids[i], names[i], desc[i]);
			}
		}
		else {
			children = new ScriptableNode[0];
		}

		// Empty arrays are cached too, and nodes with equal ids share one array.
		nodesmap.put(id, children);
		return children;
	}

	/**
	 * Edits from the tree are ignored.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {}

	protected EventListenerList listenerList = new EventListenerList();

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public void targetChanged() {
		treeChanged();
	}

	public void treeChanged() {
	}

	public static class ScriptableNode implements Comparable {
		public ScriptableNode(Object id, Object name, Object desc) {
			this.id = id;
			this.name = name;
			this.displayName = desc;
		}

		public final Object id;
		public final Object name;
		public final Object displayName;

		public boolean equals(Object obj) {
			if(!(obj instanceof ScriptableNode)) {
				return false;
			}

			// id must be non-null for equals and hashCode.
			return id.equals(((ScriptableNode) obj).id);
		}

		public int compareTo(Object obj) {
			if(!(obj instanceof ScriptableNode)) {
				return 1;
			}

			ScriptableNode n = (ScriptableNode) obj;
			// Ordering uses the ids' string forms, so ids of different types still compare.
			return id.toString().compareTo(n.id.toString());
		}

		public int hashCode() {
			return id.hashCode();
		}

		public String toString() {
			// The tree shows the display name, so it must be non-null.
			return displayName.toString();
		}
	}

	private ScriptableNode root = null;
	private Object rscope;
	private ScriptEnv senv;
	private Hashtable nodesmap = new Hashtable();
}
