package fendato.util;

import org.w3c.dom.Document;

/**
 * TransformListener can be used to listen to completion of XML transformation.
 */
public interface TransformListener {
	/** 
	 * Called when a transformation is completed and the above document is 
	 * available.
	 */
	public void transform(Document doc, String target);
}
