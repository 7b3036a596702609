package fendato.report.io.helper;

import fendato.report.internal.binding.FilterAttr;
import fendato.report.internal.binding.PseudoAttr;
import fendato.report.io.helper.filter.AbstractSummaryAttrHelper;
import fendato.report.io.helper.filter.AggregateAttrHelper;
import fendato.report.io.helper.filter.ColumnSelectionAttrHelper;
import fendato.report.io.helper.filter.ConditionAttrHelper;
import fendato.report.io.helper.filter.FormulaFieldAttrHelper;
import fendato.report.io.helper.filter.PseudoAttrHelper;
import fendato.report.io.helper.filter.SourceAttrHelper;
import fendato.util.Tool;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The helper class for reading the FilterAttr from the Element.
 */
public class FilterAttrHelper extends ReportHelper {

    /**
     * The read method creates the helper based on the element's class
     * attribute, sets the report info to it, then reads the information into
     * memory.
     */
    public Object read(Element elem, Object obj) throws Exception {
        // An unknown or missing class attribute finds no helper, so read returns the shared pseudo
        // attribute.
        FilterAttrHelper helper = getFilterAttrHelper(Tool.getAttribute(elem, "class"));

        if (helper != null) {
            // Map entries are single shared instances, so this reader's version and type are
            // copied onto the chosen helper before every read, under one shared lock.
            synchronized(helperMap) {
                helper.setReportInfo(this.reportVersion, this.reportType);
                return (FilterAttr) helper.read(elem, null);
            }
        }

        return PseudoAttr.getPseudoAttr();
    }

    /**
     * Set report info.
     */
    public void setReportInfo(String version, int type) {
        this.reportVersion = version;
        this.reportType = type;
    }

    private static FilterAttrHelper getFilterAttrHelper(String type) {
        return (FilterAttrHelper) helperMap.get(type);
    }

    /**
     * Keyed by the element's class attribute. The values are FilterAttrHelper subclasses, so
     * getFilterAttrHelper can cast them on lookup.
     */
    static Hashtable helperMap = new Hashtable();

    static {
        helperMap.put("pseudo", PseudoAttrHelper.getPseudoAttrHelper());
        helperMap.put("source", new SourceAttrHelper());
        helperMap.put("formulas", new FormulaFieldAttrHelper());
        helperMap.put("condition", new ConditionAttrHelper());
        helperMap.put("columns", new ColumnSelectionAttrHelper());
        helperMap.put("summaryattr", new AbstractSummaryAttrHelper());
        helperMap.put("aggregate", new AggregateAttrHelper());
    }
}
