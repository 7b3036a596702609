package fendato.sree.composer.info;

import fendato.report.ReportElement;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.internal.SectionXElement;
import fendato.report.internal.binding.SectionOptionInfo;
import fendato.report.internal.binding.SectionSummaryAttr;
import fendato.report.internal.binding.SummaryInfo;

import java.util.Vector;

/**
 * SectionInfo holds information of a SectionXElement for easy access.
 *
 */
public class SectionInfo extends TableGroupableInfo {
	/**
	 * Default constructor.
	 */
	public SectionInfo() {
		super();
	}

	/**
	 * Constructor with a specified SectionXElement instance.
	 * @param ele SectionXElement instance.
	 */
	public SectionInfo(ReportElement ele) {
		super(ele);

		// Throws ClassCastException for anything but a SectionXElement; the superclass constructor
		// has already cast it to Groupable.
		SectionXElement sele = (SectionXElement) ele;
		setVisible(sele.isVisible());

		SectionLens section = sele.getSection();
		setSection(section);

		SummaryInfo summaryInfo = sele.getSummaryInfo();

		if(summaryInfo != null) {
			// Assumes the option info of a section summary is a SectionOptionInfo.
			SectionOptionInfo info =
				(SectionOptionInfo) summaryInfo.getOptionInfo();
			setGrandTotal(info.isGrandTotal());
		}

		// Each flag is true only for the exact text "true"; a missing property or any other text
		// gives false.
		String prop = sele.getProperty("gen.textbox");
		setGenTextbox(prop != null && prop.equals("true"));

		prop = sele.getProperty("gen.removeAll");
		setGenRemoveAll(prop != null && prop.equals("true"));

		prop = sele.getProperty("field.name");
		setShowFieldName(prop != null && prop.equals("true"));

		prop = sele.getProperty("suppress.blank");
		setSuppressBlank(prop != null && prop.equals("true"));

		prop = sele.getProperty("gen.vgap");

		// Integer.parseInt throws NumberFormatException on null too, so a missing or non-numeric
		// gap keeps the default of 2.
		try {
			setGenVgap(Integer.parseInt(prop));
		}
		catch(NumberFormatException e) {
		}

		prop = sele.getProperty("gen.hgap");

		// Same as the vertical gap; the default of 4 is kept.
		try {
			setGenHgap(Integer.parseInt(prop));
		}
		catch(NumberFormatException e) {
		}

		prop = sele.getProperty("gen.layout");

		// Layout defaults to "N" when the property is absent.
		if(prop == null) {
			prop = "N";
		}

		setGenLayout(prop);
	}

	/**
	 * Get the SectionLens in the SectionInfo.
	 * @return SectionLens instance.
	 */
	public SectionLens getSection() {
		return section;
	}

	/**
	 * Set the SectionLens in the SectionInfo.
	 * @param section SectionLens instance need to set.
	 */
	public void setSection(SectionLens section) {
		this.section = section;
	}

	/**
	 * Get the section bands with their levels, in order of headers,
	 * content and footers.
	 * @return SectionBandLevel[] instance.
	 */
	public SectionBandLevel[] getSectionBandLevels() {
		// Result order: headers outermost first, then the innermost content bands, then footers
		// innermost first. Level 0 is the outermost lens. A null section gives an empty array.
		SectionLens section = this.section;
      Vector bands = new Vector();
		Vector content = new Vector();
		Vector footer = new Vector();
		int level = 0;

		// The walk stops at a null lens, or when the lens is itself a SectionBand.
		while(!(section instanceof SectionBand || section == null)) {
			SectionBand[] header = section.getSectionHeader();
			SectionBand[] footr = section.getSectionFooter();

			for(int i = 0; i < header.length; i++) {
				bands.addElement(new SectionBandLevel(header[i],
													  SectionBandLevel.HEADER,
													  level));
			}

			// Each level's footers are added in reverse. The final reversed copy then puts them
			// back in order with inner levels first, e.g. level 0 [A,B] and level 1 [C] end as C,
			// A, B.
			for(int i = footr.length - 1; i >= 0; i--) {
				footer.addElement(new SectionBandLevel(footr[i],
													   SectionBandLevel.FOOTER,
													   level));
			}

			// Nested content goes one level deeper; band content ends the walk.
			if(section.getSectionContent() instanceof SectionLens) {
				section = (SectionLens) section.getSectionContent();
				level++;
			}
			else {
				SectionBand[] con = (SectionBand[]) section.getSectionContent();

				for(int i = 0; i < con.length; i++) {
					content.add(new SectionBandLevel(con[i],
													 SectionBandLevel.CONTENT,
													 level));
				}

				break;
			}
		}

		for(int i = 0; i < content.size(); i++) {
			bands.add(content.elementAt(i));
		}

		for(int i = footer.size() - 1; i >= 0; i--) {
			bands.add(footer.elementAt(i));
		}

		SectionBandLevel[] ret = new SectionBandLevel[bands.size()];
		bands.copyInto(ret);
		return ret;
	}

	/**
	 * Check whether or not to generate textbox in the designer.
	 * @return boolean generate textbox or not.
	 */
	public boolean isGenTextbox() {
		return genTextbox;
	}

	/**
	 * Set whether or not to generate textbox in the designer.
	 * @param genTextbox boolean generate textbox or not.
	 */
	public void setGenTextbox(boolean genTextbox) {
		this.genTextbox = genTextbox;
	}

	/**
	 * Check whether or not to delete original, can be removed later.
	 * @return boolean true means delete original value.
	 */
	public boolean isGenRemoveAll() {
		return genRemoveAll;
	}

	/**
	 * Set whether or not to delete original, can be removed later.
	 * @param genRemoveAll boolean true means delete original value.
	 */
	public void setGenRemoveAll(boolean genRemoveAll) {
		this.genRemoveAll = genRemoveAll;
	}

	/**
	 * Check whether or not to show field name in the designer.
	 * @return boolean true means show field name.
	 */
	public boolean isShowFieldName() {
		return fieldName;
	}

	/**
	 * Set whether or not to show field name in the designer.
	 * @param fieldName use field name or not.
	 */
	public void setShowFieldName(boolean fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Check whether or not to suppress null in the designer.
	 * @return boolean true means suppress null.
	 */
	public boolean isSuppressBlank() {
		return suppressBlank;
	}

	/**
	 * Set whether or not to suppress null in the designer.
	 * @param suppressBlank suppress null or not.
	 */
	public void setSuppressBlank(boolean suppressBlank) {
		this.suppressBlank = suppressBlank;
	}

	/**
	 * Get the vertical gap between elements.
	 * @return integer value of vertical gap in pixels.
	 */
	public int getGenVgap() {
		return genVgap;
	}

	/**
	 * Set the vertical gap between elements.
	 * @param genVgap vertical gap in pixels as integer value.
	 */
	public void setGenVgap(int genVgap) {
		this.genVgap = genVgap;
	}

	/**
	 * Get the horizontal gap between elements.
	 * @return integer value of horizontal gap in pixels.
	 */
	public int getGenHgap() {
		return genHgap;
	}

	/**
	 * Set the horizontal gap between elements.
	 * @param genHgap horizontal gap in pixels.
	 */
	public void setGenHgap(int genHgap) {
		this.genHgap = genHgap;
	}

	/**
	 * Get the default layout in designer.
	 * @return String value of layout.
	 */
	public String getGenLayout() {
		return genLayout;
	}

	/**
	 * Set the default layout in designer.
	 * @param genLayout layout as String value.
	 */
	public void setGenLayout(String genLayout) {
		this.genLayout = genLayout;
	}

	/**
	 * Gets the summary info objects which calculate summaries.
	 */
	protected SummaryInfo getSummaryInfo() {
		// Adds an empty SectionSummaryAttr to the holder on first use, so even a read changes the
		// holder.
		SectionSummaryAttr sattr =
			(SectionSummaryAttr) getFilterAttrHolder().getFilterAttr(
			SectionSummaryAttr.name());
		if(sattr == null) {
			sattr = new SectionSummaryAttr();
			getFilterAttrHolder().add(sattr);
		}

		return sattr.getSummaryInfo();
	}

	//
	// instance variables
	//
	SectionLens section;	// SectionLens object
	private boolean genTextbox;
	private boolean genRemoveAll;
	private boolean fieldName;
	private boolean suppressBlank;
	private int genVgap = 2, genHgap = 4;
	private String genLayout;
}
