package fendato.report.internal;

import fendato.report.PageBreakElement;
import fendato.report.ReportSheet;
import fendato.util.Catalog;

/**
 * PageBreakElementDef, the definition of a report page break element.
 *
 */
public class PageBreakElementDef extends AreaBreakElementDef 
												implements PageBreakElement {
	/**
	 * Constructor.
	 */
	public PageBreakElementDef(ReportSheet report) {
		super(report);
		// The label and the type in toString are looked up in the catalog, so they follow the
		// locale.
		this.label = Catalog.getCatalog().getString("Page Break");
	}

	/**
	 * Get a string representation of this element definition.
	 */
	@Override
	public String toString() {
		return getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
	}

	/**
	 * Get object type.
	 */
	@Override
	public String getType() {
		// The same string is also the catalog key used in toString.
		return "PageBreak";
	}
}
