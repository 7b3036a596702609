package fendato.sree.composer.info;

import fendato.report.ReportElement;

/**
 * Hold the info in a tab.
 *
 */
public class TabInfo extends ElementInfo {
	/**
	 * Default constructor.
	 */
	public TabInfo() {
		super();
	}

	/**
	 * Create a TabInfo for the given special ReportElement that dnotes
	 * a tab.
	 * @param ele special ReportElement denoting a tab.
	 */
	public TabInfo(ReportElement ele) {
		super(ele);
	}

	/**
	 * Get the fill style for this tab.
	 * @return fill style used with this tab as an integer.
	 */
	public int getFillStyle() {
		// Fixed values: every getter returns a constant and every setter ignores its argument.
		return 0;
	}

	/**
	 * Set the fill style used with this tab. Has no effect.
	 * @param fstyle fill style used with this tab as an integer.
	 */
	public void setFillStyle(int fstyle) {
	}

	/**
	 * Get the tab stops used with this tab.
	 * @return tab stops used with this tab.
	 */
	public double[] getTabStops() {
		// Always null, so callers must handle having no tab stops.
		return null;
	}

	/**
	 * Set the tab stops used with this tab. Has no effect.
	 * @param tabs tab stops used with this tab.
	 */
	public void setTabStops(double[] tabs) {
	}

	/**
	 * Check whether or not to alignment right justified.
	 * @return true if right justified, false otherwise.
	 */
	public boolean isRightTab() {
		return false;
	}

	/**
	 * Set alignment right justified or not. Has no effect.
	 * @param rtab the right justify flag.
	 */
	public void setRightTab(boolean rtab) {
	}
}
