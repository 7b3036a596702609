/*
 * Looks up a named parameter sheet in a repository and reports what it consumes and produces. The
 * static methods list the sheet's input parameter names, taken from its query parameters, and
 * build one output type node per distinct field or radio-button group. Each instance holds a sheet
 * name plus a position and size. It writes and reads them as XML and resolves the sheet lazily,
 * using LibManager when no repository was set. Equality and hashing use only the name.
 */
package fendato.report.parameter;

import fendato.report.CheckBoxElement;
import fendato.report.ChoiceElement;
import fendato.report.DateComboElement;
import fendato.report.FieldElement;
import fendato.report.LibManager;
import fendato.report.ListElement;
import fendato.report.ParameterSheet;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.XSessionManager;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.FieldElementDef;
import fendato.report.internal.ParameterSheetRepository;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.XNode;
import fendato.uql.schema.BooleanType;
import fendato.uql.schema.DateType;
import fendato.uql.schema.StringType;
import fendato.uql.schema.TimeInstantType;
import fendato.uql.schema.TimeType;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * ParameterSheetInfo stores the parameter sheet information which will be 
 * linked in a scheduled parameter sheet task.
 */
public class ParameterSheetInfo implements XMLSerializable, Serializable, 
	Cloneable {
	/**
	 * Get the input parameter names of the specific parameter sheet.
	 */
	public static String[] getInputParameters(String name) {
		// Uses the LibManager repository as the default source of sheets.
		return getInputParameters(name, LibManager.getManager());
	}
		
	/**
	 * Get the input parameter names of the specific parameter sheet.
	 */
	public static String[] getInputParameters(String name,
		ParameterSheetRepository repository) 
	{
		ParameterSheet sheet = repository.getParameterSheet(name);

		if(sheet == null) {
			// An unknown sheet name yields an empty array rather than null, so callers can always
			// iterate the result.
			return new String[0];
		}
		else {
			UserVariable[] vars = null;
			
			try {
				// Any failure here is logged and then handled like a sheet with no query
				// parameters, because vars stays null and is replaced by an empty array below.
				vars = XSessionManager.getSessionManager().getQueryParameters(
					sheet, false, 7);
			}
			catch(Exception e) {
				ReportLog.print(e, ReportLog.ERROR);
			}
			
			vars = vars == null ? new UserVariable[0] : vars;
			String[] inputs = new String[vars.length];

			for(int i = 0; i < inputs.length; i++) {
				inputs[i] = vars[i].getName();
			}

			// The names are sorted by Tool.qsort, so the result does not follow the order in which
			// the parameters appear in the sheet.
			Tool.qsort(inputs, true);
			return inputs;
		}
	}

	/**
	 * Get the output parameters of the specific parameter sheet.
	 */
	public static XTypeNode[] getOutputParameters(String name) {
		return getOutputParameters(name, LibManager.getManager());
	}
		
	/**
	 * Get the output parameters of the specific parameter sheet.
	 */
	public static XTypeNode[] getOutputParameters(String name,
		ParameterSheetRepository repository) 
	{
		ParameterSheet sheet = repository.getParameterSheet(name);

		if(sheet == null) {
			return new XTypeNode[0];
		}
		else {
			// The set keeps names unique, so only the first field seen with a given name produces
			// a type node.
			Enumeration telems = ElementIterator.elements(sheet, false, 9);
			Vector list = new Vector();
			Set set = new HashSet();

			while(telems.hasMoreElements()) {
				ReportElement elem = (ReportElement) telems.nextElement();
				
				if(elem instanceof FieldElement) {
					FieldElement fbox = (FieldElement) elem;
					String nm = fbox.getName();

					if(!set.contains(nm)) {
						set.add(nm);
						list.add(getTypeNode(fbox));
					}

					// A radio button also adds its group name as a string output, besides its own
					// field output. For example, buttons a and b in group g give the nodes a, b
					// and g, and g is added only once.
					if(fbox instanceof RadioButtonElement) {
						nm = ((RadioButtonElement) fbox).getGroup();

						if(!set.contains(nm)) {
							set.add(nm);
							list.add(new StringType(nm));
						}
					}
				}
			}

			XTypeNode[] outputs = new XTypeNode[list.size()];
			list.copyInto(outputs);
			Tool.qsort(outputs, true);
			return outputs;
		}
	}

	/**
	 * Get the datatype node of the specified field.
	 */
	private static XTypeNode getTypeNode(FieldElement field) {
		// The cast requires every FieldElement passed in to be a FieldElementDef, otherwise a
		// ClassCastException is thrown.
		FieldElementDef fbox = (FieldElementDef) field;
		String name = field.getName();
		ReportSheet sheet = fbox.getReport();
		BindingAttr battr = fbox instanceof BindableElement ? 
			((BindableElement) fbox).getBindingAttr() : null;

		// A binding that is present and not blank is tried first. When it is absent or blank, or
		// yields no type, the element-kind defaults from the checkbox branch onward decide the
		// type.
		if(battr != null && !battr.isBlank()) {
			SourceAttr sattr = battr.getSourceAttr();

			// For this source type, only the type of the first selected column is used, and no
			// design-session lookup is made.
			if(sattr.getType() == 1) {
				ColumnSelectionAttr cattr = battr.getColumnSelectionAttr();

				if(cattr.getFieldCount() > 0) {
					XTypeNode type = cattr.getField(0).getTypeNode();

					if(type != null) {
						// The returned node is renamed in place so that it carries the field's
						// name.
						type.setName(name);
						return type;
					}
				}
			}
			else if(sattr.getType() == 0 || sattr.getType() == 4) {
				// For source types 0 and 4 the first selected column is checked first. If it gives
				// no type, the code falls back to asking the design session for the source's
				// output type.
				ColumnSelectionAttr cattr = battr.getColumnSelectionAttr();

				if(cattr.getFieldCount() > 0) {
					XTypeNode type = cattr.getField(0).getTypeNode();

					if(type != null) {
						type.setName(name);
						return type;
					}
				}

				// The flag is true only for source type 4 and is passed through to getOutputType.
				boolean cquery = sattr.getType() == 4;

				try {
					XTypeNode type = DesignSession.getDesignSession().getOutputType(
						sattr.getSource(), sheet, cquery);

					// Only the first child of the output type is used, and only when that child is
					// an XTypeNode.
					if(type != null && type.getChildCount() > 0) {
						XNode node = type.getChild(0);

						if(node instanceof XTypeNode) {
							type = (XTypeNode) node;
							type.setName(name);
							return type;
						}
					}
				}
				catch(Exception e) {
					// Errors are logged, and the field then falls through to the element-kind
					// defaults.
					ReportLog.print(e, ReportLog.ERROR);
				}
			}
		}

		// The defaults work as follows. A checkbox gives a boolean type. A choice or list takes a
		// primitive type from the class of its first value. A date combo gets its type from its
		// prompt flags. Anything else, including a choice or list with no values, gives a string
		// type.
		if(field instanceof CheckBoxElement) {
			return new BooleanType(name);
		}
		else if(field instanceof ChoiceElement) {
			Object[] vals = ((ChoiceElement) field).getValues();

			if(vals != null && vals.length > 0) {
				Object val = vals[0];
				Class type = val == null ? null : val.getClass();
				return XSchema.createPrimitiveType(name, type);
			}
		}
		else if(field instanceof ListElement) {
			Object[] vals = ((ListElement) field).getValues();

			if(vals != null && vals.length > 0) {
				Object val = vals[0];
				Class type = val == null ? null : val.getClass();
				return XSchema.createPrimitiveType(name, type);
			}
		}
		else if(field instanceof DateComboElement) {
			DateComboElement elem = (DateComboElement) field;

			// Prompting for both time and date gives a time instant, and prompting for time alone
			// gives a time. Every other case gives a date, including when neither flag is set.
			if(elem.isPromptTime() && elem.isPromptDate()) {
				return new TimeInstantType(name);
			}
			else if(elem.isPromptTime()) {
				return new TimeType(name);
			}
			else {
				return new DateType(name);
			}
		}

		return new StringType(name);
	}

	public ParameterSheetInfo() {
		// The no-argument constructor starts with an empty name.
		this("");
	}

	public ParameterSheetInfo(String name) {
		this.name = name;
	}

	/**
	 * Get the parameter sheet name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the parameter sheet.
	 */
	public ParameterSheet getParameterSheet() {
		// The sheet is cached after the first lookup. Setting a new repository or name later does
		// not refresh the cache. The field is transient, so a deserialized copy looks the sheet up
		// again.
		if(psheet == null) {
			if(repository == null) {
				repository = LibManager.getManager();
			}

			psheet = repository.getParameterSheet(name);
		}

		return psheet;
	}

	/**
	 * Get the position of this parameter sheet.
	 */
	public Point getPosition() {
		return position;
	}
	
	/**
	 * Set the position of this parameter sheet.
	 */
	public void setPosition(Point position) {
		this.position = position;
	}

	/**
	 * Get the size of this parameter sheet.
	 */
	public Dimension getSize() {
		return size;
	}

	/**
	 * Set the size of this parameter sheet.
	 */
	public void setSize(Dimension size) {
		this.size = size;
	}

	/**
	 * Get the repository where to query parameter sheet.
	 */
	public ParameterSheetRepository getRepository() {
		return repository;
	}

	/**
	 * Set the repository where to query parameter sheet.
	 */
	public void setRepository(ParameterSheetRepository repository) {
		this.repository = repository;
	}

	/**
	 * Write the xml representation of this object.
	 */
	public void writeXML(PrintWriter writer) {
		// The name is wrapped in CDATA, while position and size are written as attributes. Both
		// must be non-null here.
		writer.println("<parameterSheetInfo>");
		writer.println("<name><![CDATA[" + name + "]]></name>");
		writer.println("<position x=\"" + position.x + "\" y=\"" + position.y +
				"\"/>");
		writer.println("<size width=\"" + size.width + "\" height=\"" +
				size.height + "\"/>");
		writer.println("</parameterSheetInfo>");
	}

	/**
	 * Parse the xml presentation of this object.
	 */
	public void parseXML(Element elem) throws Exception {
		// All three child elements are required. A missing or non-numeric coordinate or dimension
		// makes Integer.parseInt throw, and that exception propagates to the caller.
		Element name_elem = Tool.getChildNodeByTagName(elem, "name");
		name = Tool.getValue(name_elem);

		Element position_elem = Tool.getChildNodeByTagName(elem, "position");
		int x = Integer.parseInt(position_elem.getAttribute("x"));
		int y = Integer.parseInt(position_elem.getAttribute("y"));
		position = new Point(x, y);
		
		Element size_elem = Tool.getChildNodeByTagName(elem, "size");
		int w = Integer.parseInt(size_elem.getAttribute("width"));
		int h = Integer.parseInt(size_elem.getAttribute("height"));
		size = new Dimension(w, h);
	}

	/**
	 * Check if two objects are equal.
	 */
	public boolean equals(Object r) {
		if(r instanceof ParameterSheetInfo) {
			// Two infos are equal when their names match, whatever their position or size. This
			// matches hashCode, which also uses only the name.
			return ((ParameterSheetInfo) r).getName().equals(name);
		}
		else {
			return false;
		}
	}

	/**
	 * Return the hash code of this object.
	 */
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Get a string representation of this parameter sheet information.
	 */
	public String toString() {
		return getClass().getName() + "[name=" + name + ", position=" + 
			position + ", size=" + size + "]";
	}
	
	/**
	 * Get a duplicate of this parameter sheet information.
	 */
	public Object clone() {
		try {
			// The clone shares the repository and the cached sheet with the original. Position and
			// size are copied, so moving or resizing the clone leaves the original unchanged.
			ParameterSheetInfo info = (ParameterSheetInfo) super.clone();
			info.position = new Point(position);
			info.size = new Dimension(size);
			return info;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return null;
		}
	}

	private String name = "";
	/**
	 * By default the sheet is placed at (10, 10) with a size of 120 by 80, and parseXML or the
	 * setters can replace these values.
	 */
	private Point position = new Point(10, 10);
	private Dimension size = new Dimension(120, 80);
	/**
	 * This lazily filled cache is written only by getParameterSheet.
	 */
	private transient ParameterSheet psheet = null;
	/**
	 * A null repository means getParameterSheet will fall back to LibManager on first use and
	 * store it here.
	 */
	private ParameterSheetRepository repository = null;
}
