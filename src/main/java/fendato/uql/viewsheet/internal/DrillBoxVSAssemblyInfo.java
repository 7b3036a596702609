package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.report.internal.table.TableFormat;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.CubeVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * AdditionInfo for drill box in viewsheet.
 *
 */
public class DrillBoxVSAssemblyInfo extends VSAssemblyInfo
	implements TitledVSAssemblyInfo {
	/**
	 * Single selection mode.
	 */
	public static int SINGLE_SELECT = 0;
	/**
	 * Mutiple selexction mode.
	 */
	public static int MULTI_SELECT = 1;

	// name of the cube assembly providing the drill box information
	private String target;

	/**
	 * Constructor.
	 */
	public DrillBoxVSAssemblyInfo() {
		super();
		setSize(new Dimension(2, 6));
	}

	/**
	 * Initailize default format variables.
	 */
	public void initDefaultFormat() {
		setDefaultFormat(true, true, false);
	}

	/**
	 * Get the drill box information.
	 */
	public DrillBoxInfo getDrillBoxInfo() {
		// Returns null when no target is set or the target is not a cube assembly, so callers and
		// writeContents must handle null.
		if(target != null && vs.getAssembly(target) instanceof CubeVSAssembly) {
			return ((CubeVSAssembly) vs.getAssembly(target)).getDrillBoxInfo();
		}

		return null;
	}

	/**
	 * Rename the depended assembly.
	 */
	public void renameDepended(String oname, String nname, Viewsheet vs) {
		super.renameDepended(oname, nname, vs);

		// A null target never matches, so only an existing link to the renamed assembly is
		// updated.
		if(oname.equals(target)) {
			target = nname;
		}

		VSUtil.renameDynamicValueDepended(oname, nname, titleValue, vs);
	}
	
	/**
	 * Get the name of the target assembly.
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Set the name of the target assembly.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * Get box's selection mode.
	 */
	public int getSelectionMode() {
		return mode;
	}

	/**
	 * Set drill box's selection mode.
	 * @param mode the specified box's selection mode.
	 */
	public void setSelectionMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Get the formatted title.
	 */
	public String getTitle() {
		Object val = titleValue.getRuntimeValue(true);
		VSFormat tfmt = getFormatInfo().getFormat(TITLEPATH);
		String ttitle = XUtil.format(tfmt == null ? null :
			TableFormat.getFormat(tfmt.getFormat(), tfmt.getFormatExtent()), val);
		// An empty formatted title is reported as null, which makes writeContents leave out the
		// title element.
		return ttitle != null && ttitle.length() == 0 ? null : ttitle;
	}

	/**
	 * Get the title text.
	 */
	public String getTitleValue() {
		return titleValue.getDValue();
	}

	/**
	 * Set the title value dynamic string.
	 */
	public void setTitleValue(String val) {
		titleValue.setDValue(val);
	}

	/**
	 * Write attribute information as XML.
	 */
	protected void writeAttributes(PrintWriter writer) {
		super.writeAttributes(writer);

		if(target != null) {
			writer.print(" target=\"" + target + "\"");
		}

		// Mode is always written. When the attribute is absent on parse, the field keeps its
		// current value.
		writer.print(" mode=\"" + mode + "\"");
	}

	/**
	 * Write contents information as XML.
	 */
	protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		String title = getTitle();

		if(title != null) {
			writer.print("<title>");
			writer.print("<![CDATA[" + title + "]]>");
			writer.println("</title>");
		}

		// Drill box info is read from the target cube at write time, and parseContents does not
		// read it back.
		DrillBoxInfo info = getDrillBoxInfo();

		if(info != null) {
			info.writeXML(writer);
		}

		if(titleValue.getDValue() != null) {
			writer.print("<titleValue>");
			writer.print("<![CDATA[" + titleValue.getDValue() + "]]>");
			writer.println("</titleValue>");
		}
	}

	/**
	 * Parse attributes in XML format.
	 */
	protected void parseAttributes(Element elem) {
		super.parseAttributes(elem);

		target = Tool.getAttribute(elem, "target");

		String tstr = Tool.getAttribute(elem, "mode");

		if(tstr != null) {
			// A non-numeric mode attribute makes parseInt throw NumberFormatException.
			mode = Integer.parseInt(tstr);
		}
	}

	/**
	 * Parse contents information in XML format.
	 */
	protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);
		Element node = Tool.getChildNodeByTagName(elem, "titleValue");

		if(node != null) {
			titleValue.setDValue(Tool.getValue(node));
		}
	}

	/**
	 * Turn to string.
	 */
	public String toString() {
		return super.toString() + "[" + getDrillBoxInfo() + ", " + mode + "]";
	}

	/**
	 * Clone this <tt>AdditionInfo</tt>.
	 */
	public Object clone(boolean shallow) {
		try {
			DrillBoxVSAssemblyInfo drillBoxAInfo = (DrillBoxVSAssemblyInfo) super.clone(shallow);

			// A shallow clone shares the same title value object with the copy.
			if(!shallow && titleValue != null) {
				drillBoxAInfo.titleValue = (DynamicValue)titleValue.clone();
			}

			return drillBoxAInfo;
		}
		catch(Exception e) {
			// Clone failures are logged and null is returned.
			ReportLog.print(e, ReportLog.ERROR);
		}

		return null;
	}

	/**
	 * Copy input data information.
	 */
	protected boolean copyInputDataInfo(VSAssemblyInfo ainfo) {
		boolean info = super.copyInputDataInfo(ainfo);
		DrillBoxVSAssemblyInfo dainfo = (DrillBoxVSAssemblyInfo) ainfo;

		// Target counts as input data, while title and mode are copied in copyViewInfo. Each copy
		// method returns true only if some field changed.
		if(!Tool.equals(target, dainfo.target)) {
			target = dainfo.target;
			info = true;
		}

		return info;
	}

	/**
	 * Copy view information.
	 */
	protected boolean copyViewInfo(VSAssemblyInfo ainfo) {
		boolean info = super.copyViewInfo(ainfo);
		DrillBoxVSAssemblyInfo dainfo = (DrillBoxVSAssemblyInfo) ainfo;

		if(!Tool.equals(titleValue, dainfo.titleValue)) {
			titleValue = dainfo.titleValue;
			info = true;
		}

		if(mode != dainfo.mode) {
			mode = dainfo.mode;
			info = true;
		}

		return info;
	}

	/**
    * Get the dynamic values in the view info.
    * @return the dynamic values in the view info.
	 */
	public List getViewDynamicValues(boolean clone) {
		List objs = super.getViewDynamicValues(clone);
		// Adds the title value so it is handled with the other view dynamic values.
		objs.add(titleValue);
		return objs;
	}

	// selection mode, single select or multiple
	private int mode = SINGLE_SELECT;
	private DynamicValue titleValue = new DynamicValue("DrillBox");
}
