package fendato.uql;

import fendato.uql.erm.DataRef;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A selection query on an OLAP cube.
 */
public class XCubeSelection
	implements XDynamicQuery, Serializable
{
	/**
	 * Query type.
	 */
	public static final String CUBE_TYPE = "Cube";

	/**
	 * Create a selection.
	 */
	public XCubeSelection() {
		// Construction fails with a RuntimeException when the "Olap" component is unavailable, so
		// no selection can exist without it.
		if(!Tool.isComponentAvailable("Olap")) {
			throw new RuntimeException(
				"Style Report EE does not support OLAP queries.");
		}

		dimensions = new ArrayList();
		measures = new ArrayList();
		paths = new HashMap();
	}

	/**
	 * Get the source name.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Set the source name.
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Get the cube name.
	 */
	public String getCube() {
		return cube;
	}

	/**
	 * Set the cube name.
	 */
	public void setCube(String cube) {
		this.cube = cube;
	}

	/**
	 * Get the query type identifier.
	 */
	public final String getType() {
		return CUBE_TYPE;
	}

	/**
	 * Get the dimensions as java.lang.String's.
	 */
	public Enumeration getDimensions() {
		return new IteratorEnumeration(dimensions.iterator());
	}

	/**
	 * Add a dimension to the selection.
	 */
	public void addDimension(String dim) {
		// Duplicate names are ignored. Only the first add stores a new empty Path, replacing any
		// path set earlier through setPath for that name.
		if(!dimensions.contains(dim)) {
			dimensions.add(dim);
			paths.put(dim, new Path());
		}
	}

	/**
	 * Remove a dimension from the selection.
	 */
	public void removeDimension(String dim) {
		dimensions.remove(dim);
	}

	/**
	 * Get the measures, as measure names or calculated measure refs.
	 */
	public Enumeration getMeasures() {
		return new IteratorEnumeration(measures.iterator());
	}

	/**
	 * Get an iterator over the measures, as measure names or calculated
	 * measure refs.
	 */
	public Iterator getMeasureIterator() {
		// This is the live list iterator. Removing through it changes the selection, and adding a
		// measure during iteration makes the next call throw ConcurrentModificationException.
		return measures.iterator();
	}

	/**
	 * Add a measure to the selection.
	 */
	public void addMeasure(String measure) {
		if(!measures.contains(measure)) {
			measures.add(measure);
		}
	}

	/**
	 * Remove a measure from the selection.
	 */
	public void removeMeasure(String measure) {
		measures.remove(measure);
	}
		
	/**
	 * Add a calculated measure to the selection.
	 */
	public void addCalculatedMeasure(DataRef ref) {
		// Calculated measures share the list with measure names, so getMeasures yields both String
		// and DataRef items. The duplicate check relies on DataRef equality.
		if(!measures.contains(ref)) {
			measures.add(ref);
		}
	}

	/**
	 * Remove a calculated measure from the selection.
	 */
	public void removeCalculatedMeasure(DataRef ref) {
		measures.remove(ref);
	}

	/** 
	 * Check whether detailed data in the cube can be retrieved. 
	 */ 
	public boolean isDrillThrough() {
		return drillThrough;
	}

	/** 
	 * Set whether detailed data in the cube can be retrieved. 
	 */ 
	public void setDrillThrough(boolean drillThrough) {
		this.drillThrough = drillThrough;
	}

	/**
	 * Check if blank rows should be suppressed.
	 */
	public boolean isSuppressBlankRows() {
		return suppressBlankRows;
	}

	/**
	 * Set the flag to suppress blank rows.
	 */
	public void setSuppressBlankRows(boolean suppressBlankRows) {
		this.suppressBlankRows = suppressBlankRows;
	}

	/**
	 * Get the selection path.
	 * @param dim dimension name.
	 */
	public Path getPath(String dim) {
		// Returns null for a name that was never added or set.
		return (Path) paths.get(dim);
	}

	/**
	 * Set the view path.
	 * @param dim dimension name.
	 */
	public void setPath(String dim, Path path) {
		// Replaces any existing path. This does not add the dimension, so a name that is not in
		// the list is left out of toString.
		paths.put(dim, path);
	}

	/**
	 * Set a property of the selection.
	 */
	public void setProperty(String name, Object val) {
		propmap.put(name, val);
	}

	/**
	 * Get a property of the selection.
	 */
	public Object getProperty(String name) {
		return propmap.get(name);
	}

	/**
	 * The dimension view path.
	 */
	public class Path implements Serializable {
		/**
		 * Get the number of path elements.
		 */
		public int getLength() {
			return elements.size();
		}
	
		/**
		 * Get a path element.
		 */
		public PathElement getElementAt(int idx) {
			// The index must be from 0 to getLength() - 1, or the list throws
			// IndexOutOfBoundsException.
			return (PathElement) elements.get(idx);
		}

		/**
		 * Add a path element.
		 */
		public void addElement(String lvl, Object val) {
			elements.add(new PathElement(lvl, val));
		}

		/**
		 * Remove a path element.
		 */
		public void removeElementAt(int idx) {
			elements.remove(idx);
		}
		
		/** 
		 * Remove all elements.
		 */
		public void removeAllElements() {
			elements.clear();
		}

		/**
		 * Get the string representation of the path.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();

			for(int i = 0; i < elements.size(); i++) {
				// Each element gives one line with its index, for example
				// "0:PathElement[Year][2004]".
				buf.append("" + i + ":" + getElementAt(i) + "\n");
			}

			return buf.toString();
		}

		/**
		 * Elements keep the order they were added in; index 0 is the first level added.
		 */
		private ArrayList elements = new ArrayList();
	}

	/**
	 * The element in a view path.
	 */
	public class PathElement implements Serializable {
		/**
	 	 * Create a path element.
	 	 */
		public PathElement(String lvl, Object val) {
			this.level = lvl;
			this.value = val;
		}

		/**
		 * Get the level name.
		 */
		public final String getLevel() {
			return level;
		}

		/**
		 * Get the value.
		 */
		public final Object getValue() {
			return value;
		}

		/**
		 * Get the string representation of the path element.
	 	 */
		public String toString() {
			return "PathElement[" + level + "][" + value + "]";
		}

		private String level;
		private Object value;
	}

	/**
	 * Get the string representation of this selection.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("CubeSelection[source:" + source + "]" + 
			"[cube:" + cube + "]" + "[drill:" + drillThrough + "]" + 
			"[sup:" + suppressBlankRows + "]\n"); 
		Enumeration dims = getDimensions();

		while(dims.hasMoreElements()) {
			String dim = (String) dims.nextElement();
			buf.append("Dim[" + dim + "]\n");
			buf.append("   Path[" + getPath(dim) + "]\n");
		}

		Enumeration meas = getMeasures();

		while(meas.hasMoreElements()) {
			buf.append("Measure[" + meas.nextElement() + "]\n");
		}

		return buf.toString();
	}

	private String source;
	private String cube;
	private ArrayList dimensions;
	private ArrayList measures;
	private HashMap paths;
	private boolean drillThrough = false;
	private boolean suppressBlankRows = false; 
	private HashMap propmap = new HashMap();
}
