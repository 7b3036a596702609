/*
 * Builds a CrosstabStyleInfo from one element: grand-total colors and fonts come from its own
 * attributes, and then each rowHeader, colHeader and CrosstabGrid child is read in document order
 * while other children are ignored. Row and column styles are keyed by header name, and the
 * RowGrand and ColGrand attributes use the empty-string key. Colors are stored as decimal
 * integers, and fonts as strings decoded by StyleFont.decode.
 */
package fendato.report.io.helper.filter;

import fendato.report.StyleFont;
import fendato.report.filter.CrosstabGrid;
import fendato.report.internal.binding.CrosstabStyleInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The helper class used to read the CrosstabStyleInfo.
 */
public class CrosstabStyleInfoHelper extends ReportHelper {
    /**
     * Read information from the Element into the CrosstabStyleInfo.
     */
    public Object read(Element elem, Object obj) throws Exception {
        CrosstabStyleInfo info = new CrosstabStyleInfo();
        readProperties(info, elem);

        NodeList nl = elem.getChildNodes();

        // Only element nodes are considered; the instanceof check passes over text and comment
        // nodes between children.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            if (node instanceof Element) {
                Element e = (Element)node;

                if (e.getTagName().equals("rowHeader")) {
                    readRowHeader(info, e);
                } else if (e.getTagName().equals("colHeader")) {
                    readColHeader(info, e);
                } else if (e.getTagName().equals("CrosstabGrid")) {
                    readCrosstabGrid(info, e);
                }
            }
        }

        return info;
    }

    private void readProperties(CrosstabStyleInfo info, Element e) {
        String value;

        // new Color(int) takes the low 24 bits as RGB with full opacity, so "16711680" (0xFF0000)
        // becomes pure red and "-1" becomes white; a non-numeric value throws
        // NumberFormatException out of read.
        if ((value = Tool.getAttribute(e, "RowGrandBackground")) != null) {
            info.setRowBackground("", new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "RowGrandForeground")) != null) {
            info.setRowForeground("", new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "RowGrandFont")) != null) {
            info.setRowFont("", StyleFont.decode(value));
        }

        if ((value = Tool.getAttribute(e, "ColGrandBackground")) != null) {
            info.setColBackground("", new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "ColGrandForeground")) != null) {
            info.setColForeground("", new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "ColGrandFont")) != null) {
            info.setColFont("", StyleFont.decode(value));
        }
    }

    private void readRowHeader(CrosstabStyleInfo info, Element e) {
        // The header name is the element's text content, so <rowHeader
        // Background="255">Region</rowHeader> gives the Region row header a blue background.
        String name = Tool.getValue(e);
        String value;

        if ((value = Tool.getAttribute(e, "Background")) != null) {
            info.setRowBackground(name, new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "Foreground")) != null) {
            info.setRowForeground(name, new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "Font")) != null) {
            info.setRowFont(name, StyleFont.decode(value));
        }
    }

    private void readColHeader(CrosstabStyleInfo info, Element e) {
        // Same pattern as readRowHeader, but writing to the column-side setters.
        String name = Tool.getValue(e);
        String value;

        if ((value = Tool.getAttribute(e, "Background")) != null) {
            info.setColBackground(name, new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "Foreground")) != null) {
            info.setColForeground(name, new Color(Integer.parseInt(value)));
        }

        if ((value = Tool.getAttribute(e, "Font")) != null) {
            info.setColFont(name, StyleFont.decode(value));
        }
    }

    private void readCrosstabGrid(CrosstabStyleInfo info, Element elem) {
        // A new CrosstabGrid is built for each CrosstabGrid element and is handed to setGrid once
        // its Border children have been read.
        CrosstabGrid grid = new CrosstabGrid();
        NodeList nl = Tool.getChildNodesByTagName(elem, "Border");

        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element)nl.item(i);
            String ss = null;
            String type = Tool.getAttribute(e, "type");
            String style = Tool.getAttribute(e, "style");

            // A Border child that lacks either type or style is skipped entirely, including its
            // color; type is the border position passed to setBorder and setBorderColor, and style
            // is the integer border style.
            if (type != null && style != null) {
                int pos = Integer.parseInt(type);
                grid.setBorder(pos, Integer.parseInt(style));

                if ((ss = Tool.getAttribute(e, "color")) != null) {
                    grid.setBorderColor(pos, new Color(Integer.parseInt(ss)));
                }
            }
        }

        info.setGrid(grid);
    }
}
