/*
 * Binds a report element to a cube: the data source is kept as the source attribute's prefix and
 * the cube as its source behind a "cube::" prefix. createDynamicQuery builds an XCubeSelection
 * from the selected dimensions, measures, derived measures and dimension conditions, and
 * createDrillThroughQuery narrows that query to one cell. getAttrs yields the 80/20 attribute just
 * before the crosstab attribute and, while executing, keeps only measure conditions. Derived
 * measures live in a list that the XML methods persist, and parsing makes sure every selected
 * dimension and measure appears in the crosstab.
 */
package fendato.report.internal.binding;

import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCubeSelection;
import fendato.uql.XDynamicQuery;
import fendato.uql.erm.DataRef;
import fendato.uql.util.HierarchyListModel;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CubeBindingAttr extends fendato.report.internal.binding.BindingAttr
{
	public CubeBindingAttr()
	{
		this(null, null);
	}

	public CubeBindingAttr(String dataSource, String cube)
	{
		super.setType(2);
		getSourceAttr().setType(5);

		// The data source is set before the cube because setDataSource swaps in a new SourceAttr,
		// which would drop a cube set earlier.
		if(dataSource != null)
			setDataSource(dataSource);

		if(cube != null)
			setCube(cube);

		setSummaryAttr(new CrosstabAttr());
		setBindingOption(new CrosstabOption());
		setEightyTwentyAttr(new EightyTwentyAttr());
	}

	public XDynamicQuery createDynamicQuery()
	{
		XCubeSelection dq = new XCubeSelection();
		dq.setSource(getDataSource());
		dq.setCube(getCube());

		ColumnSelection cols = getColumnSelectionAttr().getColumnSelection();
		ConditionList list = getConditionAttr().getConditionList();

		for(Enumeration attrs = cols.getAttributes(); attrs.hasMoreElements();)
		{
			Object attr = attrs.nextElement();

			// DerivedMeasureRef is tested inside the MeasureRef branch so derived measures become
			// calculated measures built from their expression, while plain measures are added by
			// name; attributes of any other type stay out of the query.
			if(attr instanceof DimensionRef)
				dq.addDimension(((DimensionRef) attr).getName());
			else if(attr instanceof MeasureRef)
			{
				if(attr instanceof DerivedMeasureRef)
				{
					FormulaField field = new FormulaField(((DerivedMeasureRef) attr).getName());

					field.setExpression(((DerivedMeasureRef) attr).getExpression());
					dq.addCalculatedMeasure(field);
				}
				else
					dq.addMeasure(((MeasureRef) attr).getName());
			}
		}

		int cnt = list.getSize();

		for(int i = 0; i < cnt; i++)
		{
			ConditionItem item = list.getConditionItem(i);

			// Only conditions on dimensions become path elements, each at the dimension's level
			// with the condition's first value; measure conditions are not applied here.
			if(item != null && item.getAttribute() instanceof DimensionRef)
			{
				DimensionRef attr = (DimensionRef) item.getAttribute();
				Condition condi = (Condition) item.getXCondition();

				if (attr != null && condi != null) {
					dq.getPath(attr.getName()).
						addElement(
							attr.getLevel(), condi.getValue(0));
				}
			}
		}

		return dq;
	}

	/**
	 * Create dynamic query for drill through a cell.
	 * @param dimensions the dimension list contains the path.
	 * @param measure the measure of the cell.
	 */
	public XDynamicQuery createDrillThroughQuery(DimensionRef[] dimensions,
												 MeasureRef measure) {
		if(dimensions == null || measure == null) {
			return null;
		}

		XCubeSelection dq = (XCubeSelection)createDynamicQuery();
		int len = dimensions.length;

		// Each non-null dimension adds its filter at its level to that dimension's path, on top of
		// the elements already added from the binding's conditions.
		for(int i = 0; i < len; i++) {
			if(dimensions[i] != null) {
				dq.getPath(dimensions[i].getName()).addElement(
					dimensions[i].getLevel(), dimensions[i].getFilter());
			}
		}

		// Every measure except the cell's is removed; entries may be plain names or DataRef
		// objects, so a query on Sales and Cost drilled on a Cost cell keeps only Cost.
		Iterator iter = dq.getMeasureIterator();

		while(iter.hasNext()) {
			Object obj = iter.next();
			String name;

			if(obj instanceof String) {
				name = (String)obj;
			}
			else {
				name = ((fendato.uql.erm.DataRef)obj).getName();
			}

			if(!name.equals(measure.getName())) {
				iter.remove();
			}
		}

		dq.setDrillThrough(true);
		return dq;
	}

	public Enumeration getAllVariables()
	{
		// Walks the attributes from getAttrs(false) one at a time, moving on whenever the current
		// one's variables run out; nextElement relies on hasMoreElements having been called first,
		// since that is what sets enu.
		return new Enumeration() {
			public boolean hasMoreElements() {
				while(attr != null || iterator.hasMoreElements()) {
					if(attr == null) {
						attr = (DataAttr) iterator.nextElement();

						// For a condition attribute, a clone is pruned of items whose attribute is
						// not in the column selection, so only variables of the remaining
						// conditions are reported.
						if(attr instanceof ConditionAttr) {
							attr = (ConditionAttr) attr.clone();
							ConditionList list =
								((ConditionAttr) attr).getConditionList();
							HierarchyListModel hrcyModel =
								new HierarchyListModel(list);
							int size = hrcyModel.getSize();

							// Indices run backwards so removing an item does not shift the ones
							// still to be visited.
							for (int i = size - 1; i >= 0; --i) {
								Object obj = hrcyModel.getElementAt(i);

								if (obj != null &&
									obj instanceof ConditionItem) {
									DataRef attribute =
										((ConditionItem)obj).getAttribute();

									if (!getColumnSelectionAttr().
										getColumnSelection().
										containsAttribute(attribute)) {
										hrcyModel.removeConditionItem(i);
									}
								}
							}

							enu = ((ConditionAttr) attr).getAllVariables();
						}
						else
							enu = attr.getAllVariables();
					}

					if(enu.hasMoreElements())
						return true;

					attr = null;
					enu = null;
				}

				return false;
			}

			public Object nextElement() {
				return enu.nextElement();
			}

			Enumeration iterator = getAttrs(false);
			DataAttr attr = null;
			Enumeration enu = null;
		};
	}

	protected Enumeration getAttrs(boolean executing)
	{
		return new AttrEnumeration(super.getAttrs(executing), executing);
	}

	public CrosstabAttr getCrosstabAttr()
	{
		return (CrosstabAttr) getSummaryAttr();
	}

	public boolean updateSummaryAttr() {
		return true;
	}

	protected boolean updateSummaryAttr(boolean updateOptions) {
		return true;
	}

	public EightyTwentyAttr getEightyTwentyAttr() {
		return eightyTwentyAttr;
	}

	public void setEightyTwentyAttr(EightyTwentyAttr eightyTwentyAttr) {
		this.eightyTwentyAttr = eightyTwentyAttr;
	}

	public String getDataSource() {
		return getSourceAttr().getPrefix();
	}

	public void setDataSource(String dataSource) {
		// A null or different data source resets the whole binding: a new SourceAttr of the same
		// type, fresh crosstab, options and 80/20 attributes, empty conditions and column
		// selection, and no derived measures; the new SourceAttr carries no cube either.
		if(dataSource == null || !dataSource.equals(getDataSource())) {
			SourceAttr sourceAttr = new SourceAttr();
			sourceAttr.setPrefix(dataSource);
			sourceAttr.setType(5);
			setSourceAttr(sourceAttr);

			setSummaryAttr(new CrosstabAttr());
			setBindingOption(new CrosstabOption());
			setEightyTwentyAttr(new EightyTwentyAttr());

			// reset other properties
			setConditionAttr(new ConditionAttr());
			setColumnSelectionAttr(new ColumnSelectionAttr());
			removeAllDerivedMeasures();
		}
		else {
			getSourceAttr().setPrefix(dataSource);
		}
	}

	public String getCube() {
		String source = getSourceAttr().getSource();

		if(source == null) {
			return null;
		}

		// The text after the first "cube::" is the cube name, so "cube::Sales" gives "Sales"; a
		// source without the prefix is returned as is.
		int index = source.indexOf("cube::");
		return (index >= 0) ? source.substring(index + 6) : source;
	}

	public void setCube(String cube) {
		SourceAttr sourceAttr = getSourceAttr();
		if(cube != null) {
			sourceAttr.setSource("cube::" + cube);
		}
		else {
			sourceAttr.setSource(null);
		}
	}

	public Object clone() {
		CubeBindingAttr attr = (CubeBindingAttr)super.clone();
		attr.derivedMeasures = (ArrayList)Tool.deepCloneCollection(derivedMeasures);
		attr.eightyTwentyAttr = (EightyTwentyAttr)eightyTwentyAttr.clone();
		return attr;
	}

	public Enumeration getDerivedMeasures() {
		return new IteratorEnumeration(derivedMeasures.iterator());
	}

	public int getDerivedMeasureCount() {
		return derivedMeasures.size();
	}

	public MeasureRef getDerivedMeasure(int idx) {
		return (MeasureRef)derivedMeasures.get(idx);
	}

	public void setDerivedMeasure(int idx, MeasureRef measure) {
		derivedMeasures.set(idx, measure);
	}

	/**
	 * A measure already in the list, as judged by equals, is not added again; parsing relies on
	 * this as well.
	 */
	public void addDerivedMeasure(MeasureRef measure) {
		if(!derivedMeasures.contains(measure)) {
			derivedMeasures.add(measure);
		}
	}

	public void removeDerivedMeasure(MeasureRef measure) {
		derivedMeasures.remove(measure);
	}

	public void removeAllDerivedMeasures() {
		derivedMeasures.clear();
	}

	protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		// The derivedMeasures element is always written, even when empty.
		writer.println("<derivedMeasures>");

		for(Enumeration measures=getDerivedMeasures(); measures.hasMoreElements();) {
			((MeasureRef)measures.nextElement()).writeXML(writer);
		}

		writer.println("</derivedMeasures>");
	}

	protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		Element measuresElem = Tool.getChildNodeByTagName(elem, "derivedMeasures");

		if(measuresElem != null) {
			NodeList refs = Tool.getChildNodesByTagName(measuresElem, "dataRef");

			// Each dataRef child is built from its class attribute by reflection, so the class
			// needs an accessible no-argument constructor; children without a class attribute are
			// skipped.
			for(int i=0; refs!=null && i<refs.getLength(); i++) {
				Element refElem = (Element) refs.item(i);
				String refClass = Tool.getAttribute(refElem, "class");

				if(refClass != null) {
					MeasureRef measure =
					(MeasureRef) Class.forName(refClass).newInstance();
					measure.parseXML(refElem);
					addDerivedMeasure(measure);
				}
			}
		}

		SummaryAttr summaryAttr = getSummaryAttr();
		CrosstabAttr crosstabAttr;

		// A summary attribute that is not a CrosstabAttr is replaced by an empty one before the
		// headers are filled.
		if(!(summaryAttr instanceof CrosstabAttr)) {
			crosstabAttr = new CrosstabAttr();
			setSummaryAttr(crosstabAttr);
		}
		else {
			crosstabAttr = (CrosstabAttr)summaryAttr;
		}

		//update runtime stage old binding dimension scope to 0(all)
		ColumnSelection columnSelection =
			getColumnSelectionAttr().getColumnSelection();

		for(int i = 0, len = columnSelection.getAttributeCount(); i < len; i++) {
			DataRef attr = columnSelection.getAttribute(i);

			if(attr instanceof DimensionRef) {
				DimensionRef dim = (DimensionRef)attr;

				if(dim.getScope() < 0) {
					dim.setScope(0);
				}

				// A dimension found in the row headers is normalized there, otherwise the column
				// headers are checked, and if it is in neither it is appended as the last row
				// header.
				DimensionRef rdim =
					(DimensionRef)crosstabAttr.containsInRowHeaders(dim);

				if(rdim != null) {
					if(rdim.getScope() < 0) {
						rdim.setScope(0);
					}
				}
				else {
					DimensionRef cdim =
						(DimensionRef) crosstabAttr.containsInColumnHeaders(dim);

					if(cdim != null) {
						if(cdim.getScope() < 0) {
							cdim.setScope(0);
						}
					}
					else {
						crosstabAttr.addRowHeader(
							crosstabAttr.getRowHeaderCount(), dim);
					}
				}
			}
			else if(attr instanceof MeasureRef) {
				MeasureRef measure = (MeasureRef)attr;

				// A selected measure missing from the aggregates is added as a new AggregateField.
				if(crosstabAttr.containsInAggregate(measure) == null) {
					crosstabAttr.addAggregate(new AggregateField(measure));
				}
			}
		}
	}

	private ArrayList derivedMeasures = new ArrayList();
	private EightyTwentyAttr eightyTwentyAttr = null;

	private class AttrEnumeration implements Enumeration {
		/**
		 * One element is read ahead, so hasMoreElements only checks next; a null from the base
		 * enumeration therefore ends the walk.
		 */
		public AttrEnumeration(Enumeration base, boolean executing) {
			this.base = base;
			this.executing = executing;

			if(base.hasMoreElements()) {
				next = base.nextElement();
			}
		}

		public boolean hasMoreElements() {
			return next != null;
		}

		public Object nextElement() {
			Object obj = next;

			// When the pending element is the crosstab attribute, the 80/20 attribute is returned
			// first without advancing, so the following call returns the crosstab attribute
			// itself; the flag makes this happen once.
			if(!eightyTwentyReturned &&
				obj != null && obj instanceof CrosstabAttr &&
				eightyTwentyAttr != null) {
				eightyTwentyReturned = true;
				obj = eightyTwentyAttr;
			}
			else {
				if(base.hasMoreElements()) {
					next = base.nextElement();
				}
				else {
					next = null;
				}
			}

			// While executing, a condition attribute is replaced by a new one holding only measure
			// conditions, with variables filled from the original's variable table.
			if(executing && obj != null && obj instanceof ConditionAttr) {
				ConditionAttr ca = (ConditionAttr)obj;
				ConditionList oldConditionList = ca.getConditionList();
				ConditionAttr nca = new ConditionAttr();
				ConditionList newConditionList = nca.getConditionList();

				int junction = -1;

				// A junction is remembered only after an item was kept and is written just before
				// the next kept measure item; A(measure) AND B(dimension) OR C(measure) becomes A
				// OR C, and a leading junction is dropped.
				for (int i = 0; i < oldConditionList.getSize(); i++) {
					// Remove junction operator if condition items are deleted.
					if (oldConditionList.isJunctionOperator(i)) {
						if (newConditionList.getSize() > 0) {
							junction = i;
						}

						continue;
					}

					ConditionItem item = 
						oldConditionList.getConditionItem(i);
					//Only filter on the measures.
					if (item != null && item.getAttribute() instanceof MeasureRef) {
						if (junction >= 0) {
							newConditionList.append(oldConditionList.getItem(junction));
							junction = -1;
						}

						newConditionList.append(item);
					}
				}

				nca.replaceVariables(ca.getVariableTable());
				obj = nca;
			}

			return obj;
		}

		private boolean executing = false;
		private boolean eightyTwentyReturned = false;

		private Enumeration base = null;
		private Object next = null;
	};
}
