package fendato.report;

import fendato.report.internal.BaseElement;
import fendato.util.Tool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A BeanSheet contains user defined bean property definitions.
 */
public class BeanSheet extends StyleSheet implements Cloneable {
    /**
     * Create a blank bean sheet.
     */
    public BeanSheet() {
	super();
    }

    /**
     * Get all the bean property definitions sorted by bean property name.
     *
     * @return an enumeration of String names that correspond to a single
     * BeanPropertyDefinition.
     */
    public Enumeration getBeanPropertyDefinitions() {
	// Keys are copied into an array and sorted before enumerating, so the result does not change
	// if the table is later edited.
	Object[] arr = properties.keySet().toArray();
	Tool.qsort(arr, true);
	return Tool.enumerate(arr);
    }

    /**
     * Get a bean property definition with the specified name.
     */
    public BeanPropertyDefinition getBeanPropertyDefinition(String name) {
	return (BeanPropertyDefinition) properties.get(name);
    }

    /**
     * Set the bean property definition.
     *
     * @param name the specified property name.
     * @param def the specified property definition.
     */
    public void setBeanPropertyDefinition(String name, 
	BeanPropertyDefinition def) {
	properties.put(name, def);
    }

    /**
     * Remove a bean property definition.
     */
    public void removeBeanPropertyDefinition(String name) {
	properties.remove(name);
    }

    /**
     * Remove all bean property definitions.
     */
    public void removeAllBeanPropertyDefinitions() {
	properties.clear();
    }

    /**
     * Synchronize the bean property definition store so that it
     * contains only the definitions defined on elements that
     * are really contained in the bean sheet.
     */
    public void syncBeanPropertyDefinitions() {
	Enumeration en = properties.keys();

	while(en.hasMoreElements()) {
	    String name = (String) en.nextElement();
	    BeanPropertyDefinition def = getBeanPropertyDefinition(name);

	    // Definitions whose element ID matches no element in this sheet are removed.
	    if(getElement(def.getElementID()) == null) {
	        properties.remove(name);
	    }
	}
    }

    /**
     * Get the value of the specified bean property.
     */
    public Object getBeanProperty(String property) {
	BeanPropertyDefinition def = getBeanPropertyDefinition(property);
	// An unknown property name yields null, and setBeanProperty ignores it.
	return def == null ? null : def.getProperty(this);
    }

    /**
     * Set the value of the specified bean property.
     */
    public void setBeanProperty(String property, Object object) {
	BeanPropertyDefinition def = getBeanPropertyDefinition(property);

	if(def != null) {
	    def.setProperty(this, object);
	}
    }

    /**
     * Create a deep clone of this bean sheet.
     * Get all the elements and clone them by the specified sheet.
     */
    public Object clone() {
	try {
	    // The superclass clone copies field references only; copyBeanSheet then replaces the
	    // element list, properties and parameters.
	    BeanSheet bsheet = (BeanSheet) super.clone();

	    copyBeanSheet(bsheet, false);

	    return bsheet;
	}
	catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	}

	return this;
    }

    /**
     * copy style sheet.
     */
    protected void copyBeanSheet(BeanSheet bsheet, boolean elemFlag) {
	copyStyleSheet(bsheet, elemFlag);

	try {
	    bsheet.elements = new Vector();

	    for(int i = 0; i < elements.size(); i++) {
		// Each element is cloned and pointed at the new sheet, so the copy's elements refer to the
		// copy, not the original.
		ReportElement elem = (ReportElement)
		    ((ReportElement) (elements.elementAt(i))).clone();

		bsheet.elements.addElement(elem);
		((BaseElement) elem).setReport(bsheet);

		// elemFlag marks every copied element as coming from a meta template; clone passes false.
		if(elemFlag) {
		    ((BaseElement) elem).setFromMetaTemplate(true);
		}
	    }

	    // Hashtable.clone is shallow, so both sheets share the same BeanPropertyDefinition objects
	    // and editing one definition changes both.
	    bsheet.properties = (Hashtable) properties.clone();
	    bsheet.parameters = (Vector) parameters.clone();
	    // The script environment is dropped from the copy rather than shared with the original.
	    bsheet.deleteScriptEnv();
	}
	catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	}
    }

    /**
     * Get the string description of this bean sheet.
     */
    public String toString() {
	return "Report Bean [" + getElementCount() + "]";
    }

    private Hashtable properties = new Hashtable(); // <name, BeanPropertyDefinition>
}
