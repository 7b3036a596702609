package fendato.report.internal.binding;

import fendato.util.Catalog;

/**
 * ChartSummaryAttr holds the chart summary information.
 * It groups and summarizes the data when it is attached as the filter.
 *
 */
public class ChartSummaryAttr extends AbstractSummaryAttr {
	public static String name() {
		return Catalog.getString("Chart Summary"); 
	}
	
	public String getName() {
		return name();
	}
	
	/**
	 * Initializes a new instance of ChartSummaryAttr.
	 */
	public ChartSummaryAttr() {
		// Each attribute owns its own ChartSummaryInfo.
		info = new ChartSummaryInfo();
	}
	
	/**
	 * Clone this SummaryAttr.
	 * @return cloned object.
	 */
	public Object clone() {
		AbstractSummaryAttr sattr = new ChartSummaryAttr();
		// The info is cloned too, so editing the copy's summary leaves this attribute unchanged.
		sattr.info = (SummaryInfo) info.clone();
		return sattr;
	}
}
