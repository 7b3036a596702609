package fendato.report.filter;

import fendato.report.StyleFont;
import fendato.report.internal.GroupUtil;
import fendato.report.internal.XMLException;
import fendato.uql.Condition;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class to store information about highlight.
 * This class contains the selection criteria of highlight,
 * and the attributes (color, font) of the selected cells.
 */
public class TextHighlightAttr  implements HighlightAttr
{
	/**
	 * Set font.
	 * @param f: the temporary font of the highlight.
	 */
	public void setFont(Font f)
	{
		tFont = f;
	}
	/**
	 * Set foreground.
	 * @param fGround: the temporary foreground color of
	 * the highlight.
	 */
	public void setForeground(Color fGround) {
		foreground = fGround;
	}

	/**
	 * Set background.
	 * @param bGround: the temporary background color of
	 * the highlight.
	 */
	public void setBackground(Color bGround) {
		background = bGround;
	}
	/**
	 * Add a condition, use with addRelation.
	 * @param con: Condition of the highlights.
	 */
	public void addCondition(Condition con) {
		// Conditions and relations are parallel lists: relation i belongs to condition i. Add or
		// set them in pairs to keep the indexes aligned.
		condition.addElement(con);
	}

	/**
	 * Set a condition, use with setRelation.
	 * @param con: Condition of the highlights.
	 * @param index: index of the condition.
	 */
	public void setCondition(Condition con, int index) {
		condition.setElementAt(con, index);
	}

	/**
	 * Add a relation, use with addCondition.
	 * @param relation: relation of the conditions.
	 */
	public void addRelation(int relation) {
		this.relation.addElement(Integer.valueOf(relation));
	}

	/**
	 * Set a relation, use with setCondition.
	 * @param relation: relation of the conditions.
	 * @param index: index of the condition.
	 */
	public void setRelation(int relation, int index) {
		this.relation.setElementAt(Integer.valueOf(relation), index);
	}

	/**
	 * Set conditions of the highlight.
	 * @param con: Condition of the highlights.
	 */
	public void setHighlightCondition(Condition[] con) {
		// This replaces the conditions but leaves the relations alone. Reset those with
		// setConditionRelation.
		removeAllConditions();
		for (int i = 0; i < con.length; i++) {
			condition.addElement(con[i]);
		}
	}

	/**
	 * Set relations of the conditions.
	 * @param relation: relations of the conditions.
	 */
	public void setConditionRelation(int[] relation) {
		removeAllRelations();
		for (int i = 0; i < relation.length; i++) {
			this.relation.addElement(Integer.valueOf(relation[i]));
		}
	}

	/**
	 * Set the name of the highlight.
	 * @param name: String name to be set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * get font
	 */
	public Font getFont()
	{
		return tFont;
	}
	public Color getForeground() {
		return foreground;
	}

	/**
	 * get background
	 */
	public Color getBackground() {
		return background;
	}

	/**
	 * get condition
	 */
	public Object getHighlightCondition() {
		// This returns the live vector, so changes made through it change this highlight.
		return condition;
	}

	/**
	 * get relation
	 */
	public Vector getConditionRelation() {
		return relation;
	}

	/**
	 * Get condition at specified index
	 */
	public Condition getCondition(int index) {
		return (Condition) condition.elementAt(index);
	}

	/**
	 * Get condition relation at specified index
	 */
	public int getRelation(int index) {
		return ((Integer) relation.elementAt(index)).intValue();
	}

	/**
	 * get number of conditions
	 */
	public int getConditionCount() {
		return condition.size();
	}

	public String getName() {
		return name;
	}

	/**
	* Removes the condition at the specified position.
	* @param index the index  of the condition to be removed
	*/
	public void removeCondition(int index) {
		condition.remove(index);
	}

	/**
	 * Get true if the container has no condition.
	 */
	public boolean isConditionEmpty() {
		return condition.isEmpty();
	}

	/**
	 * Removes all condition from the container.
	 */
	public void removeAllConditions() {
		condition.removeAllElements();
	}

	/**
	 * Get number of relations
	 */
	public int getRelationCount() {
		return relation.size();
	}

	/**
	* Removes the relation at the specified position.
	* @param index the index  of the relation to be removed
	*/
	public void removeRelation(int index) {
		relation.remove(index);
	}

	/**
	 * Get true if the container has no conditions relation.
	 */
	public boolean isRelationEmpty() {
		return relation.isEmpty();
	}

	/**
	 * Removes all relations from the container.
	 */
	public void removeAllRelations() {
		relation.removeAllElements();
	}

	/**
	 * Write the highlight as XML.
	 */
	public void writeXML(PrintWriter writer) {
		// A highlight with no conditions writes nothing at all.
		if (getConditionCount() == 0) {
			return;
		}
		// The type is always "text". parseXML ignores tags of any other type.
		writer.print("<HighlightAttr" + (getName() == null ? "" :
			" name=\"" + Tool.escape(getName()) + "\"") + " type=\"" +
			"text" + "\"");
		Font font = getFont();
		if (font != null) {
			writer.print(" font=\"" + StyleFont.toString(font) + "\"");
		}
		Color fg = getForeground();
		if (fg != null) {
			// Colors are written as the signed int from getRGB; opaque red, for example, is
			// -65536. Color.decode in parseXML rebuilds an opaque color from the low 24 bits.
			writer.print(" foreground=\"" + fg.getRGB() + "\"");
		}
		Color bg = getBackground();
		if (bg != null) {
			writer.print(" background=\"" + bg.getRGB() + "\"");
		}
		writer.println(">");

		for (int i = 0; i < condition.size(); i++) {
			Condition cond = (Condition) condition.elementAt(i);
			// This expects a relation at every condition index.
			writer.println("<highlightCond relation=\"" +
				(Integer) relation.elementAt(i) + "\">");
			fendato.report.internal.GroupUtil.writeXML(writer, cond);
			writer.println("</highlightCond>");
		}

		writer.println("</HighlightAttr>");
	}

	/**
	 * Read the highlight from XML.
	 */
	public void parseXML(Element tag) throws IOException, XMLException {
		String name = Tool.getAttribute(tag, "name");
		String type = Tool.getAttribute(tag, "type");
		// A tag whose type is missing or not "text" is ignored, and this object is left unchanged.
		if (type != null && type.equalsIgnoreCase("text")) {
			setName(name);
			String font = Tool.getAttribute(tag, "font");
			setFont(font == null ? null : StyleFont.decode(font));
			String fg = Tool.getAttribute(tag, "foreground");
			setForeground(fg == null ? null : Color.decode(fg));
			String bg = Tool.getAttribute(tag, "background");
			setBackground(bg == null ? null : Color.decode(bg));
		}
		else {
			return;
		}

		// getElementsByTagName matches all descendants, not just direct children. Parsed pairs are
		// appended to any existing conditions and relations.
		NodeList list =  tag.getElementsByTagName("highlightCond");
		for (int i = 0; i < list.getLength(); i++) {
			Element tagH = (Element) list.item(i);

			String rel = Tool.getAttribute(tagH, "relation");
			// A missing or non-numeric relation becomes 0, so every condition still gets a
			// relation.
			try {
				addRelation(Integer.parseInt(rel));
			}
			catch (Exception ex) {
				addRelation(0);
			}

			// A highlightCond without a condition child still adds a default Condition, which
			// keeps the two lists paired.
			Condition cond = new Condition();
			NodeList condList = tagH.getElementsByTagName("condition");
			if (condList.getLength() > 0) {
				Element tagC = (Element) condList.item(0);
				fendato.report.internal.GroupUtil.parseXML(tagC, cond);
			}
			addCondition(cond);
		}
	}

	/**
	 * Method to clone an object.
	 * @return An object that is a clone of the value object.
	 */
	public Object clone() {
		// Font and Color are immutable and can be shared. Conditions are cloned so that editing
		// the copy leaves this one unchanged.
		TextHighlightAttr attr = new TextHighlightAttr();
		attr.setFont(getFont());
		attr.setForeground(getForeground());
		attr.setBackground(getBackground());
		attr.setName(getName());
		for (int i = 0; i < getConditionCount(); i++) {
			attr.addCondition((Condition) getCondition(i).clone());
			attr.addRelation(getRelation(i));
		}

		return attr;
	}

		protected Font tFont=null;
		protected Color foreground=null;
		protected Color background=null;
		protected String name;
		protected Vector condition = new Vector();
		protected Vector relation = new Vector();

}
