/*
 * Builds a DefaultSummaryInfo whose concrete kind is chosen by the element's type attribute, then
 * reads the sorted flag and walks the children in document order. groupCol children become group
 * columns with their sort order and summarize flag, and sumCol children become summary columns
 * with formulas. topn goes to TopNInfoHelper, and option goes to an option reader picked by the
 * summary's type. Child elements with other tags are ignored.
 */
package fendato.report.io.helper.filter;

import fendato.report.internal.binding.ChartSummaryInfo;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SectionSummaryInfo;
import fendato.report.internal.binding.SummaryOptionInfo;
import fendato.report.internal.binding.TopNInfo;
import fendato.report.io.helper.OrderInfoHelper;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The helper class used to read DefaultSummaryInfo.
 */
public class DefaultSummaryInfoHelper extends SummaryInfoHelper {
    /**
     * Constructor.
     *
     * @param version report version.
     * @param type    report type.
     */
    public DefaultSummaryInfoHelper(String version, int type) {
        super();
        this.reportVersion = version;
        this.reportType = type;
    }

    /**
     * Read information from an Element object into the DefaultSummaryInfo.
     */
    public Object read(Element elem, Object obj) throws Exception {
        String value = Tool.getAttribute(elem, "type");
        DefaultSummaryInfo info = DefaultSummaryInfo.createSummaryInfo(value);
        readProperties(info, elem);
        NodeList nl = elem.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            if (node instanceof Element) {
                Element e = (Element) node;

                if (e.getTagName().equals("groupCol")) {
                    NodeList nl2 = Tool.getChildNodesByTagName(e, "column");

                    // group columns listed as children, or a single column as text
                    if (nl2.getLength() > 0) {
                        readGroupColumn(info, e);
                    } else {
                        readGroupColumn2(info, e);
                    }
                } else if (e.getTagName().equals("sumCol")) {
                    readSummaryColumn(info, e);
                } else if (e.getTagName().equals("topn")) {
                    readTopNInfo(info, e);
                } else if (e.getTagName().equals("option")) {
                    readOptionInfo(info, e);
                }
            }
        }

        return info;
    }

    private void readProperties(DefaultSummaryInfo info, Element elem) {
        String value;

        if ((value = Tool.getAttribute(elem, "sorted")) != null) {
            info.setSorted(value.equalsIgnoreCase("true"));
        }
    }

    private void readGroupColumn(DefaultSummaryInfo info, Element elem) throws Exception {
        Element orderElem = null;
        NodeList nl = Tool.getChildNodesByTagName(elem, "groupSort");

        if (nl.getLength() > 0) {
            orderElem = (Element) nl.item(0);
        }

        // read cols
        NodeList nl2 = Tool.getChildNodesByTagName(elem, "column");
        // The group's columns are collected in document order into one array, and that same array
        // is then passed to addGroupCol, setGroupOrder and setSummarize.
        String[] cols = new String[nl2.getLength()];
        String order = null;

        for (int i = 0; i < nl2.getLength(); i++) {
            Element e = (Element) nl2.item(i);
            // order is overwritten on every pass, so only the last column's attribute survives,
            // even when it is absent. For example, a column with order="2" followed by a column
            // without order leaves order null, so the group element's own order is used, or else
            // 1.
            order = Tool.getAttribute(e, "order");
            cols[i] = Tool.getValue(e);
        }

        if (cols.length > 0) {
            info.addGroupCol(cols);
            int order2 = 1;

            // the order of the last column wins over the group element's order
            if (order != null) {
                order2 = Integer.parseInt(order);
            } else if ((order = Tool.getAttribute(elem, "order")) != null) {
                order2 = Integer.parseInt(order);
            }

            // Without a groupSort child, a plain OrderInfoHelper is used and receives a null
            // element; either way, the computed order is passed to read as the Integer argument.
            OrderInfoHelper helper2 = orderElem == null ? new OrderInfoHelper() :
                (OrderInfoHelper) ReportHelper.getReportHelper(orderElem, reportVersion, reportType);
            OrderInfo orderInfo = (OrderInfo) helper2.read(orderElem, new Integer(order2));
            info.setGroupOrder(cols, orderInfo);

            String value;

            if ((value = Tool.getAttribute(elem, "summarize")) != null) {
                info.setSummarize(cols, value.equalsIgnoreCase("true"));
            }
        }
    }

    private void readGroupColumn2(DefaultSummaryInfo info, Element elem) {
        // A groupCol without column children names one column by its text; null or empty text adds
        // nothing.
        String colValue = Tool.getValue(elem);

        if (colValue != null && !colValue.equals("")) {
            String[] cols = new String[1];
            cols[0] = colValue;
            info.addGroupCol(cols);
            // This text form reads no order attribute and always gets an ascending OrderInfo.
            OrderInfo orderInfo = new OrderInfo(OrderInfo.SORT_ASC);
            info.setGroupOrder(cols, orderInfo);

            String value;

            if ((value = Tool.getAttribute(elem, "summarize")) != null) {
                info.setSummarize(cols, value.equalsIgnoreCase("true"));
            }
        }
    }

    private void readSummaryColumn(DefaultSummaryInfo info, Element elem) {
        String colValue = Tool.getValue(elem);
        // A sumCol without a formula attribute gets the empty string as its formula rather than
        // null.
        String formulaValue = "";
        String value;

        if ((value = Tool.getAttribute(elem, "formula")) != null) {
            formulaValue = value;
        }

        info.addSummaryCol(colValue);
        // The formula is attached by position to the column just added; for example, the third
        // sumCol makes the count 3 and sets the formula at index 2.
        info.setFormula(info.getSummaryColCount() - 1, formulaValue);
    }

    private void readTopNInfo(DefaultSummaryInfo info, Element elem) throws Exception {
        // A new TopNInfoHelper is created for each topn element, with no version or type set on
        // it.
        TopNInfoHelper helper = new TopNInfoHelper();
        info.setTopNInfo((TopNInfo) helper.read(elem, null));
    }

    private void readOptionInfo(DefaultSummaryInfo info, Element elem) throws Exception {
        // Option readers receive this reader's version and type through their constructors.
        ReportHelper helper = getOptionInfoHelper(info, this);
        info.setOptionInfo((SummaryOptionInfo) helper.read(elem, null));
    }

    private ReportHelper getOptionInfoHelper(DefaultSummaryInfo info, SummaryInfoHelper helper) {
        ReportHelper ohelper = null;

        // Dispatch uses the type of the created info rather than the raw attribute: chart
        // summaries use ChartOptionInfoHelper, section summaries use SectionOptionInfoHelper, and
        // every other type falls back to TableOptionInfoHelper.
        if (info.getType().equals(ChartSummaryInfo.type)) {
            ohelper = new ChartOptionInfoHelper(reportVersion, reportType);
        } else if (info.getType().equals(SectionSummaryInfo.type)) {
            ohelper = new SectionOptionInfoHelper(reportVersion, reportType);
        } else {
            ohelper = new TableOptionInfoHelper(reportVersion, reportType);
        }

        return ohelper;
    }
}
