/*
 * Renders each repository tree node with a localized label, an icon for its kind and a tooltip.
 * The cell method picks an override icon for the current node and stores it in a shared field. It
 * then calls the default renderer, which asks the leaf, open and closed icon getters for an icon,
 * and each getter returns that override when one is set. The field is reset on every call, so one
 * node's override does not carry over to the next.
 */
package fendato.sree.viewer;

import fendato.sree.ArchiveEntry;
import fendato.sree.RepletEntry;
import fendato.sree.RepositoryEntry;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Component;
import java.awt.Image;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The RepositoryTreeRenderer class is responsible for rendering a JTree
 * whose nodes represent repository entries.
 */
public class RepositoryTreeRenderer extends DefaultTreeCellRenderer {    
	/**
	 * Constructor.
	 */
	public RepositoryTreeRenderer(Catalog catalog) {
		super();

		this.catalog = catalog;
	}

	/**
	 * Sets the value of the current tree cell to <code>value</code>.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
												  boolean selected,
												  boolean expanded, boolean leaf,
												  int row, boolean hasFocus) 
	{
		// Every tree node must be a RepositoryEntry; any other node type fails this cast.
		RepositoryEntry node = (RepositoryEntry) value;

		String name = node.toString();
		// Cleared first so that nodes matching no branch below fall back to the default icons.
		over = null;

		// only localize the root and the "My Reports" entry names
		if(node.isRoot() || node.getPath().equals("My Reports")) {
			// Only the displayed label is translated; the tooltip is still built from the
			// untranslated entry.
			name = catalog.getString(name);
		}

		if(node.isArchive()) {
			ArchiveEntry entry = (ArchiveEntry) node;

			// Composite archives pick an image by the expanded flag; other archives take the icon
			// for their file type.
			if(entry.isCompositeArchive()) {
				if(expanded) {
					over = new ImageIcon(cimg_open);
				}
				else {
					over = new ImageIcon(cimg);
				}
			}
			else {
				over = SUtil.getTypeIcon(entry.getFileType());
			}
		}
		else if (node.isReplet()) {
			RepletEntry entry = (RepletEntry) node;

			// Pregenerated wins when both flags are true; a replet with neither keeps the default
			// icon.
			if(entry.isPregenerated()) {
				over = new ImageIcon(pimg);
			}
			else if (entry.isParamOnly()) {
				over = new ImageIcon(paramOnlyImg);
			}
		}

		// A null result leaves this cell without a tooltip.
		setToolTipText(getTooltipText(node));

		// Passing the label string instead of the node makes the default renderer display that
		// text.
		return super.getTreeCellRendererComponent(tree, name, selected,
			expanded, leaf, row, hasFocus);
	}

	/**
	 * Get the tooltip text for a repository entry.
	 */
	private String getTooltipText(RepositoryEntry entry) {
		if(entry.isReplet()) {
			String desc = ((RepletEntry) entry).getDescription();

			if(desc != null && desc.length() > 0) {
				return desc.replace('\n', ' ');
			}
		}
		else if(entry.isArchive()) {
			ArchiveEntry aentry = (ArchiveEntry) entry;

			if(!aentry.isCompositeArchive()) {
				StringBuffer buf = new StringBuffer();
				String comment = aentry.getComment();

				if(comment != null && comment.length() > 0) {
					buf.append(comment.replace('\n', ' '));
				}

				Date date = aentry.getDate();

				// Example: comment "Q1" plus a date gives "Q1[" + formatted date + "]" with no
				// space; with neither, the result is an empty string, while composite archives
				// fall through to null.
				if(date != null) {
					buf.append('[');
					buf.append(SUtil.getDateTimeFormat().format(date));
					buf.append(']');
				}

				return buf.toString();
			}
		}

		return null;
	}

	@Override
	public Icon getLeafIcon() {
		// All three getters share one override, so the chosen icon shows whether the node is a
		// leaf, open or closed.
		return (over != null) ? over : super.getLeafIcon();
	}

	@Override
	public Icon getClosedIcon() {
		return (over != null) ? over : super.getClosedIcon();
	}

	@Override
	public Icon getOpenIcon() {
		return (over != null) ? over : super.getOpenIcon();
	}

	/**
	 * Loaded once with the class and shared by every renderer; each cell wraps them in a new
	 * ImageIcon.
	 */
	private static final Image pimg = Tool.getImage(null, 
						   "/fendato/sree/web/images/preplet.gif");
	private static final Image paramOnlyImg = Tool.getImage(null,
						   "/fendato/sree/web/images/param_only_replet.gif");
	private static final Image cimg = 
			Tool.getImage(null, "/fendato/sree/web/images/filecomp.gif");
	private static final Image cimg_open = 
			Tool.getImage(null, "/fendato/sree/web/images/filecomp-open.gif");

	private Catalog catalog;
	private Icon over;
}
