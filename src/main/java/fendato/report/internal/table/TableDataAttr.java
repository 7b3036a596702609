package fendato.report.internal.table;

import fendato.report.TableLens;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This class encapsulates the table attributes that are independent of
 * table structure.
 */

public class TableDataAttr extends TableAttr {

    public static final int TABLE_HYPERLINK_ATTR = 1; // bit 1
    public static final int TABLE_FORMAT_ATTR = 2; // bit 2
    public static final int TABLE_HIGHLIGHT_ATTR = 4; // bit 3
    /**
     * ALL is 7, selecting all three filters.
     */
    public static final int ALL = TABLE_HYPERLINK_ATTR | TABLE_FORMAT_ATTR | TABLE_HIGHLIGHT_ATTR;

    @Override
    public TableLens createFilter(TableLens table) {
        return createFilter(table, ALL);
    }

    /**
     * Create a filtering table which uses these attributes.
     * @param table the original table to be wrapped.
     * @param type the filtering type, it's one of four values: TABLE_HYPERLINK_ATTR,
     * TABLE_FORMAT_ATTR, TABLE_HIGHLIGHT_ATTR and ALL. If two or more than two
     * attributes should be filtered, just combine them using OR method, such as,
     * attr.createFilter(table, TABLE_HYPERLINK_ATTR | TABLE_FORMAT_ATTR).
     */
    public TableLens createFilter(TableLens table, int type) {
        // Wrappers stack in the order hyperlink, format, highlight, so the highlight filter, when
        // selected, is outermost and reads the format filter's output. Reordering these blocks
        // changes what each filter sees. A type of 0 returns the table itself, and bits outside
        // ALL are ignored.
        TableLens filter = table;

        if((type & TABLE_HYPERLINK_ATTR) == TABLE_HYPERLINK_ATTR) {
            filter = linkattr.createFilter(filter);
        }

        if((type & TABLE_FORMAT_ATTR) == TABLE_FORMAT_ATTR) {
            filter = fmtattr.createFilter(filter);
        }

        if((type & TABLE_HIGHLIGHT_ATTR) == TABLE_HIGHLIGHT_ATTR) {
            filter = highattr.createFilter(filter);
        }

        return filter;
    }

    /**
     * Get the null status. If all attributes are null, return true; else return false.
     */
    public boolean isNull() {
        return linkattr.isNull() && fmtattr.isNull() && highattr.isNull();
    }

    /**
     * Set the format attribute.
     */
    public void setFormatAttr(TableFormatAttr fmtattr) {
        if(fmtattr == null) {
            throw new RuntimeException("TableFormatAttr should not be null");
        }

        this.fmtattr = fmtattr;
    }

    /**
     * Get the format attribute.
     */
    public TableFormatAttr getFormatAttr() {
        return fmtattr;
    }

    /**
     * Set the highlight attribute.
     */
    public void setHighlightAttr(TableHighlightAttr highattr) {
        if(highattr == null) {
            throw new RuntimeException("TableHighlightAttr should not be null");
        }

        this.highattr = highattr;
    }

    /**
     * Get the highlight attribute.
     */
    public TableHighlightAttr getHighlightAttr() {
        return highattr;
    }

    /**
     * Set the hyperlink attribute.
     */
    public void setHyperlinkAttr(TableHyperlinkAttr linkattr) {
        if(linkattr == null) {
            throw new RuntimeException("TableHyperlinkAttr should not be null");
        }

        this.linkattr = linkattr;
    }

    /**
     * Get the hyperlink attribute.
     */
    public TableHyperlinkAttr getHyperlinkAttr() {
        return linkattr;
    }

    /**
     * Write this data attributes.
     */
    public void writeXML(PrintWriter writer) {
        // Empty sub-attributes are skipped, so an instance whose isNull is true writes only the
        // enclosing element.
        writer.println("<tableDataAttr>");

        if(!fmtattr.isNull()) {
            fmtattr.writeXML(writer);
        }

        if(!highattr.isNull()) {
            highattr.writeXML(writer);
        }

        if(!linkattr.isNull()) {
            linkattr.writeXML(writer);
        }

        writer.println("</tableDataAttr>");
    }

    /**
     * Parse the table data attributes defintion in a xml element.
     */
    public void parseXML(Element elem) throws Exception {
        // Children are looked up by tag name, so their order need not match writeXML. A missing
        // child leaves that attribute as it was rather than resetting it.
        Element fmtelem = Tool.getChildNodeByTagName(elem, "tableFormatAttr");

        if(fmtelem != null) {
            fmtattr.parseXML(fmtelem);
        }

        Element highelem = Tool.getChildNodeByTagName(elem, "tableHighlightAttr");

        if(highelem != null) {
            highattr.parseXML(highelem);
        }

        Element linkelem = Tool.getChildNodeByTagName(elem, "tableHyperlinkAttr");

        if(linkelem != null) {
            linkattr.parseXML(linkelem);
        }
    }

    @Override
    public Object clone() {
        TableDataAttr attr = new TableDataAttr();
        // Each sub-attribute is cloned rather than shared, so the copy never holds the same
        // attribute objects as this instance.
        attr.fmtattr = (TableFormatAttr) fmtattr.clone();
        attr.highattr = (TableHighlightAttr) highattr.clone();
        attr.linkattr = (TableHyperlinkAttr) linkattr.clone();
        return attr;
    }

    /**
     * These fields start non-null and the setters reject null, so the other methods dereference
     * them without checks.
     */
    private TableFormatAttr fmtattr = new TableFormatAttr();
    private TableHighlightAttr highattr = new TableHighlightAttr();
    private TableHyperlinkAttr linkattr = new TableHyperlinkAttr();
}
