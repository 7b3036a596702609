/*
 * Builds a Swing tree of script items from text resources: an unindented line names a branch and a
 * tab-indented line adds a leaf under the current branch. load passes each resource path to
 * populateTree, which feeds its lines to addLine. populateTree caches the resulting tree in a
 * static map shared by every instance, and load then installs a new model on top. Branch nodes are
 * reused through branchmap, keyed by their heading line. Leaves hold HTML table text for display
 * and an optional source string that getSelectedValue returns.
 */
package fendato.util.gui;

import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** 
 * Tree of script items loaded from tree description resources.
 */
public class ScriptTree extends JTree
{
	/**
	 * Constructor
	 */
	public ScriptTree(String name)
	{
		// The root shows name as given, with no catalog lookup, unlike branch labels.
		top = new TreeNode2(name);
		
		// With all three icons cleared, nodes show text only until setIcons is called.
		renderer.setOpenIcon(null);
		renderer.setClosedIcon(null);
		renderer.setLeafIcon(null);
		
		setCellRenderer(renderer);
		setModel(new DefaultTreeModel(top));

		setFont(new Font("Dialog", Font.PLAIN, 10));
		setRowHeight(14);
		setBackground(bg);
	}
	
	/**
	 * Set string replacement table.
	 */
	public void setReplacement(String[][] replacement) {
		this.replacement = replacement;
	}

	/**
	 * Load tree node descriptions.
	 */
	public void load(String[] descs) {
		// Any exception from one description, such as the NullPointerException a missing resource
		// causes, is swallowed so the remaining descriptions still load.
		for(int i = 0; i < descs.length; i++) {
			try {
				populateTree(descs[i]);
			}
			catch(Exception e) {
			}
		}

		// A new model is needed because populateTree may replace top with a cached clone, which
		// would leave the old model's root stale.
		setModel(new DefaultTreeModel(top));
	}

	/**
	 * Clear the tree. 
	 */
	public void clear() {	
		// Branch nodes stay in branchmap with their leaves, so a later heading with the same line
		// re-adds them with those leaves.
		top.removeAllChildren();
	}
	
	/**
	 * Clear tree and cache.
	 */
	public void clearAll() {
		top.removeAllChildren();
		branch.removeAllChildren();
		
		// Empties every cached branch, but leaves the static per-path cache in treeNode2Map
		// untouched.
		for(TreeNode2 node:(Collection<TreeNode2>) branchmap.values()) {
			node.removeAllChildren();
		}
	}

	/**
	 * Set the icons for tree nodes.
	 */
	public void setIcons(String iconOpen, String iconLeaf) {
		// Paths are resolved through Class.getResource, so a path without a leading slash is
		// relative to this class's package.
		ImageIcon iconO = new ImageIcon(getClass().getResource(iconOpen));
		ImageIcon iconL = new ImageIcon(getClass().getResource(iconLeaf));

		renderer.setOpenIcon(iconO);
		renderer.setClosedIcon(iconO);
		renderer.setLeafIcon(iconL);
		setCellRenderer(renderer);
	}

	/**
	 * Populate the tree with the descriptions.
	 */
	private void populateTree(String path) throws IOException {
		// The cache is static and shared by every tree, keyed by resource path, and holds a
		// description loaded into an empty top. On a hit into an empty top, top is replaced by a
		// copy of the cached tree. Otherwise lines are appended to the current top, and a deep copy
		// of top is cached when it was empty before.
		boolean empty = top.getChildCount() == 0;
		// The cache is consulted only for an empty top; appending to a non-empty tree always
		// rereads the resource.
		TreeNode2 root = empty ? (TreeNode2) treeNode2Map.get(path) : null;

		if(root == null) {
			InputStream in = getClass().getResourceAsStream(path);
			// The reader uses the platform default charset.
			BufferedReader buf = new BufferedReader(new InputStreamReader(in));
			String chunk;

			try {
				while((chunk = buf.readLine()) != null) {
					if(chunk.endsWith("ENV_REPORT")) {
						chunk = chunk.substring(0, chunk.length()-"ENV_REPORT".length());
					}

					addLine(chunk);
				}
			}
			finally {
				buf.close();
			}

			if(empty) {
				// The clone is deep (see TreeNode2.clone), so later changes to top do not reach
				// the cached copy.
				treeNode2Map.put(path, top.clone());
			}
		}
		else {
			top = (TreeNode2) root.clone();
		}
	}

	public void resetModel() {
		// Needed after calling addLine directly, since only load installs a new model itself.
		setModel(new DefaultTreeModel(top));
	}
	
	public void addLine(String chunk) {
		// Empty lines are skipped, which also keeps the charAt(0) test below in range.
		if(chunk == null || chunk.length() == 0) {
			return;
		}

		if(replacement != null) {
			for(int i = 0; i < replacement.length; i++) {
				chunk = Tool.replaceAll(chunk, replacement[i][0], replacement[i][1]);
			}
		}

		// Replacement runs before this test, so the test sees the replaced text. The raw line is
		// the branchmap key, while the label is the catalog string for the trimmed line. add moves
		// a branch already under top to the end.
		if(chunk.charAt(0) != '\t') {
			branch = (TreeNode2) branchmap.get(chunk);
			
			if(branch == null) {
				branch = new TreeNode2(
					Catalog.getCatalog().getString(chunk.trim()));
				branchmap.put(chunk, branch);
			}
				
			top.add(branch);
		}
		else {
			// Trimming removes the leading tab, so "\tx::Key\tsrc" becomes "x::Key\tsrc".
			chunk = chunk.trim();   

         StringBuffer buf = new StringBuffer();
         buf.append("<html>");
         buf.append("<table border=0 cellpadding=0 cellspacing=0 nowrap>");
   
         String osrc = null;
         // The last tab separates the display part from the source. A line with no tab after
         // trimming gives an empty table and a null source.
         int idx0 = chunk.lastIndexOf('\t');
   
         if(idx0 > 0) {
            osrc = chunk.substring(idx0 + 1);
            int idx1 = chunk.indexOf("::");
   
            // For "x::Key\tsrc": idx0 is 6, osrc is "src", idx1 is 1, and value is "x" plus the
            // catalog string for "Key". Tabs in value then split it into cells, and the first cell
            // is 50 pixels wide.
            if(idx1 > 0) {
               String value = chunk.substring(0, idx1) +
               Catalog.getCatalog().getString(chunk.substring(idx1+2, idx0));
               StringTokenizer st = new StringTokenizer(value, "\t"); 
               int col = 0;

               while(st.hasMoreElements()) {
                  String ss = st.nextToken();

                  if(col == 0) {
                     buf.append("<td width=50>");
                  }
                  else {
                     buf.append("<td>");
                  }

                  buf.append(Tool.encodeHTMLAttribute(ss) + "</td>");
                  col++;
               }
            }
            else {
				// Without "::", the whole text before the last tab becomes one cell, with no
				// catalog lookup.
				buf.append("<td>" + Tool.encodeHTMLAttribute(chunk.substring(0, idx0)) +
					"</td>");
            }
         }
   
         buf.append("</table></html>");
   
         TreeNode2 node = new TreeNode2(buf.toString());
         node.setObject(osrc);
         // The leaf joins the branch set by the most recent heading line, which may come from an
         // earlier description.
         branch.add(node);
		}
	}

	/**
	 *	Get the selected value.
	 */
	public String getSelectedValue() {
		TreePath[] paths = getSelectionPaths();

		if(paths != null) {
			for(int i = 0; i < paths.length; i++) {
				TreeNode2 node = (TreeNode2) paths[i].getLastPathComponent();
				
				// Only the first selected leaf other than the root counts. Its source string is
				// returned, or its HTML label when it has none.
				if(node.isLeaf() && node != getModel().getRoot()) {
					String obj = node.getObject();
					return (obj == null) ? node.toString() : obj;
				}
			}
		}

		return null;
	}

	static class TreeNode2 extends DefaultMutableTreeNode {
		public TreeNode2(String str) {
			super(str);
		}

		public void setObject(String obj) {
			this.obj = obj;
		}

		public String getObject() {
			return obj;
		}

		/**
		 * super.clone copies obj but not parent or children, so each child is cloned recursively
		 * to get a deep copy.
		 */
		public Object clone() {
			TreeNode2 n = (TreeNode2) super.clone();

			// clone node including children
			for(int i = 0; i < getChildCount(); i++) {
				TreeNode2 child = (TreeNode2) getChildAt(i);
				child = (TreeNode2) child.clone();
				n.add(child);
				child.setParent(n);
			}
			
			return n;
		}

		String obj;
	}
	
	static final Color bg = new Color(210, 210, 210);
	static final Color selectedbg = new Color(195, 210, 240);

	TreeNode2 top = null;
	/**
	 * Leaves read before any heading line go to this branch, which top gets only if a heading adds
	 * it.
	 */
	TreeNode2 branch = new TreeNode2(Catalog.getCatalog().getString("Default"));
	/**
	 * Per-instance map from raw heading line to branch node.
	 */
	Hashtable branchmap = new Hashtable();
	String[][] replacement;
	
	/**
	 * The instance initializer sets the colors once, and each cell is made 12 pixels wider than
	 * the default preferred size.
	 */
	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
		{
			setBackgroundSelectionColor(selectedbg);
			setBackgroundNonSelectionColor(bg);
			setTextSelectionColor(Color.black);			
		}
		
		public Dimension getPreferredSize() {
			Dimension s = super.getPreferredSize();
			return new Dimension(s.width + 12, s.height);
		}
	};
	
	/**
	 * Static and shared by every ScriptTree, so keys are resource paths alone.
	 */
	static Hashtable treeNode2Map = new Hashtable();
}
