package fendato.sree.viewer;

import fendato.sree.RepletRequest;

/**
 * RequestDialog is a dialog which provides a replet request.
 */
public interface RequestDialog {

	/**
	 * Return the replet request.
	 */
	public RepletRequest getRepletRequest();

}
