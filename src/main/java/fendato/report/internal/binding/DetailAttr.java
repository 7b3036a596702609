package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.internal.table.DetailFilter;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Hidden details are kept as a map from group index gi to a sorted set of ri values, plus a list
 * of paths.
 */
public class DetailAttr extends DataAttr implements Cloneable, Serializable
{
	/**
	 * Create filter to pre-generate data in lens.
	 * @param lens table to pre-generate.
	 * @param sheet generate this result to.
	 * @return decorated lens for pre-generated table.
	 */
	public TableLens createFilter(TableLens lens, ReportSheet sheet) {
		// Only a grouped lens with something hidden is wrapped. Otherwise the lens is returned
		// unchanged.
		if(hiddenCount > 0) {
			if(lens instanceof GroupedTable) {
				return new DetailFilter((GroupedTable)lens, this);
			}
			else {
				ReportLog.print("Can't hide details on ungrouped table.", ReportLog.WARNING);
			}
		}

		return lens;
	}

	/**
	 * Add groups to hide the details. The details in these groups
	 * is be hidden in DetailFilter.
	 */
	public void hideDetails(int gi, int ri, String path) {
		Integer gidx = new Integer(gi), ridx = new Integer(ri);
		TreeSet set = (TreeSet) hiddenGroups.get(gidx);

		if(set == null) {
			set = new TreeSet();
			hiddenGroups.put(gidx, set);
		}

		// hiddenCount counts distinct (gi, ri) pairs, so hiding the same pair twice counts once.
		if(!set.contains(ridx)) {
			set.add(ridx);
			hiddenCount++;
		}

		if(path != null && !hiddenPaths.contains(path))
			hiddenPaths.add(path);
	}

	/**
	 * Remove the details from the hidden list.
	 */
	public void showDetails(int gi, int ri, String path) {
		Integer gidx = new Integer(gi), ridx = new Integer(ri);
		TreeSet set = (TreeSet) hiddenGroups.get(gidx);

		if(set != null && set.contains(ridx)) {
			set.remove(ridx);
			hiddenCount--;

			// Empty sets are removed, so a lookup on that group returns null again.
			if(set.isEmpty())
				hiddenGroups.remove(gidx);
		}

		if(path != null)
			hiddenPaths.remove(path);
	}

	/**
	 * Check if the details in a group is hidden.
	 */
	public boolean isDetailsHidden(int gi, int ri) {
		return isDetailsHidden(gi, ri, null);
	}

	/**
	 * Check if the details in a group is hidden.
	 */
	public boolean isDetailsHidden(int gi, int ri, String path) {
		boolean hidden = isAllDetailsHidden();

		if(!hidden) {
			TreeSet set = (TreeSet) hiddenGroups.get(new Integer(gi));

			if(set != null) {
				hidden = set.contains(new Integer(ri));

				// With a path, both the pair and the path must be recorded.
				if(path != null)
					hidden = hidden && hiddenPaths.contains(path);
			}
		}

		return hidden;
	}

	/**
	 * Get the outmost hidden group level of a vertical group.
	 * @param gi group index.
	 * @return the outmost hidden group level, -1 if no groups hidden.
	 */
	public int getHiddenGroupLevel(int gi) {
		// When all details are hidden the result is 0 for every group.
		int hidden = isAllDetailsHidden() ? 0 : -1;

		if(hidden < 0) {
			TreeSet set = (TreeSet) hiddenGroups.get(new Integer(gi));

			// The smallest ri in the set, e.g. {1, 3} gives 1.
			if(set != null)
				hidden = ((Integer) set.first()).intValue();
		}

		return hidden;
	}

	/**
	 * Check if all the details are hidden.
	 */
	public boolean isAllDetailsHidden() {
		boolean hidden = false;
		// The all-hidden state is stored as the pair (-1, -1), set by hideDetails(-1, -1, path).
		TreeSet set = (TreeSet) hiddenGroups.get(new Integer(-1));

		if(set != null) {
			hidden = set.size() > 0 && ((Integer) set.first()).intValue() == -1;
		}

		return hidden;
	}

	/**
	 * Method used to replace all variables in this class.
	 */
	public void replaceVariables(VariableTable vars) {
	}

	/**
	 * Method used to gather all variables.
	 */
	public Enumeration getAllVariables() {
		return Tool.emptyEnumeration();
	}

	/**
	 * Write out the XML format of the data.
	 * @param writer PrintWriter to use.
	 */
	protected void writeAttributes(PrintWriter writer) {
	}

	// write contents of the attr
	protected void writeContents(PrintWriter writer) {
	}

	/**
	 * Parse and restore this object from xml.
	 */
	protected void parseAttributes(Element elem) throws Exception {
	}

	// parse the contents of the attr
	protected void parseContents(Element elem) throws Exception {
	}

	/**
	 * Return a clone of this binding attr.
	 */
	public Object clone() {
		DetailAttr attr = (DetailAttr) super.clone();
		// Each TreeSet is copied, so the two copies do not share hidden state.
		attr.hiddenGroups = new HashMap();
		Iterator keys = hiddenGroups.keySet().iterator();

		while(keys.hasNext()) {
			Object key = keys.next();
			attr.hiddenGroups.put(key, ((TreeSet) hiddenGroups.get(key)).clone());
		}
		attr.hiddenPaths = (Vector) hiddenPaths.clone();
		return attr;
	}

	/**
	 * Create embedded data attr.
	 * @return embedded data attr.
	 */
	public DataAttr createEmbeddedDataAttr() {
		return (DataAttr) clone();
	}
	
	// map of group -> Set(ri) pair of hidden details
	private HashMap hiddenGroups = new HashMap();
	private Vector hiddenPaths = new Vector();
	private int hiddenCount = 0;
}
