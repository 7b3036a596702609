package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.TOC;
import fendato.report.internal.TOCElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * TOC element helper: responsible for reading the
 * metadata contained in a TOCElement.
 *
 */
public class TOCElementHelper extends ElementHelper {

    /**
     * Reads the given xml node to the given report,
     * The source should be of type ReportSheet.
     */
    public Object read(Element node, Object source) throws Exception {
        ReportSheet report = (ReportSheet) source;
        TOCElementDef def = (TOCElementDef) createElement(report);
        // If createElement returns null, a new element with the default TOC is built here.
        if(def == null) {
            def = new TOCElementDef(report, TOC.DEFAULT);
        }

        // Set all of the attributes for the element.
        setElementAttributes(def, node, report);

        String value;
        // Style names a TOC class built through its no-arg constructor. A failure to load,
        // construct or cast it is reported as an IOException naming the class.
        if((value = Tool.getAttribute(node, "Style")) != null) {
            try {
                Class clz = Class.forName(value);
                def.setTOC((TOC)clz.newInstance());
            }
            catch(Exception e) {
                throw new IOException("Class " + value + " not found");
            }
        }

        // This is fetched after Style so that the spacings go to the TOC chosen there, not to the
        // default.
        TOC toc = def.getTOC();
        String lspa = Tool.getAttribute(node, "levelsp");

        // levelsp is a comma list stored under the keys "1" to "7". It must hold at least seven
        // values, and any extra values are ignored.
        if(lspa != null) {
            String[] spacings = lspa.split(",");

            for(int i = 0; i < 7; i++) {
                toc.getLevelSpacings().put((i + 1) + "", spacings[i]);
            }
        }

        if((value = Tool.getAttribute(node, "PageFormat")) != null) {
            def.getTOC().setPageFormat(value);
        }

        readProperties(def, node);
        return def;
    }
}
