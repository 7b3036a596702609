/*
 * Builds a CrosstabSummaryInfo by walking the element's children. A crosstab child supplies
 * grand-total suppression flags, row and column headers, the summary column and the formula. An
 * option child is delegated to CrosstabOptionInfoHelper and a crosstabstyle child to
 * CrosstabStyleInfoHelper. Children with other tags are ignored, and each matching child is
 * handled in document order.
 */
package fendato.report.io.helper.filter;

import fendato.report.internal.binding.CrosstabOptionInfo;
import fendato.report.internal.binding.CrosstabStyleInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The helper class used to read the CrosstabSummaryInfo from Element.
 */
public class CrosstabSummaryInfoHelper extends SummaryInfoHelper {
    /**
     * Constructor.
     *
     * @param version report version.
     * @param type    report type.
     */
    public CrosstabSummaryInfoHelper(String version, int type) {
        super();
        // The version and type are kept in the inherited fields; the nested option and style
        // helpers are created without them, and their read methods do not use them.
        this.reportVersion = version;
        this.reportType = type;
    }

    /**
     * Read information from Element into the CrosstabSummaryInfo.
     */
    public Object read(Element elem, Object obj) throws Exception {
        CrosstabSummaryInfo info = new CrosstabSummaryInfo();
        NodeList nl = elem.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            if (node instanceof Element) {
                Element e = (Element) node;

                if (e.getTagName().equals("crosstab")) {
                    readCrosstabColumn(info, e);
                } else if (e.getTagName().equals("option")) {
                    readOptionInfo(info, e);
                } else if (e.getTagName().equals("crosstabstyle")) {
                    readStyleInfo(info, e);
                }
            }
        }

        return info;
    }

    private void readCrosstabColumn(CrosstabSummaryInfo info, Element elem) {
        // The suppression flags are attributes of the crosstab element itself and are read before
        // its children.
        readProperties(info, elem);
        NodeList nl = elem.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            if (node instanceof Element) {
                Element e = (Element)node;

                if (e.getTagName().equals("rowHeader")) {
                    readRowHeader(info, e);
                } else if (e.getTagName().equals("colHeader")) {
                    readColHeader(info, e);
                } else if (e.getTagName().equals("sumCol")) {
                    // sumCol and formula are both taken from the child element's text content.
                    info.setSummaryCol(Tool.getValue(e));
                } else if (e.getTagName().equals("formula")) {
                    info.setFormula(Tool.getValue(e));
                }
            }
        }
    }

    private void readProperties(CrosstabSummaryInfo info, Element elem) {
        String value;

        if ((value = Tool.getAttribute(elem, "supRowGrandTotal")) != null) {
            info.setSuppressRowGrandTotal(value.equalsIgnoreCase("true"));
        }

        if ((value = Tool.getAttribute(elem, "supColGrandTotal")) != null) {
            info.setSuppressColumnGrandTotal(value.equalsIgnoreCase("true"));
        }
    }

    private void readRowHeader(CrosstabSummaryInfo info, Element elem) {
        // The header text is both added to the row headers and used as the key for its group-total
        // flag, so <rowHeader supRowGroupTotal="true">Region</rowHeader> adds Region and
        // suppresses its group total.
        String colName = Tool.getValue(elem);
        info.addRowHeader(colName);

        String value;

        // When supRowGroupTotal is absent, no flag is set for that header, which leaves whatever
        // default CrosstabSummaryInfo holds.
        if ((value = Tool.getAttribute(elem, "supRowGroupTotal")) != null) {
            info.setSuppressRowGroupTotal(colName, value.equalsIgnoreCase("true"));
        }
    }

    private void readColHeader(CrosstabSummaryInfo info, Element elem) {
        String colName = Tool.getValue(elem);
        // Column headers follow the same add-then-flag sequence, using supColGroupTotal.
        info.addColHeader(colName);

        String value;

        if ((value = Tool.getAttribute(elem, "supColGroupTotal")) != null) {
            info.setSuppressColumnGroupTotal(colName, value.equalsIgnoreCase("true"));
        }
    }

    private void readOptionInfo(CrosstabSummaryInfo info, Element elem) throws Exception {
        // A new helper is created for each option element, and the CrosstabOptionInfo it returns
        // is passed to setOptionInfo.
        CrosstabOptionInfoHelper helper = new CrosstabOptionInfoHelper();
        info.setOptionInfo((CrosstabOptionInfo) helper.read(elem, null));
    }

    private void readStyleInfo(CrosstabSummaryInfo info, Element elem) throws Exception {
        CrosstabStyleInfoHelper helper = new CrosstabStyleInfoHelper();
        info.setCrosstabStyleInfo((CrosstabStyleInfo) helper.read(elem, null));
    }
}
