package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.TabElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * Tab element helper: responsible for reading the
 * metadata contained in TabElement.
 *
 */
public class TabElementHelper extends ElementHelper {

    /**
     * Reads the given xml node to the given report, The source
     * should be of type ReportSheet.
     */
    public Object read(Element node, Object source) throws Exception
    {
        ReportSheet report = (ReportSheet) source;
        TabElementDef def = (TabElementDef) createElement(report);

        // If createElement returns null, a tab element is built with 0 as its second argument.
        if(def == null)
            def = new TabElementDef(report, 0);

        setElementAttributes(def, node, report);
        setTabAttributes(def, node);

        String value;
        // Any casing of "true" turns this on, and any other value turns it off.
        if((value = Tool.getAttribute(node, "RightTab")) != null) {
            def.setRightTab(value.equalsIgnoreCase("true"));
        }

        // Generic properties are read after the tab-specific attributes.
        readProperties(def, node);
        return def;
    }
}
