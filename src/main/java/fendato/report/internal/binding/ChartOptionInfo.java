package fendato.report.internal.binding;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Summarized data option information.
 *
 */
public class ChartOptionInfo implements SummaryOptionInfo {
	/**
	 * Check if the option is blank.
	 * @return true if it is blank. false otherwise.
	 */ 
	public boolean isBlank() {
		// The option is blank if any one of label, data set label or summary column is unset. All
		// three are needed before ChartSummaryInfo builds a crosstab.
		return labelCol == null || datasetLabelCol == null || sumCol == null;
	}

	/**
	 * Set the label column. The label column specifies the column containing
	 * the category values.
	 */
	public void setLabelColumn(String labelCol) {
		// A null name clears the column, because toField maps null to null.
		setLabelColumn(toField(labelCol));
	}

	/**
	 * Get the label column. The label column specifies the column containing
	 * the category values.
	 */
	public String getLabelColumn() {
		return toString(labelCol);
	}

	/**
	 * Set the label column. The label column specifies the column containing
	 * the category values.
	 */
	public void setLabelColumn(Field labelCol) {
		this.labelCol = labelCol;
	}

	/**
	 * Get the label column. The label column specifies the column containing
	 * the category values.
	 */
	public Field getLabelColumnField() {
		return labelCol;
	}

	/**
	 * Set the format for label column. This specifies the format that should
	 * be applied to the values in the label column.
	 */
	public void setLabelDateFormat(String labelFmt) {
		this.labelFmt = labelFmt;
	}

	/**
	 * Get the format for label column. This specifies the format that should
	 * be applied to the values in the label column.
	 */
	public String getLabelDateFormat() {
		return labelFmt;
	}

	/**
	 * Get a format decoder for label column.
	 */
	public Format getLabelFormat() {
		// A null format gives no formatter. An empty string gives the default date format. Any
		// other value is used as a SimpleDateFormat pattern, which throws IllegalArgumentException
		// if the pattern is invalid. A new Format is built on every call.
		return labelFmt != null ? (labelFmt.length() > 0 ? 
			(Format) new SimpleDateFormat(labelFmt) : DateFormat.getDateInstance()) :
			null;		
	}

	/**
	 * Set the crosstab label column. The crosstab label column specifies 
	 * the column containing the data set (series grouping) values.
	 */
	public void setDatasetLabelColumn(String labelCol) {
		setDatasetLabelColumn(toField(labelCol));
	}

	/**
	 * Get the crosstab label column. The crosstab label column specifies 
	 * the column containing the data set (series grouping) values.
	 */
	public String getDatasetLabelColumn() {
		return toString(datasetLabelCol);
	}

	/**
	 * Set the crosstab label column. The crosstab label column specifies 
	 * the column containing the data set (series grouping) values.
	 */
	public void setDatasetLabelColumn(Field labelCol) {
		this.datasetLabelCol = labelCol;
	}

	/**
	 * Get the crosstab label column. The crosstab label column specifies 
	 * the column containing the data set (series grouping) values.
	 */
	public Field getDatasetLabelColumnField() {
		return datasetLabelCol;
	}

	/**
	 * Set the format for the data set (series grouping) values.
	 */
	public void setDatasetLabelDateFormat(String labelFmt) {
		this.datasetLabelFmt = labelFmt;
	}

	/**
	 * Get the format for the data set (series grouping) values.
	 */
	public String getDatasetLabelDateFormat() {
		return datasetLabelFmt;
	}

	/**
	 * Get a format decoder for the data set (series grouping) values.
	 */
	public Format getDatasetLabelFormat() {
		// Same three cases as getLabelFormat: null, empty, or a pattern.
		return datasetLabelFmt != null ? (datasetLabelFmt.length() > 0 ? 
			(Format) new SimpleDateFormat(datasetLabelFmt) : DateFormat.getDateInstance()) :
			null;		
	}
	
	/**
	 * Get the calculation formula for the crosstab summary column values.
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Specify the calculation formula for the crosstab summary column values.
	 */
	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	/**
	 * Set the summary column. The summary column specifies the column to be 
	 * summarized for each label column value.
	 */
	public void setSummaryColumn(String sumCol) {
		setSummaryColumn(toField(sumCol));
	}

	/**
	 * Get the summary column. The summary column specifies the column to be 
	 * summarized for each label column value.
	 */
	public String getSummaryColumn() {
		return toString(sumCol);
	}

	/**
	 * Set the summary column. The summary column specifies the column to be 
	 * summarized for each label column value.
	 */
	public void setSummaryColumn(Field sumCol) {
		this.sumCol = sumCol;
	}

	/**
	 * Get the summary column. The summary column specifies the column to be 
	 * summarized for each label column value.
	 */
	public Field getSummaryColumnField() {
		return sumCol;
	}

	/**
	 * Set the option to generate row chart.
	 */
	public void setRowMajor(boolean rowMajor) {
		this.rowMajor = rowMajor;
	}

	/**
	 * Get the option to generate row chart.
	 */
	public boolean isRowMajor() {
		return rowMajor;
	}

	/**
	 * Get a copy of this object.
	 */
	public Object clone() {
		// The copy shares the same Field instances as this object.
		ChartOptionInfo objinfo = new ChartOptionInfo();
		objinfo.labelCol = labelCol;
		objinfo.labelFmt = labelFmt;
		objinfo.datasetLabelCol = datasetLabelCol;
		objinfo.datasetLabelFmt = datasetLabelFmt;
		objinfo.sumCol = sumCol;
		objinfo.formula = formula;
		objinfo.rowMajor = rowMajor;
		return objinfo;
	}
	
	/**
	 * Write the options to XML.
	 */
	public void writeXML(PrintWriter writer) {
		// rowMajor is always written. Every other attribute is written only when it is non-null,
		// so an absent attribute means unset.
		writer.print("<option rowMajor=\"" + rowMajor + "\"");
		if(labelCol != null) {
			writer.print(" labelCol=\"" + Tool.escape(labelCol.toString()) + "\"");
		}
		if(labelFmt != null) {
			writer.print(" labelFormat=\"" + Tool.escape(labelFmt) + "\"");
		}
		if(datasetLabelCol != null) {
			writer.print(" datasetLabelCol=\"" + Tool.escape(datasetLabelCol.toString()) + "\"");
		}
		if(datasetLabelFmt != null) {
			writer.print(" datasetLabelFormat=\"" + Tool.escape(datasetLabelFmt) + "\"");
		}
		if(formula != null) {
			writer.print(" formula=\"" + Tool.escape(formula) + "\"");
		}
		if(sumCol != null) {
			writer.print(" summaryCol=\"" + Tool.escape(sumCol.toString()) + "\"");
		}
		// The element is self-closing, and no line break follows it.
		writer.print("/>");
	}

	// convert a string into a field.
	private Field toField(String str) {
		return str == null ? null : new Field(str);
	}

	// convert a field into a string.
	private String toString(Field field) {
		return field == null ? null : field.toString();
	}

	private Field labelCol = null;
	private String labelFmt = null;
	private Field datasetLabelCol = null;
	private String datasetLabelFmt = null;
	private Field sumCol = null;
	/**
	 * The formula defaults to "Sum". ChartSummaryInfo also falls back to "Sum" when it is null.
	 */
	private String formula = "Sum";
	private boolean rowMajor = false;
}
