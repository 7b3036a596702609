/*
 * Holds one grid row's height, optional orientation and optional margin, and writes them as a
 * single self-closing XML element that parseXML reads back. TabularSheetInfo creates one of these
 * per row and applies them when it rebuilds a sheet.
 */
package fendato.report.internal.info;

import fendato.report.Margin;
import fendato.report.ReportLog;
import fendato.report.internal.Cacheable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

public class TabularSheetRowInfo implements Serializable, Cacheable, XMLSerializable {

	public void writeXML(PrintWriter writer) {
		writer.print("<TabularSheetRowInfo height=\"" + getHeight() + "\"");
		if(getOrient() != null){
			writer.print(" orient=\"" + getOrient() + "\"");
		}
		
		// The margin is written as top,left,bottom,right, which is the order parseXML passes to
		// the Margin constructor.
		if(getMargin() != null) {
			writer.print(" margin=\"" + getMargin().top + "," +
						 getMargin().left + "," + getMargin().bottom +
						 "," + getMargin().right + "\"");
		}
		writer.print("/>");
	}

	public void parseXML(Element elem) throws Exception {
		String attr;
		
		if((attr = Tool.getAttribute(elem, "height")) != null){
			setHeight(Integer.parseInt(attr));
		}
		
		// A "NaN" value is skipped and orient stays null. Integer.decode also accepts hex and
		// octal prefixes such as 0x1.
		if((attr = Tool.getAttribute(elem, "orient")) != null && 
			!attr.equals("NaN")){
			setOrient(Integer.decode(attr));
		}

		if((attr = Tool.getAttribute(elem, "margin")) != null) {
			String margin[] = Tool.split(attr, ',');

			// Any other number of parts leaves the margin unchanged.
			if(margin.length == 4) {
				setMargin(new Margin(Double.parseDouble(margin[0]),
									 Double.parseDouble(margin[1]),
									 Double.parseDouble(margin[2]),
									 Double.parseDouble(margin[3])));
			}
		}
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public Integer getOrient() {
		return orient;
	}

	public void setOrient(Integer orient) {
		this.orient = orient;
	}


	public Margin getMargin() {
		return margin;
	}

	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	/**
	 * Only the margin needs a fresh copy, because height is a primitive and the Integer orient is
	 * immutable. On failure it logs the error and returns this.
	 */
	public Object clone(){
		try {
			TabularSheetRowInfo newinfo = (TabularSheetRowInfo)super.clone();
			newinfo.setHeight(height);
			newinfo.setOrient(orient);

			if(margin != null) {
				newinfo.margin = (Margin)margin.clone();
			}	
			return newinfo;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return this;
		}
	}

	/**
	 * New rows start at MIN_HEIGHT, which is 20 unless the public, non-final static is changed
	 * before construction.
	 */
	private int height = MIN_HEIGHT;
	private Integer orient = null;
	private Margin margin = null;

	public static int MIN_HEIGHT = 20;
}
