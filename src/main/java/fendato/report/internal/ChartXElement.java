package fendato.report.internal;

import fendato.report.chart.ChartDescriptor;
import fendato.report.ChartLens;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.binding.ChartOptionInfo;
import fendato.report.internal.binding.ChartSummaryAttr;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.lens.AttributeChartLens;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.TableChartLens;

/**
 * A chart element attaches a chart to a report.
 */
public class ChartXElement extends ChartElementDef 
	implements Tabular, Groupable, BindableElement
{
	/**
	 * Delegates with chart type 5.
	 */
	public ChartXElement(ReportSheet report) {
		this(report, 5);
	}

	public ChartXElement(ReportSheet report, int chartType) {
		// The element always holds this AttributeChartLens wrapper; later charts replace only its
		// inner lens, so style settings on the wrapper carry over.
		super(report, new AttributeChartLens(new DefaultChartLens(1, 6)));
		// The table is still null here, so getChart returns the wrapper just passed to the
		// superclass.
		attr = (AttributeChartLens) getChart();
		attr.setStyle(chartType);
	}

	/**
	 * Sets the tablelens of the ChartXElement.
	 * @param table the tablelens of the ChartXElement.
	 */
	public void setTable(TableLens table) {
		this.table = table;
		// Drops the cached filtered table so the next getChart filters the new table.
		resetFilter();
		// getChart converts the table into a chart lens, and that step clears the table again.
		super.setChart(getChart());
	}

	/**
	 * Converts the TableLens into ChartLens.
	 * @see fendato.report.lens.TableChartLens
	 * @see #setChart
	 */
	public void setData(TableLens lens) {
		resetFilter();
		// setChart clears any bound table, so getChart returns this lens rather than rebuilding
		// from a table.
		setChart(new TableChartLens(lens));
	}

	/**
	 * Checks if the ChartXElement's image location is embedded.
	 * @return true if the ImageLocation is embedded, or false otherwise.
	 */
	public boolean isEmbedded() {
		return embed;
	}

	/**
	 * Sets whether the image location is embedded.
	 * @param embed true if this ImageLocation is embedded, or false otherwise.
	 */
	public void setEmbedded(boolean embed) {
		this.embed = embed;
	}

	/**
	 * Sets the chart lens to present the data.
	 */
	public void setChart(ChartLens chart) {
		// Passing the wrapper itself would make it wrap itself.
		if(chart == attr) {
			return;
		}

		try {
			// Clearing the table stops getChart from rebuilding over this chart.
			table = null;
			attr.setChart(chart);
			super.setChart(attr);
		} catch(Exception e) {
			// Failures are logged, not thrown.
			ReportLog.print(e);
		}
	}

	/**
	 * Gets the chart lens.
	 *
	 * @return the chart lens of this chart element.
	 */
	public ChartLens getChart() {
		if(table == null) {
			return super.getChart();
		}

		// The filtered table is cached until resetFilter runs after a table or filter change.
		if(toptable == null) {
			toptable = applyFilters(table);
		}

		TableChartLens chart = new TableChartLens(toptable);
		SummaryInfo info = getSummaryInfo();

		// Label formats are copied only when a summary carries option info.
		if(info != null && info.getOptionInfo() != null) {
			ChartOptionInfo opt = (ChartOptionInfo) info.getOptionInfo();
			chart.setLabelFormat(opt.getLabelFormat());
			chart.setDatasetLabelFormat(opt.getDatasetLabelFormat());
		}

		// setChart clears the table, so each setTable is converted only once.
		setChart(chart);

		return super.getChart();
	}

	/**
	 * Sets the table filters.
	 * @param filters the filter attribute holder for the table.
	 */
	public void setFilterAttrHolder(FilterAttrHolder filters) {
		this.filters = filters;
		resetFilter();
	}

	/**
	 * Gets the table filters.
	 * @return the filter attribute holder for the table.
	 */
	public FilterAttrHolder getFilterAttrHolder() {
		return filters;
	}

	/**
	 * Applies the filters from <tt>getFilterAttrHolder</tt> to the given
	 * table lens.
	 */
	private TableLens applyFilters(TableLens lens) {
		if(filters != null) {
			lens = filters.createFilter(lens, getReport(), 0);
		}

		return lens;
	}

	/**
	 * Get the summary info from this element.
	 */
	public SummaryInfo getSummaryInfo() {
		// Null when there are no filters or no ChartSummaryAttr among them.
		if(filters != null) {
			ChartSummaryAttr attr = (ChartSummaryAttr) filters.
				getFilterAttr(ChartSummaryAttr.name());

			if(attr == null) {
				return null;
			}

			return attr.getSummaryInfo();
		}
		else {
			return null;
		}
	}

	/**
	 * Check if the wizard source attr of this element is blank.
	 */
	public boolean isSourceBlank() {
		SourceAttr attr = getSourceAttr();
		// A missing source attr counts as blank.
		return attr == null || attr.isBlank();
	}
	
	/**
	 * Get the wizard source attr from this element.
	 */
	public SourceAttr getSourceAttr() {
		return filters == null ? null : (SourceAttr)
			filters.getFilterAttr(SourceAttr.name());
	}
	
	/**
	 * Check if the summary info is blank.
	 */
	public boolean isSummaryBlank() {
		SummaryInfo info = getSummaryInfo();
		return info == null || info.isBlank();
	}

	/**
	 * Sets the background image of the ChartXElement.
	 * @param bgImage the ImageLocation holding this chart's
	 * background image information.
	 */
	public void setBackgroundImageLocation(ImageLocation bgImage) {
		this.bgImage = bgImage;
		ChartDescriptor cd = getChartDescriptor();

		// A null location clears the descriptor's image but keeps the descriptor.
		if(this.bgImage == null) {
			if(cd != null) {
				cd.setBackgroundImage(null);
			}
		}
		else {
			// The descriptor is created only when an image has to be stored.
			if(cd == null) {
				cd = new ChartDescriptor();
				setChartDescriptor(cd);
			}

			try {
				// An image that is already set is replaced only when the location's image exists.
				if(bgImage.isImageExisting() || cd.getBackgroundImage() == null) {
					cd.setBackgroundImage(bgImage.getImage());
				}
			}
			catch(Exception ex) {
				// The location stays recorded even if loading its image fails.
				ReportLog.print(ex);
			}
		}
	}

	/**
	 * Gets the background image location.
	 * @return the ImageLocation holding this chart's background image
	 * information.
	 */
	public ImageLocation getBackgroundImageLocation() {
		return bgImage;
	}

	// reset cached table lens.
	public void resetFilter() {
 		toptable = null;
	}

	/**
	 * Creates a duplicate of this element.
	 */
	public Object clone() {
		ChartXElement obj = (ChartXElement) super.clone();
		// The clone gets its own wrapper, held in both chart and attr, so changing its chart
		// leaves the original untouched.
		obj.chart = obj.attr
			= (AttributeChartLens) this.attr.clone();
		
		if(filters != null) {
			obj.filters = (FilterAttrHolder) filters.clone();
		}

		// The painter is rebuilt so it draws the cloned lens and descriptor.
		ChartDescriptor cd = getChartDescriptor();
		obj.setChartDescriptor(cd == null ? null : (ChartDescriptor) cd.clone());

		return obj;
	}

        /**
	 * Boolean Flag specifying whether the Image location is embedded.
	 */
	boolean embed = true;

	/**
         * Holds the image location that holds the background image information.
         */
	ImageLocation bgImage = null;
	/**
	 * Table waiting to be converted; null after setChart.
	 */
	transient TableLens table;
	/**
	 * Filtered view of table, cached by getChart.
	 */
	transient TableLens toptable;
	transient AttributeChartLens attr;
	FilterAttrHolder filters;
}
