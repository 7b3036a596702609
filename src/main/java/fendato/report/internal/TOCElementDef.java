package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TOC;
import fendato.report.TOCElement;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TOCElementInfo;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

/**
 * Element that displays a table of contents.
 */
public class TOCElementDef extends CompositeElementDef implements TOCElement {

	/**
	 * A copy of the TOC (the element's font, colors and spacings go into it, so a shared style
	 * such as TOC.DEFAULT stays as it is) is kept in the element info and drawn through a TOCLens
	 * built over it.
	 */
	public TOCElementDef(ReportSheet report, TOC toc) {
		super(report, null);
		((TOCElementInfo) einfo).setTOC(toc = (TOC) toc.clone());
		setComposite(new TOCLens(report, toc));
	}

	/**
	 * Change the reference to its new parent report.
	 * <p/>
	 * The report is also set in the composite.
	 */
	public void setReport(ReportSheet report) {
		// The lens keeps its own report reference, so it is updated along with the element.
		super.setReport(report);
		((TOCLens) getComposite()).setReport(report);
	}

	/**
	 * Every cast of einfo in this class expects this type.
	 */
	protected ElementInfo createElementInfo() {
		return new TOCElementInfo();
	}

	public TOC getTOC() {
		return ((TOCElementInfo) einfo).getTOC();
	}

	/**
	 * Set the TOC object.
	 */
	public void setTOC(TOC toc) {
		Hashtable spacings = getLevelSpacings();
		((TOCElementInfo) einfo).setTOC(toc);
		((TOCElementInfo) einfo).getTOC().setBaseFont(getFont());
		((TOCElementInfo) einfo).getTOC().setForeground(getForeground());
		((TOCElementInfo) einfo).getTOC().setBackground(getBackground());
		if (spacings != null) {
			((TOCElementInfo) einfo).getTOC().setLevelSpacings(spacings);
		}
		// The new TOC takes this element's font, colors and level spacings above, then the lens is
		// rebuilt over it; toc must not be null.
		setComposite(new TOCLens(getReport(), toc));
	}

	public void setFont(Font f) {
		super.setFont(f);
		// Without a TOC only the element keeps the font; setTOC copies it over later.
		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().setBaseFont(f);
		}
	}

	/**
	 * Set the element info attribute.
	 */
	public void setElementInfo(ElementInfo info) {
		// info must be a TOCElementInfo holding a TOC. The TOC is installed first so the setters
		// below push the element's font and colors into it.
		einfo = info;
		setTOC(((TOCElementInfo) einfo).getTOC());
		setFont(getFont());
		setForeground(getForeground());
		setBackground(getBackground());
	}

	/**
	 * Set current foreground of this element.
	 */
	public void setForeground(Color color) {
		super.setForeground(color);

		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().setForeground(color);
		}
	}

	/**
	 * Set the current background of this element.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);

		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().setBackground(color);
		}
	}

	/**
	 * Set the page format.
	 *
	 * @param fmtStr PageFormat
	 */
	public void setPageFormat(String fmtStr) {
		// Ignored when no TOC is set.
		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().setPageFormat(fmtStr);
		}
	}

	/**
	 * Read the page format of the TOC; the value is not returned and the
	 * argument is not used.
	 */
	public void getPageFormat(String fmtStr) {
		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().getPageFormat();
		}
	}

	/**
	 * Set the level spacings of the TOC.
	 *
	 * @param levelSpacings level spacings
	 */
	public void setLevelSpacings(Hashtable levelSpacings) {
		if (((TOCElementInfo) einfo).getTOC() != null) {
			((TOCElementInfo) einfo).getTOC().setLevelSpacings(levelSpacings);
		}
	}

	/**
	 * Get the level spacings of the TOC.
	 *
	 * @return level spacings, or null if there is no TOC
	 */
	public Hashtable getLevelSpacings() {
		if (((TOCElementInfo) einfo).getTOC() != null) {
			return ((TOCElementInfo) einfo).getTOC().getLevelSpacings();
		}

		return null;
	}

	/**
	 * Get element type id name.
	 */
	public String getType() {
		return "TOC";
	}

	/**
	 * Get a string representation of the element.
	 *
	 * @return element's full name with its type.
	 */
	@Override
	public String toString() {
		// Uses the full name, unlike the subreport element, which uses the ID.
		return getFullName() + " [" + Catalog.getCatalog().getString(getType()) + "]";
	}

	public Object clone() {
		TOCElementDef elem = (TOCElementDef) super.clone();

		// The clone is given a copy of the original's TOC, and setTOC restyles it with the clone's
		// font and colors.
		elem.setTOC((TOC) getTOC().clone());
		elem.setComposite(new TOCLens(getReport(), elem.getTOC()));
		return elem;
	}
}
