package fendato.sree.composer.info;

import fendato.report.ReportElement;
import fendato.report.Size;
import fendato.report.StyleFont;

import java.awt.Color;
import java.awt.Font;

/**
 * ElementInfo stores the general composing information of a report element,
 * such as alignment, indent, font, colors, spacing, visibility,
 * keep-with-next control and target.
 * All the information could be retrieved from the report elements.
 */
public class ElementInfo implements ReportElement {
	/**
	 * Constructor
	 */
	public ElementInfo() {
	}
	
    /**
     * Copies alignment, font, colors, visibility, spacing, indent, keep-with-next and target from
     * elem. No other ReportElement property is kept.
     */
    public ElementInfo(ReportElement elem) {
        setAlignment(elem.getAlignment());
        setFont(elem.getFont());
		setForeground(elem.getForeground());
		setBackground(elem.getBackground());
		setVisible(elem.isVisible());
        setSpacing(elem.getSpacing());
        setIndent(elem.getIndent());
        setKeepWithNext(elem.isKeepWithNext());
        setTarget(elem.getTarget());
    }

	/**
	 * ID, full name, script, onClick, properties and type are not stored. Their getters return an
	 * empty string and their setters do nothing.
	 */
	public String getID() {
		return "";
	}

	public void setID(String id) {
		
	}
	
	 public String getFullName() { 
		 return "";
	 }
	
	 public void setFullName(String name) { }

	/**
	 * Get the alignment option.
	 * 
	 * @return the alignment of the element.
	 */
	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int a) {
		this.alignment = a;
	}
	
	public double getIndent() {
		return indent;
	}
	
	public void setIndent(double indent) {
		this.indent = indent;
	}
		
	/**
	 * The font is kept in its StyleFont.toString form and decoded again on each call.
	 */
	public Font getFont() {
		return StyleFont.decode(font);
	}
	
	/**
	 * Sets the font type of this element.
	 * 
	 * @param font
	 *            the specified font type.
	 */
	public void setFont(Font font) {
		this.font = StyleFont.toString(font);
	}

	/**
	 * Get the foreground color of a report element.
	 * 
	 * @return the foreground color of a report element.
	 */
	public Color getForeground() {
		return foreground;
	}

	/**
	 * Set the foreground color of a report element.
	 * 
	 * @param c
	 *            the specified foreground color of a report element.
	 */
	public void setForeground(Color c) {
		// A null color is ignored and the previous foreground is kept, so this setter cannot clear
		// the color.
		if(c == null) return;
		// Stored as a plain Color with the same red, green, blue and alpha, so a Color subclass
		// passed in is not kept as such.
		this.foreground = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
		
	}

	/**
	 * Get the background color of a report element.
	 * 
	 * @return the background color of a report element.
	 */
	public Color getBackground() {
		return background;
	}

	/**
	 * Set the background color of a report element.
	 * 
	 * @param c
	 *            the specified background color of a report element.
	 */
	public void setBackground(Color c) {
		// A null color is ignored and the previous background is kept. Otherwise the color is
		// copied as a plain Color with the same RGBA.
		if(c == null) return;
		this.background = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
		
	}

	public int getSpacing() {
		return this.spacing;
	}

	public void setSpacing(int spc) {
		this.spacing = spc;
	}

	/**
	 * Check if the report element is visible.
	 * 
	 * @return true if the element is visible, false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean v) {
		this.visible = v;
	}
	
    /**
     * Check if two elements should be kept at the same page
     * @return true if keep with next element together,
     * otherwise return false
     */
    public boolean isKeepWithNext() {
        return keepWithNext;
    }

    /**
     * Set two elements should be kept at the same page
     * 
     * @param hasKept if set to true, keep the two elements together,
     * otherwise no
     */
    public void setKeepWithNext(boolean hasKept) {
        this.keepWithNext = hasKept;
    }

	 public String getScript() { 
		 return "";
	 }
	
	 public void setScript(String script) { }
	
	 public String getOnClick() { 
		 return "";
	 }
	
	 public void setOnClick(String onClick) { }

    /**
     * Get the target for this element.
     */
    public String getTarget() {
        return target;
    }

    /**
     * Set the target for this element,
     * target is the element name to be related to the current element.
     */
    public void setTarget(String target) {
        this.target = target;
    }
    
    public String getProperty(String name) { 
    	return "";
    }
    
    public void setProperty(String name, String value) { }

    public java.util.Enumeration getPropertyNames() {
    	return java.util.Collections.emptyEnumeration();
    }
    
    public void setContext(ReportElement context) { }
    
    public String getType() { 
    	return "";
    }
    
    public Size getPreferredSize() { 
    	return null;
    }
    
    public void setUserObject(Object userObject) { }
    
    public Object getUserObject() { 
    	return null;
    }
	
	public Object clone() throws CloneNotSupportedException {
		return null;
	}
	
	
	private int alignment;
	private double indent;
	private String font = null;
	private Color foreground = null;
	private Color background = null;
	private int spacing;
	private boolean visible;
	private boolean keepWithNext = false;
	private String target;
}
