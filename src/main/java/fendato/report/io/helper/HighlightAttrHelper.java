/*
 * Builds a HighlightAttr that maps column names to HighlightGroup objects read from the
 * highlightCol children of an element. Each group comes from the first HighlightGroup child and is
 * read by the helper that ReportHelper.getReportHelper returns for it, using this reader's version
 * and type. obj is cast to TableLens and is consulted only for entries without a name, whose name
 * is then taken from row 0 of the indexed column.
 */
package fendato.report.io.helper;

import fendato.report.TableLens;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.HighlightAttr;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The helper class used to read the HighlightAttr from Element.
 */
public class HighlightAttrHelper extends ReportHelper {
    /**
     * Read HighlightAttr from an Element object into memory.
     */
    public Object read(Element elem, Object obj) throws Exception {
        HighlightAttr pa = new HighlightAttr();
        TableLens table = (TableLens) obj;
        NodeList highlightColList = Tool.getChildNodesByTagName(elem, "highlightCol");
        for (int i = 0; i < highlightColList.getLength(); i++) {
            Element highlightColElem = (Element) highlightColList.item(i);
            NodeList hlgElemList = Tool.getChildNodesByTagName(highlightColElem, "HighlightGroup");
            if (hlgElemList.getLength() == 0) {
                continue;
            }
            Element highlightGroupElem = (Element) hlgElemList.item(0);
            HighlightGroupHelper helper = (HighlightGroupHelper) ReportHelper
                .getReportHelper(highlightGroupElem, this.reportVersion, this.reportType);
            // The group is parsed before the name is resolved, so an entry that is skipped below
            // has still been read.
            HighlightGroup hlGroup = (HighlightGroup) helper.read(highlightGroupElem, null);

            // A missing or non-numeric col attribute makes Integer.parseInt throw
            // NumberFormatException, and the catch below then skips only this entry.
            try {
                String name = Tool.getAttribute(highlightColElem, "name");

                if (name == null) {
                    // without a name, use the header of the indexed column;
                    // skip the entry if that header is missing
                    int col = Integer.parseInt(Tool.getAttribute(highlightColElem, "col"));

                    // An index at or beyond getColCount skips the entry; for example, col=5 in a
                    // 5-column table.
                    if (col < table.getColCount()) {
                        Object header = table.getObject(0, col);

                        if (header == null) {
                            continue;
                        }

                        name = header.toString();
                    }
                    else {
                        continue;
                    }
                }

                pa.setHighlightGroup(name, hlGroup);
            } catch (NumberFormatException ignore) {
            }
        }

        return pa;
    }
}
