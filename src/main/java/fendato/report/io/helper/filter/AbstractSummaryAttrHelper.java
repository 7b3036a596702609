/*
 * Reads a summary filter attribute whose type attribute picks both the concrete
 * AbstractSummaryAttr and the SummaryInfoHelper used for its first summary child.
 */
package fendato.report.io.helper.filter;

import fendato.report.internal.binding.AbstractSummaryAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The helper class for reading the AbstractSummaryAttr.
 */
public class AbstractSummaryAttrHelper extends FilterAttrHelper {

    /**
     * Read from an Element object into memory.
     */
    public Object read(Element elem, Object obj) throws Exception {
        String type = Tool.getAttribute(elem, "type");
        AbstractSummaryAttr attr = AbstractSummaryAttr.createAbstractSummaryAttr(type);

        NodeList nl = Tool.getChildNodesByTagName(elem, "summary");

        if (nl.getLength() > 0) {
            Element e = (Element)nl.item(0);
            // reportVersion and reportType are whatever setReportInfo last stored;
            // FilterAttrHelper.read calls it on this shared instance just before delegating here.
            SummaryInfoHelper helper =
                SummaryInfoHelper.getSummaryInfoHelper(type, reportVersion, reportType);
            SummaryInfo summary = (SummaryInfo)helper.read(e, null);
            attr.setSummaryInfo(summary);
        }

        return attr;
    }
}
