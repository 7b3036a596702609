package fendato.analytic;

import fendato.report.internal.info.ElementInfo;
import fendato.util.XMLSerializable;

/**
 * Result associated with a simple report element.
 *  
 */

public abstract class ElementProperties implements XMLSerializable {

	/**
	 * Each subclass supplies its element info and the tag name returned for it.
	 */
	public abstract ElementInfo getElementInfo();
	public abstract String getTagName();
}
