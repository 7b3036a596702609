package fendato.report.io.helper.filter;

import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The helper class for reading the ColumnSelectionAttr from the Element.
 */
public class ColumnSelectionAttrHelper extends FilterAttrHelper {

    /**
     * Read the column selection and the hidden columns from the Element
     * into memory.
     */
    public Object read(Element elem, Object obj) throws Exception {
        ColumnSelectionAttr attr = new ColumnSelectionAttr();

        // The tag to look for comes from the object's own getName. Only the first match is parsed,
        // and when there is none the object is left as constructed.
        NodeList nl = Tool.getChildNodesByTagName(elem, attr.getColumnSelection().getName());

        if (nl.getLength() > 0) {
            attr.getColumnSelection().parseXML((Element)nl.item(0));
        }

        nl = Tool.getChildNodesByTagName(elem, attr.getHiddens().getName());

        if (nl.getLength() > 0) {
            attr.getHiddens().parseXML((Element)nl.item(0));
        }

        return attr;
    }
}
