/*
 * Models one node of a style report library tree: a path, a bit-flag type, a folder flag and an
 * optional description. Non-folder entries are labelled by their path. Folder entries get a
 * catalog-translated label, picked from the root path or from the first matching type bit.
 * Ordering compares these labels, while equality and hashing use path, type and folder flag.
 * writeXML and parseXML round-trip the fields through byte-encoded XML attributes and a CDATA
 * child.
 */
package fendato.sree.internal;

import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The type class contains the attributes of included in the style report.
 *
 */
public class StyleReportEntry implements Serializable, Comparable, XMLSerializable {
    /**
     * Each type code is a separate bit, so the is* tests mask it out; a combined value such as
     * 0x03 answers true to both isBean and isMetaReport.
     */
    public static final int BEAN = 0x01;
    public static final int METAREPORT = 0x02;
    public static final int PARAMETERSHEET = 0x04;
    public static final int SCRIPT = 0x08;
    public static final int TABLESTYLE = 0x10;

    // folder labels, also used as catalog keys
    public static final String BEAN_FOLDER = "Bean";
    public static final String METAREPORT_FOLDER = "Meta Report";
    public static final String PARAMETERSHEET_FOLDER = "Parameter Sheet";
    public static final String SCRIPT_FOLDER = "Script";
    public static final String TABLESTYLE_FOLDER = "Table Style";
    /**
     * In the shown code this key labels only the root folder.
     */
    public static final String LIBRARY_FOLDER = "Library";

    /**
     * Leaves the field defaults in place (path "/", type 0, folder true), so a new entry is the
     * root folder until parseXML or setters change it.
     */
    public StyleReportEntry() {
    }

    public StyleReportEntry(String path, int type, boolean isFolder, String description) {
        this.path = path;
        this.type = type;
        this.isFolder = isFolder;
        this.description = description;
    }

    public boolean isRoot() {
        // Only the exact path "/" counts as root; path must be non-null here.
        return path.equals("/");
    }

    public boolean isFolder() {
        return isFolder;
    }

    public boolean isBean() {
        return (type & BEAN) != 0;
    }

    public boolean isMetaReport() {
        return (type & METAREPORT) != 0;
    }

    public boolean isParameterSheet() {
        return (type & PARAMETERSHEET) != 0;
    }

    public boolean isScript() {
        return (type & SCRIPT) != 0;
    }

    public boolean isTableStyle() {
        return (type & TABLESTYLE) != 0;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * Get the label of the tree node.
     */
    public String getLabel() {

        // Stays empty for a folder that is not root and has no known type bit, e.g. path "/x" with
        // type 0.
        String label = "";
        Catalog catalog = Catalog.getCatalog();

        // Branch order decides the label: root is tested before any type bit, and a folder with
        // type 0x09 (BEAN|SCRIPT) gets the Bean label because that branch comes first.
        if (!isFolder()) {
            label = getPath();
        } else if (isRoot()) {
            label = catalog.getString(LIBRARY_FOLDER);
        } else if (isBean()) {
            label = catalog.getString(BEAN_FOLDER);
        } else if (isMetaReport()) {
            label = catalog.getString(METAREPORT_FOLDER);
        } else if (isParameterSheet()) {
            label = catalog.getString(PARAMETERSHEET_FOLDER);
        } else if (isScript()) {
            label = catalog.getString(SCRIPT_FOLDER);
        } else if (isTableStyle()) {
            label = catalog.getString(TABLESTYLE_FOLDER);
        }

        return label;
    }

    public String toString() {
        return getLabel();
    }

    /**
     * Compare this object with another style report.
     */
    public int compareTo(Object c) {
        // Labels are compared ignoring case, so "bean" and "Bean" tie. A non-entry argument gives
        // ClassCastException and returns 1; a null argument passes the cast, fails in getLabel and
        // returns -1.
        try {
            StyleReportEntry e = (StyleReportEntry)c;
            return getLabel().compareToIgnoreCase(e.getLabel());
        }
        catch(ClassCastException ex) {
            return 1;
        }
        catch(Exception ex) {
            return -1;
        }
    }

    /**
     * Check if equals to another object.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof StyleReportEntry)) {
            return false;
        }

        StyleReportEntry e = (StyleReportEntry)obj;
        // The description takes no part in equality, so entries differing only in description are
        // equal.
        return Tool.equals(getPath(), e.getPath()) && getType() == e.getType() &&
            isFolder() == e.isFolder();
    }

    /**
     * Get the hash code, consistent with equals.
     */
    public int hashCode() {
        // Combines the same three fields as equals; for a null path, type 2 and folder true:
        // (0*31+2)*31+1 = 63.
        int h = path == null ? 0 : path.hashCode();
        h = h * 31 + type;
        return h * 31 + (isFolder ? 1 : 0);
    }

    /**
     * Print a CDATA element.
     */
    private void writeCDATA(PrintWriter writer, String tag, String str) {
        writer.print("<" + tag + ">");
        writer.print("<![CDATA[" + str + "]]>");
        writer.println("</" + tag + ">");
    }

    /**
     * Write the style report entry to xml data.
     */
    public void writeXML(PrintWriter writer) {

        // isFolder is printed as "true" or "false", which parseXML reads back by matching the
        // exact string "true".
        writer.print("<StyleReportEntry" + " path = \"" +
                    Tool.byteEncode(path) + "\"" +
                    " type = \"" + type + "\"" + " isFolder = \"" + isFolder +
                    "\" >");

        // The description is byte-encoded before it goes into the CDATA section, and it is left
        // out entirely when null or empty.
        if (description != null && description.length() > 0) {
            writeCDATA(writer, "description", Tool.byteEncode(description));
        }

        writer.println("</StyleReportEntry>");
    }

    /**
     * Parse the style report entry from xml data.
     */
    public void parseXML(Element elem) throws Exception {
        String str;


        str = Tool.getAttribute(elem,"path");
        path = Tool.byteDecode(str);

        str = Tool.getAttribute(elem,"type");
        // A missing or non-numeric type attribute makes parseInt throw, and parseXML passes the
        // exception on.
        type = Integer.parseInt(str);

        str = Tool.getAttribute(elem, "isFolder");
        // Any value other than exactly "true", including a missing attribute, yields false.
        isFolder = "true".equals(str);

        Element item;
        item = Tool.getChildNodeByTagName(elem, "description");
        str = Tool.getValue(item);
        description = Tool.byteDecode(str);
    }

    /**
     * These defaults match the root folder that the no-arg constructor produces.
     */
    private String path = "/";
    private int type = 0;
    private boolean isFolder = true;
    private String description;
}
