/*
 * Fills a new ChartOptionInfo from the attributes of one element; the version and type given to
 * the constructor are stored, but this read does not consult them.
 */
package fendato.report.io.helper.filter;

import fendato.report.internal.binding.ChartOptionInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * The helper class used to read ChartOptionInfo.
 */
public class ChartOptionInfoHelper extends ReportHelper {
    /**
     * Constructor.
     *
     * @param version report version.
     * @param type    report type.
     */
    public ChartOptionInfoHelper(String version, int type) {
        super();
        this.reportVersion = version;
        this.reportType = type;
    }

    /**
     * Read information from the Element into the ChartOptionInfo.
     */
    public Object read(Element elem, Object obj) throws Exception {
        ChartOptionInfo info = new ChartOptionInfo();
        String value;

        // rowMajor is set only when the attribute is present, so an absent one keeps the object's
        // default; any value other than true, in any letter case, gives false.
        if ((value = Tool.getAttribute(elem, "rowMajor")) != null) {
            info.setRowMajor(value.equalsIgnoreCase("true"));
        }

        // The remaining attributes are passed on even when they are absent, so each of these
        // setters may receive null.
        info.setLabelColumn(Tool.getAttribute(elem, "labelCol"));
        info.setLabelDateFormat(Tool.getAttribute(elem, "labelFormat"));

        info.setDatasetLabelColumn(Tool.getAttribute(elem, "datasetLabelCol"));
        info.setDatasetLabelDateFormat(Tool.getAttribute(elem, "datasetLabelFormat"));

        info.setFormula(Tool.getAttribute(elem, "formula"));
        info.setSummaryColumn(Tool.getAttribute(elem, "summaryCol"));

        return info;
    }
}
