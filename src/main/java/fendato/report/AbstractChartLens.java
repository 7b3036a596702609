package fendato.report;

import fendato.report.internal.ChartLens2;

import java.awt.Color;
import java.text.Format;

/**
 * AbstractChartLens defines a class that returns the chart data and formatting.
 */
public abstract class AbstractChartLens implements ChartLens2
{
	/**
	 * Get chart cell foreground color with row and col index.
	 * @return the foreground color.
	 */
	public Color getForeground(int row, int col) {
		return null;
	}

	/**
	 * Get cell background color with row and col index.
	 * @return the background color.
	 */
	public Color getBackground(int row, int col) {
		return null;
	}

	/**
	 * Clone the lens.
	 * @return Object, or null if cloning fails.
	 */
	public Object clone() {
		// Returns null instead of throwing when cloning fails, so callers must check the result
		// before using it.
		try {
			return super.clone();
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return null;
	}

	/**
	 * Get the recommend format used to format table attribute value.
	 * Return null here.
	 * @param row row index.
	 * @param col column index.
	 * @return format associated with column.
	 */
	public Format getFormat(int row, int col) {
		return null;
	}

	/**
	 * Get the item or category label recommend format with row and col.
	 */
	public Format getLabelFormat(int row, int col) {
		return null;
	}

	/**
	 * Get the series label format given the row and col indexes.
	 */
	public Format getDatasetLabelFormat(int row, int col) {
		return null;
	}

	/**
	 * By default the dataset object is the dataset label itself, and the category object below is
	 * the category label.
	 */
	public Object getDatasetObject(int index) {
		return getDatasetLabel(index);
	}

	public Object getLabelObject(int index) {
		return getLabel(index);
	}
}
