package fendato.report.io.helper.filter;

import fendato.report.internal.binding.ConditionAttr;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The helper class for reading the ConditionAttr from the Element.
 */
public class ConditionAttrHelper extends FilterAttrHelper {

    /**
     * Read the condition list from the Element into memory.
     */
    public Object read(Element elem, Object obj) throws Exception {
        ConditionAttr attr = new ConditionAttr();
        NodeList nl = Tool.getChildNodesByTagName(elem, "conditions");

        // Only the first conditions child is parsed. Without one, the condition list stays as
        // ConditionAttr constructs it.
        if (nl.getLength() > 0) {
            attr.getConditionList().parseXML((Element)nl.item(0));
        }

        return attr;
    }
}
