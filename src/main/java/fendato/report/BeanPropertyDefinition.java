package fendato.report;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * BeanPropertyDefinition defines a Bean property that maps 
 * to an element property.
 */
public class BeanPropertyDefinition implements Serializable {
    /**
     * Create a bean property definition.
     */
    public BeanPropertyDefinition(String elemID, String elemProperty,
		Class type) {
	this.elemID = elemID;
	this.elemProperty = elemProperty;
	this.type = type;
    }

    /**
     * Get the ID of the element mapped to by this bean property
     * definition.
     */
    public String getElementID() {
	return elemID;
    }

    /**
     * Set the ID of the element mapped to by this bean property
     * definition.
     */
    public void setElementID(String elemID) {
	this.elemID = elemID;
    }

    /**
     * Get the element property name associated with this bean property.
     */
    public String getElementProperty() {
	return elemProperty;
    }

    /**
     * Set the element property name associated with this bean property.
     */
    public void setElementProperty(String elemProperty) {
	this.elemProperty = elemProperty;
	// The cached accessors were looked up by property name, so they are cleared and found again on
	// next use.
	this.setter = null;
	this.getter = null;
    }

    /**
     * Get the class of this property. The property type is used while
     * calling the getter/setter method on the element.
     */
    public Class getType() {
	return type;
    }

    /**
     * Set the property type.
     */
    public void setType(Class type) {
	this.type = type;
	// The type picks the getter prefix and the setter parameter type, so both cached accessors are
	// cleared.
	this.setter = null;
	this.getter = null;
    }

    /**
     * Get the value of this property in the specified bean sheet.
     */
    public Object getProperty(BeanSheet sheet) {
	ReportElement elem = sheet.getElement(getElementID());

	try {
	    Method getter = getGetter(sheet);

	    if(getter == null) {
		return null;
	    }

	    if(elem != null) {
		return getter.invoke(elem, new Object[0] );
	    }
	    else {
		ReportLog.print("Element with bean property missing: " + 
				getElementID(), ReportLog.WARNING);
	    }
	}
	catch(Exception ex) {
	    // support for composite components
	    if(elem instanceof BeanElement) {
		// When reflection fails, a BeanElement can still resolve the property by name.
		return ((BeanElement) elem).getBeanProperty(elemProperty);
	    }

	    ReportLog.print(ex, ReportLog.WARNING);
	}

	return null;
    }

    /**
     * Set the value of this property in the specified bean sheet.
     */
    public void setProperty(BeanSheet sheet, Object value) {
	// don't allow to change id in design time
	if(sheet.isDesignTime() && elemProperty.equals("ID")) {
	    return;
	}

	ReportElement elem = sheet.getElement(getElementID());

	try {
	    Method setter = getSetter(sheet);

	    if(setter == null) {
		ReportLog.print("Property ignored, not setter method: " + 
				elemProperty, ReportLog.WARNING);
		return;
	    }

	    Class[] ptypes = setter.getParameterTypes();

	    // value is required for primitive values
	    if(ptypes.length > 0 && ptypes[0].isPrimitive() && value == null) {
		ReportLog.print("Property ignored, value is null", ReportLog.WARNING);
		return;
	    }

	    if(elem != null) {
		setter.invoke(elem, new Object[] { value });
	    }
	    else {
		ReportLog.print("Element with bean property missing: " + 
				getElementID(), ReportLog.WARNING);
	    }
	}
	catch(Exception ex) {
	    // support for composite components
	    if(elem instanceof BeanElement) {
		((BeanElement) elem).setBeanProperty(elemProperty, value);
	    }
	    else {
		ReportLog.print("Failed to set element property: " + elemID + 
		    "." + elemProperty + " to " + value, ReportLog.ERROR);
		ReportLog.print(ex, ReportLog.ERROR);
	    }
	}
    }

    /**
     * Get the getter method.
     */
    protected Method getGetter(ReportSheet sheet) throws Exception {
	// The method is cached after the first lookup, on whatever element class the sheet held at
	// that time.
	if(getter == null) {
	    ReportElement element = sheet.getElement(elemID);

	    if(element == null) {
		return null;
	    }

	    // A primitive boolean property uses the is prefix and every other type uses get; for
	    // example, property Visible of type boolean looks up isVisible.
	    String mname = type == Boolean.TYPE ?
		"is" + elemProperty : "get" + elemProperty;
	    // getMethod throws if no public method matches, and the calling getProperty catches that.
	    getter = element.getClass().getMethod(mname, new Class[0]);
	}

	return getter;
    }

    /**
     * Get the setter method.
     */
    protected Method getSetter(ReportSheet sheet) throws Exception {
	if(setter == null) {
	    ReportElement element = sheet.getElement(elemID);

	    if(element == null) {
		return null;
	    }

	    String mname = "set" + elemProperty;
	    // The setter must take exactly the declared type, so a setter taking a boxed or wider type
	    // is not found.
	    setter = element.getClass().getMethod(mname, new Class[] { type });
	}

	return setter;
    }

    /**
     * Check if equals another object.
     * @param obj the specified object.
     * @return <tt>true</tt> if equal; <tt>false</tt> otherwise.
     */
    public boolean equals(Object obj) {
	if(!(obj instanceof BeanPropertyDefinition)) {
	    return false;
	}

	BeanPropertyDefinition def = (BeanPropertyDefinition) obj;

	// Each field is compared null-safely, and two nulls count as equal.
	return (elemID == def.elemID ||
		elemID != null && def.elemID != null &&
		elemID.equals(def.elemID)) &&
	    (elemProperty == def.elemProperty ||
		elemProperty != null && def.elemProperty != null &&
		elemProperty.equals(def.elemProperty)) &&
	    (type == def.type ||
		type != null && def.type != null &&
		type.equals(def.type));
    }

    private Class type;	// property type
    private String elemID;	// element id
    private String elemProperty;	// element property
    private transient Method getter, setter;
}
