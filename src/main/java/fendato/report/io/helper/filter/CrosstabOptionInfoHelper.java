/*
 * Fills a new CrosstabOptionInfo from the attributes of one element, setting each option only when
 * its attribute is present so that absent ones keep the object's defaults.
 */
package fendato.report.io.helper.filter;

import fendato.report.internal.binding.CrosstabOptionInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * The helper class used to read the CrosstabOptionInfo.
 */
public class CrosstabOptionInfoHelper extends ReportHelper {
    /**
     * Read information from the Element into the CrosstabOptionInfo.
     */
    public Object read(Element elem, Object obj) throws Exception {
        CrosstabOptionInfo info = new CrosstabOptionInfo();
        String value;

        // Integer attributes go through Integer.parseInt, so a non-numeric value such as
        // orderC="asc" throws NumberFormatException out of read instead of being skipped.
        if ((value = Tool.getAttribute(elem, "orderC")) != null) {
            info.setColOrder(Integer.parseInt(value));
        }

        if ((value = Tool.getAttribute(elem, "orderR")) != null) {
            info.setRowOrder(Integer.parseInt(value));
        }

        // Boolean attributes are compared with equalsIgnoreCase, so "TRUE" yields true while "yes"
        // or "1" yields false.
        if ((value = Tool.getAttribute(elem, "keepHeader")) != null) {
            info.setKeepColHeader(value.equalsIgnoreCase("true"));
        }

        if ((value = Tool.getAttribute(elem, "fillBlankWith0")) != null) {
            info.setFillBlankWithZero(value.equalsIgnoreCase("true"));
        }

        if ((value = Tool.getAttribute(elem, "repeatRowLabels")) != null) {
            info.setRepeatRowLabels(value.equalsIgnoreCase("true"));
        }

        if ((value = Tool.getAttribute(elem, "rowTotalOnTop")) != null) {
            info.setRowTotalOnTop(value.equalsIgnoreCase("true"));
        }

        if ((value = Tool.getAttribute(elem, "columnTotalOnFirst")) != null) {
            info.setColumnTotalOnFirst(value.equalsIgnoreCase("true"));
        }

        // percentageDirection is stored as the parsed integer with no range check in this method.
        if ((value = Tool.getAttribute(elem, "percentageDirection")) != null) {
            info.setPercentageDirection(Integer.parseInt(value));
        }

        return info;
    }
}
