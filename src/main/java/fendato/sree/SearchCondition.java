package fendato.sree;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.CheckBoxPainter;
import fendato.report.internal.CheckBoxPainterPaintable;
import fendato.report.internal.ChoicePainter;
import fendato.report.internal.ChoicePainterPaintable;
import fendato.report.internal.DateComboPainter;
import fendato.report.internal.DateComboPainterPaintable;
import fendato.report.internal.ListPainter;
import fendato.report.internal.ListPainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.RadioButtonPainterPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextAreaPainter;
import fendato.report.internal.TextAreaPainterPaintable;
import fendato.report.internal.TextFieldPainter;
import fendato.report.internal.TextFieldPainterPaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.lens.AttributeTableLens;
import fendato.report.painter.HTMLSource;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * The SearchCondition class contains a default function for matching
 * a condition with a piece of data in a report page. Subclasses may
 * implement more specialized functions.
 * <p>
 * Search conditions are used to perform search tasks. A search
 * condition operates like a boolean function that is true or false for a
 * paintable in the page. For example, the following search condition
 * (in Java) looks for numbers larger than 50:<br>
 * <pre>
 * SearchCondition.compare(SearchCondition.GREATER, new Integer(50));
 * </pre>
 * Search conditions are modular. They can be combined with basic logical
 * functions (AND/OR/NOT) to create complex function:<br>
 * <pre>
 * SearchCondition cond1 = SearchCondition.compare(SearchCondition.GREATER,
 * 						new Integer(50));
 * SearchCondition cond2 = SearchCondition.compare(SearchCondition.LESS,
 * 						new Integer(100));
 * SearchCondition cond3 = SearchCondition.compare(SearchCondition.CONTAIN,
 * 						new String("USA"));
 * SearchCondition cond = SearchCondition.or(SearchCondition.and(cond1, cond2),
 * 						cond3);
 * </pre>
 * This compound condition finds paintables with numbers between 50 and 100,
 * or strings containing 'USA'.
 */
public abstract class SearchCondition implements Serializable {
    /** 
     * Execution function. Subclasses must implement this method to return
     * a boolean that indicates if the given paintable matches the condition.
     * 
     * @param page StylePage the report page to run the search on
     * @param loc PageLocation the current location in the page
     * @return boolean true if found
     */
    protected abstract boolean execute0(StylePage page, PageLocation loc);

    /** 
     * Check if the given paintable matches the condition, and set the
     * description of the location on a match if requested.
     * 
     * @param page StylePage the report page to run the search on
     * @param loc PageLocation the current location in the page
     * @return boolean true if found
     */
    public boolean execute(StylePage page, PageLocation loc) {
        boolean rc = execute0(page, loc);
        // The description is written only on a match and only when requested.
        if(rc && setDescription) {
            setPageLocationDescription(page, loc);
        }
        return rc;
    }

    /**
     * Set whether the search is case-sensitive. By default, search is not
     * case-sensitive.
     * @param ignoreCase if ignore case, true; otherwise, false.
     */
    public void setIgnoreCase(boolean ignoreCase) {
    }

    /**
     * Set whether the search is parsed as whole words.
     * @param wholeWord if whole word, true; otherwise, false.
     */
    public void setWholeWord(boolean wholeWord) {
    }

    /**
     * Specifies if the description is to be set.
     */
    public void setSetDescription(boolean setDescription) {
	this.setDescription = setDescription;
    }

    /**
     * Checks if the description is to be set.
     */
    public boolean isSetDescription() {
	return setDescription;
    }

    /**
     * Set description based on the paintable.
     */
    void setPageLocationDescription(StylePage page, PageLocation loc) {
	// The length is read once into a static field shared by all conditions; a non-numeric property
	// falls back to 45.
	if(desclen == -1) {
	    try {
		desclen = Integer.parseInt(SreeEnv.getProperty(
		    "sree.search.descriptionlength", "45"));
	    }
	    catch(NumberFormatException e) {
		SreeLog.print(e, SreeLog.ERROR);
		desclen = 45;
	    }
	}

        Paintable paintable = page.getPaintable(loc.getPaintableIndex());
	ReportElement elem = paintable.getElement();
	StringBuffer sb = new StringBuffer();
	int current = sb.length();

	if(paintable instanceof TextPaintable) {
	    sb.append(((TextPaintable)paintable).getText());
	}
	else if(paintable instanceof PainterPaintable) {
	    PainterPaintable pp = (PainterPaintable) paintable;

	    if(pp.getPainter() instanceof TextPainter) {
		sb.append(((TextPainter)pp.getPainter()).getText());
	    }
	    else if(pp.getPainter() instanceof HTMLSource) {
		String alias = elem.getProperty("alias");

		sb.append(alias == null ? elem.getID() : alias);
	    }
	    else if(pp.getPainter() instanceof DateComboPainter) {
		DateComboPainter p = (DateComboPainter) pp.getPainter();

		sb.append(p.format(p.getDate()));
	    }
	    else if(pp.getPainter() instanceof CheckBoxPainter) {
		sb.append(((CheckBoxPainter)pp.getPainter()).getText());
	    }
	    else if(pp.getPainter() instanceof ChoicePainter) {
		sb.append(((ChoicePainter)pp.getPainter()).getValue());
	    }
	    else if(pp.getPainter() instanceof ListPainter) {
		Object[] vals = ((ListPainter)pp.getPainter()).getValues();

		for(int i = 0; i < vals.length; i++) {
		    if(i > 0) {
			sb.append(',');
		    }

		    sb.append(vals[i]);
		}
	    }
	    else if(pp.getPainter() instanceof RadioButtonPainter) {
		sb.append(((RadioButtonPainter)pp.getPainter()).getText());
	    }
	    else if(pp.getPainter() instanceof TextFieldPainter) {
		sb.append(((TextFieldPainter)pp.getPainter()).getText());
	    }
	    else if(pp.getPainter() instanceof TextAreaPainter) {
		sb.append(((TextAreaPainter)pp.getPainter()).getText());
	    }
	    else if(pp instanceof ChartPainterPaintable) {
		String alias = elem.getProperty("alias");

		if(alias == null || alias.trim().length() == 0) {
		    alias = elem.getID();
		}

		sb.append(alias);
	    }
	}
	else if(paintable instanceof TablePaintable) {
	    TablePaintable tp = (TablePaintable) paintable;
	    Rectangle bounds = tp.getTableRegion();
	    TableLens table = tp.getTable();

	    // append header column text in front of the table region
	    for(int c = 0; c < Math.min(bounds.x, table.getHeaderColCount());
		c++) {
		sb.append(' ');
		Object col = table.getObject(loc.getRow(), c);

		if(col != null) {
		    sb.append(Tool.toString(tp.formatObject(col)));
		}
	    }

	    // append body text
	    for(int c = bounds.x; c < bounds.x + bounds.width; c++) {
		sb.append(' ');
		Object col = table.getObject(loc.getRow(), c);

		if(col != null) {
		    sb.append(Tool.toString(tp.formatObject(col)));
		}
	    }
	}

        // With the default of 45, text of up to 52 characters is kept whole; longer text is cut by
        // trimDescription.
        if(sb.length() <= desclen + 7) {
	    loc.setDescription(sb.toString());
	}
	else {
	    loc.setDescription(trimDescription(sb.toString(), current, 
		                               desclen + 7));
        }
    }

    /**
     * Trim description at the last space within the limit.
     */
    String trimDescription(String text, int start, int limit) {
        int lastIndex = -1;
        int index = text.indexOf(" ", start);

        // Only spaces at or before the limit count as cut points.
        while(index >= 0 && index <= limit) {
            lastIndex = index;
            index = text.indexOf(" ", index + 1);
        }

        // With no usable space, the text is cut at exactly limit characters. For example, with
        // limit 52, text longer than 52 characters with no space keeps its first 52.
        if(lastIndex < 0) {
            return text.substring(0, limit) + "...";
        }
        else {
            return text.substring(0, lastIndex) + "...";
        }
    }

    /**
     * Create a simple comparing condition. The format is:
     * 'field operator value'. For field, the value is compared with all
     * the columns in the table. For non-table paintable, the format of
     * the value is used to determine the matching.
     * @param op operator, one of the operator defined in this class.
     * @param val value to be matched.
     */
    public static SearchCondition compare(int op, Object val) {
	return new Comparison(null, op, val);
    }

    /**
     * Create a simple comparing condition. The format is:
     * 'field operator value'. If a field is specified, only the specified
     * field is matched. For non-table paintable, the format of the value is
     * used to determine the matching.
     * @param field field to be compared.
     * @param op operator, one of the operator defined in this class.
     * @param val value to be matched.
     */
    public static SearchCondition compare(String field, int op, Object val) {
	return new Comparison(field, op, val);
    }

    /**
     * Create a logical AND condition.
     */
    public static SearchCondition and(SearchCondition cond1,
				      SearchCondition cond2)
    {
	return new LogicalAnd(cond1, cond2);
    }

    /**
     * Create a logical OR condition.
     */
    public static SearchCondition or(SearchCondition cond1,
				     SearchCondition cond2)
    {
	return new LogicalOr(cond1, cond2);
    }

    /**
     * Create a logical NOT condition.
     */
    public static SearchCondition not(SearchCondition cond) {
	return new LogicalNot(cond);
    }

    /**
     * Comparison search condition compare the value of a table column
     * or the value of a plain string element. For a table, the search
     * conditions are compared to each cell of that column in each data
     * row untill the first match is found.
     */
    static class Comparison extends SearchCondition {
	/**
	 * Create a Comparison search condition.
	 * @param selector either a table header or a non-table paintable name.
	 *                 If a table paintable is used, this selects a column.
	 * @param op search operator.
	 * @param val object to be compared with.
	 */
	public Comparison(String selector, int op, Object val) {
	    this.selector = selector;
	    this.op = op;
	    this.val = val;

	    try {
		if(op == MATCH) {
		    String regex = val.toString();

		    // make it easer to use asterisk in search
		    if(regex.startsWith("*")) {
			regex = regex.substring(1);
		    }

		    if(!regex.startsWith("^")) {
			regex = ".*" + regex;
		    }

		    if(!regex.endsWith("$")) {
			regex = regex + ".*";
		    }

		    synchronized(compiler) {
			pattern = compiler.compile(regex);
		    }
		}
		else {
		    // number stays null when val is not numeric text; compare() relies on that to choose
		    // between numeric and string comparison.
		    try {
			number = Double.valueOf(val.toString());
		    }
		    catch(Exception e) {
		    }
		}
	    }
	    catch(Exception e) {
		SreeLog.print(e, SreeLog.ERROR);
	    }

	    // Only the first dot splits the selector: "Table.Name" gives selector "Table" and subsel
	    // "Name". A leading dot (index 0) leaves the selector whole.
	    if(selector != null) {
		int index = selector.indexOf(".");

		// normal selector name?
		if(index > 0) {
		    subsel = selector.substring(index + 1);
		    this.selector = selector.substring(0, index);
		}
	    }
	}

	public void setIgnoreCase(boolean ignoreCase) {
	    this.ignoreCase = ignoreCase;
	}

	public void setWholeWord(boolean wholeWord) {
	    this.wholeWord = wholeWord;
	}

	/**
	 * Execution function. This method determines if a paintable
	 * matches the given object values using the specified
	 * comparison operator.
	 */
	protected boolean execute0(StylePage page, PageLocation loc) {
	    Paintable paintable = page.getPaintable(loc.getPaintableIndex());
	    ReportElement elem = paintable.getElement();

	    if(elem == null) {
		return false;
	    }

	    // scripting name used in search?
	    String type = elem.getType();
	    // Text, Painter and TextBox elements all answer to the selector "Text".
	    type = type.equals("Text") ||
		type.equals("Painter") ||
		type.equals("TextBox") ?
		    "Text" : type;

	    if(selector != null &&
		    (!selector.equals(type) ||
		     (selector.equals("Text") &&
		      type.equals("Heading")))) {
		return false;
	    }

	    if(paintable instanceof TablePaintable) {
		TablePaintable tp = (TablePaintable)paintable;
		Rectangle bounds = tp.getTableRegion();

		// only rows inside the table region are searched
		if(loc.getRow() < bounds.y + bounds.height) {
		    // search in data columns and title columns
		    TableLens table = tp.getTable();
		    // Body columns are searched first, then the header columns left of the region, capped
		    // by the header column count.
		    int[][] regions = {{bounds.x, bounds.x + bounds.width},
					{0, Math.min(bounds.x,
						     table.getHeaderColCount())}};

		    for(int rc = 0; rc < regions.length; rc++) {
			for(int c = regions[rc][0]; c < regions[rc][1]; c++) {
			    Object hcol = table.getHeaderRowCount() > 0 ?
				table.getObject(0, c) : null;
	
			    // header name correct?
			    if(subsel != null && !(equalsIgnoreWS(subsel,
                                Tool.toString(hcol).trim())
				&& loc.getRow() >= table.getHeaderRowCount())) {
				continue;
			    }
	
			    // test for TextColumn
			    Object col = null;

			    // Text operators compare the formatted cell, so they see what is displayed. Other
			    // operators use the raw data, but a Date cell compared with a non-Date value is
			    // turned into its formatted text.
			    if(table instanceof AttributeTableLens) {
				if(textCompare()) {
				    col = ((AttributeTableLens) table).getObject(loc.getRow(), c);

				    if(col != null) {
					col = Tool.toString(tp.formatObject(col));
				    }
				}
				else {
				    col = ((AttributeTableLens) table).getData(loc.getRow(), c);
	
				    // to support search data value with format, get the
				    // object and format it when the data is a date and the
				    // compared value is not.
				    if(col != null && col instanceof Date && !(val instanceof Date)) {
					col = table.getObject(loc.getRow(), c);
	
					if(col instanceof Date) {
					    col = Tool.toString(tp.formatObject(col));
					}
				    }
				}
			    }
			    else {
				if(textCompare()) {
				    col = table.getObject(loc.getRow(), c);

				    if(col != null) {
					col = Tool.toString(tp.formatObject(col));
				    }
				}
				else {
				// Getting the data (obj) from the table and if it is a Date
				// object and val is not a date, get the Object again and
				// format it as text.
				    col = table.getObject(loc.getRow(), c);
				    if(col != null && col instanceof Date && !(val instanceof Date)) {
					col = table.getObject(loc.getRow(), c);
					if(col instanceof Date) {
					   col = Tool.toString(tp.formatObject(col));
					}
				    }
				}
			    }

			    // A Date search value only ever matches Date cells.
			    if((val instanceof Date && !(col instanceof Date)) || !compare(col)) {
				continue;
			    }

			    return true;
			}
		    }
		}
	    }
	    // use text to compare
	    else if(paintable instanceof TextPaintable) {
		Object col = ((TextPaintable)paintable).getText();

		// A numeric search value turns the text into a Double so the numeric branch of compare()
		// applies; text that does not parse stays a string.
		if(val instanceof Number) {
		    try {
			col = Double.valueOf(col.toString());
		    }
		    catch(Exception e) {
		    }
		}

		if(!(val instanceof Date) && compare(col)) {
		    return true;
		}
	    }
	    // use date to compare
	    else if(paintable instanceof DateComboPainterPaintable) {
		DateComboPainter dcp = (DateComboPainter)
		    ((PainterPaintable)paintable).getPainter();

		if(val instanceof Date) {
		    if(compare(dcp.getDate())) {
			return true;
		    }
		}
		else {
		    DateFormat fmt = dcp.getFormat();

		    // use text format to compare
		    if(dcp.getDate() != null && compare(fmt.format(dcp.getDate()))) {
			return true;
		    }
		}
	    }
	    // use object value to compare
	    else if(paintable instanceof PainterPaintable) {
		if(!(val instanceof Date)) {
		    PainterPaintable pp = (PainterPaintable) paintable;

		    if((pp.getPainter() instanceof TextPainter) &&
			compare(((TextPainter)pp.getPainter()).getText())) {
			return true;
		    }
		    else if((pp.getPainter() instanceof HTMLSource) &&
			compare(((HTMLSource)pp.getPainter()).getHTML())) {
			return true;
		    }
		    else if((pp instanceof CheckBoxPainterPaintable) &&
			compare(((CheckBoxPainter)pp.getPainter()).getText())) {
			return true;
		    }
		    else if((pp instanceof ChoicePainterPaintable) &&
			compare(((ChoicePainter)pp.getPainter()).getValue())) {
			return true;
		    }
		    else if((pp instanceof ListPainterPaintable)) {
			Object[] vals = ((ListPainter)pp.getPainter()).getValues();

			for(int i = 0; i < vals.length; i++) {
			    if(compare(vals[i])) {
				return true;
			    }
			}
		    }
		    else if((pp instanceof RadioButtonPainterPaintable) &&
			compare(((RadioButtonPainter)pp.getPainter()).getText())) {
			return true;
		    }
		    else if((pp instanceof TextFieldPainterPaintable) &&
			compare(((TextFieldPainter)pp.getPainter()).getText())) {
			return true;
		    }
		    else if((pp instanceof TextAreaPainterPaintable) &&
			compare(((TextAreaPainter)pp.getPainter()).getText())) {
			return true;
		    }
		    else if((pp instanceof ChartPainterPaintable)) {
			ChartLens chart =
			    ((ChartPainter)pp.getPainter()).getChartLens();

			// Category labels are checked once, on the first dataset. With no datasets, neither
			// labels nor data are checked.
			for(int g = 0; g < chart.getDatasetCount(); g++) {
			    if(compare(chart.getDatasetLabel(g))) {
				return true;
			    }

			    for(int c = 0; c < chart.getDatasetSize(); c++) {
				if(g == 0 && compare(chart.getLabel(c))) {
				    return true;
				}

				if(compare(chart.getData(g, c))) {
				    return true;
				}
			    }
			}
		    }
		}
	    }

	    return false;
	}

	/**
	 * Compare using the spcified operator and the supplied value.
	 */
	boolean compare(Object col) {
	    if(col == null || val == null) {
		return false;
	    }

	    String s1 = null;
	    String s2 = null;
 
	    // MATCH is tested before the mask checks because its code carries no mask bits. The
	    // matcher must match the whole cell text, which is why the constructor pads the pattern
	    // with ".*". A null pattern means compilation failed, so nothing matches.
	    if(op == MATCH) {
		if(pattern == null) {
		    return false;
		}

		synchronized(matcher) {
		    return matcher.matches(col.toString(), pattern);
		}
	    }
	    else if((op & COMP_MASK) != 0 || (op & EQ_MASK) != 0) {
		int ckey = 0;

 		if(number != null && col instanceof Number) {
		    double diff = ((Number) col).doubleValue() -
			          number.doubleValue();

		    // Numbers within 1e-5 of each other count as equal. For example, 50.000001 against 50
		    // gives a diff of 1e-6, so ckey is 0.
		    if(diff > -TOLERATED_ERROR && diff < TOLERATED_ERROR) {
			ckey = 0;
		    }
		    else if(diff <= -TOLERATED_ERROR) {
			ckey = -1;
		    }
		    else {
			ckey = 1;
		    }
                }
	        else if(val instanceof Date && col instanceof Date) {
		    Long o1 = new Long(((Date) col).getTime());
		    Long o2 = new Long(((Date) val).getTime());

		    ckey = o1.compareTo(o2);

		}
		else if(number != null && (op & COMP_MASK) != 0) {
		    return false;
		}
		else {
		    s1 = col.toString().trim();
		    s2 = val.toString().trim();

		    if(ignoreCase) {
			s1 = s1.toUpperCase();
			s2 = s2.toUpperCase();
		    }

		    // This is lexicographic ordering, so "9" is greater than "10" here.
		    ckey = s1.compareTo(s2);
		}

		switch(op) {
		case GREATER:
		    return ckey > 0;
		case LESS:
		    return ckey < 0;
		case GREATER_EQ:
		    return ckey >= 0;
		case LESS_EQ:
		    return ckey <= 0;
		default:
		    return op == EQ ? ckey == 0 : ckey != 0;
		}
	    }
	    else {
		if(s1 == null) {
		    s1 = col.toString();
		    s2 = val.toString();

		    if(ignoreCase) {
			s1 = s1.toUpperCase();
			s2 = s2.toUpperCase();
		    }
		}

		// Containment, STARTS and ENDS use untrimmed strings, unlike equality, which trims both
		// sides.
		if((op & CONTAIN_MASK) != 0) {
		    int index = s1.indexOf(s2);

		    if(op == CONTAIN) {
			if(wholeWord) {
			    // Every occurrence is tried, restarting one character after the last hit, until
			    // one has a non-letter-or-digit (or the string edge) on both sides. For example,
			    // "USA" matches in "USA, Inc" but not in "USAF".
			    while(index >= 0) {
				int next = index + s2.length();
				boolean bf = false;
				boolean af = false;

				if(index == 0 ||
				   !Character.isLetterOrDigit(s1.charAt(index - 1))) {
				    bf = true;
				}

				if(next == s1.length() ||
				   !Character.isLetterOrDigit(s1.charAt(next))) {
				    af = true;
				}

				if(bf && af) {
				    return true;
				}

				index = index < s1.length() ?
				    s1.indexOf(s2, index + 1) : -1;
			    }

			    return false;
			}
			else {
			    return index >= 0;
			}
		    }
		    else {
			// NOT_CONTAIN ignores the whole-word setting.
			return index < 0;
		    }
		}
		else if(op == STARTS) {
		    return s1.startsWith(s2);
		}
		else if(op == ENDS) {
		    return s1.endsWith(s2);
		}
	    }

	    return false;
	}

	/**
	 * Get a string description of the operator.
	 */
	public String toString() {
	    String opstr = "";

	    switch(op) {
	    case STARTS:
		opstr = "STARTS";
		break;
	    case ENDS:
		opstr = "ENDS";
		break;
	    case GREATER:
		opstr = "GREATER";
		break;
	    case LESS:
		opstr = "LESS";
		break;
	    case GREATER_EQ:
		opstr = "GREATER_EQ";
		break;
	    case LESS_EQ:
		opstr = "LESS_EQ";
		break;
	    case EQ:
		opstr = "EQ";
		break;
	    case NOT_EQ:
		opstr = "NOT_EQ";
		break;
	    case CONTAIN:
		opstr = "CONTAIN";
		break;
	    case NOT_CONTAIN:
		opstr = "NOT_CONTAIN";
		break;
	    case MATCH:
	    default:
		break;
	    }

	    return (selector == null ? "" : selector) +
		((subsel != null) ? ("." + subsel) : "") +
		" " + opstr + " [" + val + "]";
	}

	/**
	 * Equlas ignore white spaces.
	 */
	boolean equalsIgnoreWS(String str1, String str2) {
	    // Bytes follow the platform default encoding. Tab, newline, CR and space are skipped on
	    // both sides, so "Unit Price" equals "UnitPrice".
	    byte[] buffer1 = str1.getBytes();
	    byte[] buffer2 = str2.getBytes();

	    // Two empty strings are equal; an empty and a non-empty string never are.
	    if(buffer1.length == 0 && buffer2.length == 0) {
		return true;
	    }
	    else if(buffer1.length == 0 && buffer2.length != 0) {
		return false;
	    }
	    else if(buffer1.length != 0 && buffer2.length == 0) {
		return false;
	    }

	    // skip white spaces in both strings while comparing
	    int i = 0;
	    int j = 0;

	    while(true) {
		if(buffer1[i] == '\t' || buffer1[i] == '\n' ||
		   buffer1[i] == '\r' || buffer1[i] == ' ') {
		    i++;

		    if(i == buffer1.length) {
			break;
		    }

		    continue;
		}

		while(buffer2[j] == '\t' || buffer2[j] == '\n' ||
		      buffer2[j] == '\r' || buffer2[j] == ' ') {
		    j++;

		    if(j == buffer2.length) {
			break;
		    }
		}

		if(j == buffer2.length) {
		    break;
		}

		if(buffer1[i] != buffer2[j]) {
		    return false;
		}

		i++;
		j++;

		if(i == buffer1.length || j == buffer2.length) {
		    break;
		}
	    }

	    while(i < buffer1.length && (buffer1[i] == '\t' ||
		  buffer1[i] == '\n' || buffer1[i] == '\r' || buffer1[i] == ' ')) {
		i++;
	    }

	    while(j < buffer2.length && (buffer2[j] == '\t' ||
		  buffer2[j] == '\n' || buffer2[j] == '\r' || buffer2[j] == ' ')) {
		j++;
	    }

	    return i == buffer1.length && j == buffer2.length;
	}

	private boolean textCompare() {
	    if(op == CONTAIN || op == NOT_CONTAIN ||
		op == STARTS || op == ENDS || op == MATCH) {
		return true;
	    }

	    return false;
	}

	private String selector; // name of the target paintable or table header
	private String subsel; // name of the target cell under the table header
	private int op;
	private Object val;
	private Number number;
	private boolean ignoreCase = true;
	private boolean wholeWord = false;
	private Pattern pattern; // compiled regexp pattern
    }

    /**
     * logical and condition.
     */
    static class LogicalAnd extends SearchCondition {
	public LogicalAnd(SearchCondition cond1, SearchCondition cond2) {
	    this.cond1 = cond1;
	    this.cond2 = cond2;
	}

	/**
	 * Execution function.
	 */
	protected boolean execute0(StylePage page, PageLocation loc) {
	    // Sub-conditions are run through execute0, so only the outermost condition ever sets a
	    // description. The second condition is not evaluated once the first decides the result.
	    return cond1.execute0(page, loc) && cond2.execute0(page, loc);
	}

	/**
	 * Get a string description of the AND condition.
	 */
	public String toString() {
	    return "[" + cond1 + "] and [" + cond2 + "]";
	}

	private SearchCondition cond1, cond2;
    }

    /**
     * logical or condition.
     */
    static class LogicalOr extends SearchCondition {
	public LogicalOr(SearchCondition cond1, SearchCondition cond2) {
	    this.cond1 = cond1;
	    this.cond2 = cond2;
	}

	/**
	 * Execution function.
	 */
	protected boolean execute0(StylePage page, PageLocation loc) {
	    // The second condition runs only when the first fails.
	    return cond1.execute0(page, loc) || cond2.execute0(page, loc);
	}

	/**
	 * Get a string description of the OR condition.
	 */
	public String toString() {
	    return "[" + cond1 + "] or [" + cond2 + "]";
	}

	private SearchCondition cond1, cond2;
    }

    /**
     * logical not condition.
     */
    static class LogicalNot extends SearchCondition {
	public LogicalNot(SearchCondition cond) {
	    this.cond = cond;
	}

	/**
	 * Execution function.
	 */
	protected boolean execute0(StylePage page, PageLocation loc) {
	    return !cond.execute0(page, loc);
	}

	/**
	 * Get a string description of the NOT condition.
	 */
	public String toString() {
	    return "not [" + cond + "]";
	}

	private SearchCondition cond;
    }

    // mask for comparison operators
    static final int COMP_MASK            = 0x100;
    // mask for equality operators
    static final int EQ_MASK              = 0x200;
    // mask for string containment operators
    static final int CONTAIN_MASK         = 0x400;

    /** operator for greater-than comparison. */
    public static final int GREATER       = 0x101;
    /** operator for equal comparison. */
    public static final int EQ            = 0x202;
    /** operator for less-than comparison. */
    public static final int LESS          = 0x103;
    /** operator for not-equal comparison. */
    public static final int NOT_EQ        = 0x204;
    /** operator for greater-than-equal comparison. */
    public static final int GREATER_EQ    = 0x105;
    /** operator for less-than-equal comparison. */
    public static final int LESS_EQ       = 0x106;
    /** operator for contain comparison. */
    public static final int CONTAIN       = 0x407;
    /** operator for not-contain comparison. */
    public static final int NOT_CONTAIN   = 0x408;
    /** operator for starts-with comparison. */
    public static final int STARTS        = 0x009;
    /** operator for ends-with comparison. */
    public static final int ENDS          = 0x00A;
    /** using regular expression to match */
    public static final int MATCH         = 0x00B;

    static int desclen = -1; // description length
    static Perl5Compiler compiler = new Perl5Compiler();
    static Perl5Matcher matcher = new Perl5Matcher();
    // specifies if the description is to be set
    boolean setDescription = false;

    // tolerated subtraction error for floating point numbers
    private static final double TOLERATED_ERROR = 1e-5;
}
