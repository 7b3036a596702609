/*
 * Adds a text body and rows and cols counts to the field element record, extending the
 * superclass's XML attribute and content hooks and its clear and clone.
 */
package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class TextAreaElementInfo extends FieldElementInfo {
    public String getTagName() {
		return "textAreaElementInfo";
    }

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
	public void setCols(int cols) {
		this.cols = cols;
	}

	public int getCols() {
		return cols;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRows() {
		return rows;
	}

    /**
     * Parse the attributes.
     */
    public void parseAttributes(Element elem) throws Exception {
		super.parseAttributes(elem);

		// Both attributes are required: a missing one makes Integer.parseInt throw
		// NumberFormatException, which ends the parse.
		cols = Integer.parseInt(Tool.getAttribute(elem, "cols"));
		rows = Integer.parseInt(Tool.getAttribute(elem, "rows"));
    }

    /**
     * Parse the contents.
     */
    public void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		// Without a text child, text keeps its current value.
		Element elem2 = Tool.getChildNodeByTagName(elem, "text");
		if(elem2 != null){
			this.text = Tool.getValue(elem2);
		}
    }

    /**
     * Write the attributes.
     */
    public void writeAttributes(PrintWriter writer) {
		super.writeAttributes(writer);

		writer.print(" rows=\"" + rows + "\"");
		writer.print(" cols=\"" + cols + "\"");
    }

    /**
     * Write the contents.
     */
    public void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		if(this.text != null){
			writer.print("<text>");
			// The text goes inside a CDATA section, so markup characters in it are written without
			// escaping.
			writer.print("<![CDATA[");
			writer.print(this.text);
			writer.print("]]>");
			writer.print("</text>");
		}
    }

	public Object clone(){
		try {
			// Unlike the sheet info classes, a failure here returns null rather than this, so
			// callers must allow for that.
			return super.clone();
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return null;
		}
	}

	public void clear(){
		super.clear();

		// Resets to the same values that a fresh instance has.
		this.cols = 0;
		this.rows = 0;
		
		this.text = null;
	}
	
	private String text;
	private int cols;
	private int rows;
}
