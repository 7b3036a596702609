package fendato.report.internal.binding;

/**
 * Factory of <tt>FilterAttrHolder</tt> which contains default filter 
 * attributes:
 *	<pre>
 *	1.	SourceAttr
 *	2.	FormulaFieldAttr
 *	3.	ConditionAttr
 *	4.	ColumnSelectionAttr
 *	5.	ChartSummaryAttr
 *	</pre>
 *
 */

class ChartDefaultAttrFactory implements DefaultAttrFactory {

	/**
	 * Create a instance of <tt>FilterAttrHolder</tt>.
	 * @return <tt>FilterAttrHolder</tt>
	 */
	public FilterAttrHolder createDefaultAttrHolder() {
		// Each call builds fresh attribute instances, so no two holders share attribute state.
		FilterAttrHolder attrHolder = new FilterAttrHolder();
		attrHolder.add(new SourceAttr());
		attrHolder.add(new FormulaFieldAttr());
		attrHolder.add(new ConditionAttr());
		attrHolder.add(new ColumnSelectionAttr());
		attrHolder.add(new ChartSummaryAttr());
		return attrHolder;
	}
}
