package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.internal.Cacheable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class represents a  Sheet Columns.
 *
 */
public class TabularSheetColInfo implements Serializable, Cacheable,XMLSerializable{
	
	public TabularSheetColInfo() {}

	public void writeXML(PrintWriter pw) {
        // Points is always written, while width is written only when non-null.
        pw.print("<TabularSheetColInfo points=\"" + this.getPoints()+"\" ");
        
        if(this.width != null){
        	pw.print("width=\"" + this.getWidth() + "\" ");
        }
        
        pw.print(">");
        pw.print("</TabularSheetColInfo>");
    }
	
    /**
     * A missing attribute leaves the field as it was. Defaults are width "1*" and points 0.
     */
    public void parseXML(Element elem) throws Exception {
    	
        String s = null;
        
        if((s = Tool.getAttribute(elem, "width")) != null) {
            this.setWidth(s);
        }
        
        if((s = Tool.getAttribute(elem, "points")) != null) {
            this.setPoints(Float.parseFloat(s));
        }
    }
    
    /**
     * REturn the WIDTH
     * @return WIDTH
     */
    public String getWidth() {
        return this.width;
    }
    
    /**
     * Set the WIDTH
     * @param width - width
     */
    public void setWidth(String width) {
        this.width = width;
    }
    
    /**
     * REturn the points
     * @return points
     */
    public float getPoints() {
        return this.points;
    }
    
    /**
     * Set the points
     * @param points - points
     */
    public void setPoints(float points) {
        this.points = points;
    }

	public Object clone() {
		try {
			// Both fields are an immutable String and a float, so the copy shares nothing that
			// edits to this object could change.
			TabularSheetColInfo tinfo = (TabularSheetColInfo) super.clone();
			tinfo.setWidth(width);
			tinfo.setPoints(points);
			return tinfo;
		} catch (Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		// should never be here
		return this;
	}
	
	/**
	 * This is a relative size such as "1*". It is kept as text and never parsed here.
	 */
	private String width = "1*";//the width of the column = 1* speficis * percentage
	private float points = 0; //the width of the column in points =points
}
