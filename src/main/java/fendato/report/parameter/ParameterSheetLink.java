package fendato.report.parameter;

import fendato.report.LibManager;
import fendato.report.ParameterSheet;
import fendato.report.ReportLog;
import fendato.report.internal.ParameterSheetRepository;
import fendato.uql.ConditionList;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * ParameterSheetLink stores the link between two parameter sheets.
 */
public class ParameterSheetLink implements XMLSerializable, Serializable, 
	Cloneable 
{
	/**
	 * The start point name.
	 */
	public static final String START_POINT = "PARAMETER_SHEET_START_POINT";

	/**
	 * The end point name.
	 */
	public static final String END_POINT = "PARAMETER_SHEET_END_POINT";

	/**
	 * Create a dependency link between two parameter sheet.
	 */
	public ParameterSheetLink () {
		super();
	}

	/**
	 * Create a dependency link between two parameter sheet.
	 */
	public ParameterSheetLink (String sname, String tname) {
		this();
		this.sname = sname;
		this.tname = tname;
	}

	/**
	 * Get the name of the source parameter sheet.
	 */
	public String getSourceName() {
		return sname;
	}

	/**
	 * Get the name of the target parameter sheet.
	 */
	public String getTargetName() {
		return tname;
	}

	/**
	 * Get link condition.
	 */
	public ConditionList getCondition() {
		return condition;
	}

	/**
	 * Set link condition.
	 */
	public void setCondition(ConditionList condition) {
		this.condition = condition;
	}

	/**
	 * Get the name of the condition.
	 */
	public String getConditionName() {
		return conditionName;
	}

	/**
	 * Set the name of the condition.
	 */
	public void setConditionName(String name) {
		conditionName = name;
	}

	/**
	 * Check if this link is default.
	 */
	public boolean isDefault() {
		return def;
	}

	/**
	 * Set this link is default or not.
	 */
	public void setDefault(boolean def) {
		this.def = def;
	}

	/**
	 * Get the source parameter sheet.
	 */
	public ParameterSheet getSource() {
		// The source sheet is looked up once and cached. Without a repository it falls back to the
		// library manager, and that manager is then kept for later lookups.
		if(source == null) {
			if(repository == null) {
				repository = LibManager.getManager();
			}
			
			source = repository.getParameterSheet(sname);
		}

		return source;
	}
	
	/**
	 * Get the target parameter sheet.
	 */
	public ParameterSheet getTarget() {
		// Same lazy lookup as getSource, for the target sheet.
		if(target == null) {
			if(repository == null) {
				repository = LibManager.getManager();
			}
			
			target = repository.getParameterSheet(tname);
		}

		return target;
	}

	/**
	 * Check if this link terminates at the end point of the flow chart.
	 */
	public boolean isEndLink() {
		// The target name must not be null. END_POINT is a name, not a sheet.
		return this.tname.equals(END_POINT);
	}

	/**
	 * Check if this link begins at the start point of the flow chart.
	 */
	public boolean isStartLink() {
		// The source name must not be null. START_POINT is a name, not a sheet.
		return this.sname.equals(START_POINT);
	}

	/**
	 * Get the parameter sheet repository to query parameter sheets.
	 */
	public ParameterSheetRepository getRepository() {
		return repository;
	}

	/**
	 * Set the parameter sheet repository to query parameter sheets.
	 */
	public void setRepository(ParameterSheetRepository repository) {
		this.repository = repository;
	}

	/**
	 * Write the xml representation of this link.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<parameterSheetLink default=\"" + def + "\">");
		writer.print("<sourceName><![CDATA[" + sname + "]]></sourceName>");
		writer.print("<targetName><![CDATA[" + tname + "]]></targetName>");
		if(conditionName != null) {
			writer.print("<conditionName><![CDATA[" +
					conditionName + "]]></conditionName>");
		}
		// The condition must not be null here. parseXML reads it back from the "conditions" child.
		condition.writeXML(writer);
		writer.println("</parameterSheetLink>");
	}

	/**
	 * Parse the xml presentation of this link.
	 */
	public void parseXML(Element elem) throws Exception {
		Element sname_elem = Tool.getChildNodeByTagName(elem, "sourceName");
		sname = Tool.getValue(sname_elem);

		Element tname_elem = Tool.getChildNodeByTagName(elem, "targetName");
		tname = Tool.getValue(tname_elem);

		Element cname_elem = Tool.getChildNodeByTagName(elem, "conditionName");
		conditionName = cname_elem == null ? null : Tool.getValue(cname_elem);

		// Only "true", in any case, sets the flag. A missing attribute reads as an empty string
		// and gives false.
		def = elem.getAttribute("default").equalsIgnoreCase("true");

		Element condition_elem = Tool.getChildNodeByTagName(elem, "conditions");
		// A fresh list replaces the current condition rather than merging into it.
		condition = new ConditionList ();
		condition.parseXML(condition_elem);
	}

	/**
	 * Get a string representation of this link.
	 */
	public String toString() {
		return "ParameterSheetLink[source: " + sname + ", target: " + tname +
			"]";
	}

	/**
	 * Check if two objects are equal.
	 */
	public boolean equals(Object r) {
		if(r instanceof ParameterSheetLink) {
			ParameterSheetLink link = (ParameterSheetLink) r;
			// Links are equal by source and target name only; condition, condition name and
			// default flag are ignored.
			return sname.equals(link.sname) && tname.equals(link.tname);
		}
		else {
			return false;
		}
	}

	/**
	 * Return the hash code of this object.
	 */
	public int hashCode() {
		// XOR is symmetric, so the link A to B and the link B to A have the same hash even though
		// they are not equal.
		return sname.hashCode() ^ tname.hashCode();
	}
	
	/**
	 * Get a duplicate of this object.
	 */
	public Object clone() {
		try {
			ParameterSheetLink link = (ParameterSheetLink) super.clone();
			// Cached sheets are cleared so the clone looks them up again. The condition is cloned
			// and the repository is shared.
			link.source = null;
			link.target = null;
			link.condition = (ConditionList) condition.clone();
			return link;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return null;
		}
	}

	private String sname = null;
	private String tname = null;
	private String conditionName = null;
	private boolean def = false;
	private ConditionList condition = new ConditionList();
	private transient ParameterSheet source = null;
	private transient ParameterSheet target = null;
	private ParameterSheetRepository repository = null;
}
