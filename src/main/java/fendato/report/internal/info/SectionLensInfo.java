/*
 * Models a section layout as nested layers: each layer has a width, optional header and footer
 * band arrays, and a content that is either an array of SectionBandInfo or another
 * SectionLensInfo. writeXML and parseXML convert this tree to and from SectionLensInfo elements
 * with SectionHeader, SectionContent and SectionFooter children, recursing into nested content.
 * clone copies each band array and nested layer, and getSectionBandInfos flattens the tree into
 * one array in header, content, footer order.
 */
package fendato.report.internal.info;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SectionLensInfo implements XMLSerializable, Serializable, Cloneable {

    public void writeXML(PrintWriter pw) {
        pw.println("<SectionLensInfo width=\"" + width + "\">");

        if(header != null) {
            pw.println("<SectionHeader>");
            writeSectionBands(header, pw);
            pw.println("</SectionHeader>");
        }

        // content is an Object holding one of two kinds; when it is null or neither kind, no
        // SectionContent element is written.
        if(content instanceof SectionLensInfo) {
            pw.println("<SectionContent>");
            ((SectionLensInfo)content).writeXML(pw);
            pw.println("</SectionContent>");
        }
        else if(content instanceof SectionBandInfo[]) {
            pw.println("<SectionContent>");
            writeSectionBands(((SectionBandInfo[]) content), pw);
            pw.println("</SectionContent>");
        }

        if(footer != null) {
            pw.println("<SectionFooter>");
            writeSectionBands(footer, pw);
            pw.println("</SectionFooter>");
        }

        pw.println("</SectionLensInfo>");
    }

    /**
     * Every entry of bList must be non-null, since each one is asked to write itself.
     */
    private void writeSectionBands(SectionBandInfo[] bList, PrintWriter pw) {
        for(int i = 0; i < bList.length; i++) {
            bList[i].writeXML(pw);
        }
    }

    public void parseXML(Element elem) throws Exception {
        // Width changes only when the attribute is present; fields not found in the XML keep their
        // current values.
        String val = Tool.getAttribute(elem, "width");

        if(val != null) {
            width = Integer.parseInt(val);
        }

        NodeList list = elem.getChildNodes();



        for(int i = 0; i < list.getLength(); i++) {
            if(list.item(i) instanceof Element) {
                Element subElem = (Element)list.item(i);
                // Only direct Element children are examined, and header, content and footer may
                // appear in any order; an empty header or footer list leaves that field untouched.
                if(subElem.getTagName().equals("SectionHeader")) {
                    NodeList list2 = Tool.getChildNodesByTagName(subElem, "SectionBandInfo");
                    if(list2.getLength() > 0) {
                        SectionBandInfo[] bandArray = new SectionBandInfo[list2.getLength()];

                        for(int j = 0; j < bandArray.length; j++) {
                            Element tempElem = (Element)list2.item(j);
                            SectionBandInfo band = new SectionBandInfo();
                            band.parseXML(tempElem);
                            bandArray[j] = band;
                        }

                        setSectionHeader(bandArray);
                    }
                } else if(subElem.getTagName().equals("SectionContent")) {
                    NodeList list2 = subElem.getChildNodes();
                    Vector bandList = new Vector();

                    for(int j = 0; j < list2.getLength(); j++) {
                        if(list2.item(j) instanceof Element) {
                            Element tempElem = (Element)list2.item(j);
                            // A nested lens becomes the content and stops the scan, so later
                            // siblings are ignored; if bands came before it, the array built below
                            // replaces the lens as content.
                            if(tempElem.getTagName().equals("SectionLensInfo")) {
                                SectionLensInfo section = new SectionLensInfo();
                                section.parseXML(tempElem);
                                setSectionContent(section);
                                break;
                            }
                            else if(tempElem.getTagName().equals("SectionBandInfo")) {
                                SectionBandInfo band = new SectionBandInfo();
                                band.parseXML(tempElem);
                                bandList.addElement(band);
                            }
                        }
                    }

                    // Bands become the content only if at least one was read; otherwise content
                    // stays as set by a nested lens or as it was before.
                    if(bandList.size() > 0) {
                        SectionBandInfo[] bandArray = new SectionBandInfo[bandList.size()];
                        bandList.copyInto(bandArray);
                        setSectionContent(bandArray);
                    }

                } else if(subElem.getTagName().equals("SectionFooter")) {
                    NodeList list2 = Tool.getChildNodesByTagName(subElem, "SectionBandInfo");
                    if(list2.getLength() > 0) {
                        SectionBandInfo[] bandArray = new SectionBandInfo[list2.getLength()];

                        for(int j = 0; j < bandArray.length; j++) {
                            Element tempElem = (Element)list2.item(j);
                            SectionBandInfo band = new SectionBandInfo();
                            band.parseXML(tempElem);
                            bandArray[j] = band;
                        }


                        setSectionFooter(bandArray);
                    }
                }
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies width and the array references; the steps below replace each band
        // array and the nested lens with cloned ones.
        SectionLensInfo temp = (SectionLensInfo)super.clone();

        if(header != null) {
            temp.header = cloneBands(header);
        }

        if(footer != null) {
            temp.footer = cloneBands(footer);
        }

        if(content instanceof SectionLensInfo) {
            temp.content = ((SectionLensInfo)content).clone();
        }
        else if(content instanceof SectionBandInfo[]) {
            temp.content = cloneBands(((SectionBandInfo[])content));
        }

        return temp;
    }

    /**
     * Each band is copied through its own clone; a null entry would throw NullPointerException.
     */
    private SectionBandInfo[] cloneBands(SectionBandInfo[] original) throws CloneNotSupportedException {
        SectionBandInfo[] newBands = new SectionBandInfo[original.length];
        for(int i = 0; i < newBands.length; i++) {
            newBands[i] = (SectionBandInfo)original[i].clone();
        }

        return newBands;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public SectionBandInfo[] getSectionBandInfos() {
        return getSectionBandInfos(this);
    }

    /**
     * Flattens sno, not necessarily this object: its header bands first, then its content, where a
     * nested lens is flattened recursively, then its footer. For example, an outer header of one
     * band, a nested lens with one header band and two content bands, and an outer footer of one
     * band give five bands in that order.
     */
    public SectionBandInfo[] getSectionBandInfos(SectionLensInfo sno) {
        Vector sectionVec = new Vector();
        SectionBandInfo[] temp = sno.getSectionHeader();

        if(temp != null) {
            for(int i = 0; i < temp.length; i++) {
                sectionVec.add(temp[i]);
            }
        }

        SectionBandInfo[] sectionArray;

        Object o = sno.getSectionContent();
        if(o instanceof SectionLensInfo) {
            sectionArray = getSectionBandInfos((SectionLensInfo)o);
        }
        else {
            // Null content casts to null and is skipped below, so a layer without content adds
            // only its header and footer bands.
            sectionArray = (SectionBandInfo[])o;
        }
        if(sectionArray != null && sectionArray.length > 0) {
            for(int i = 0; i < sectionArray.length; i++) {
                sectionVec.add(sectionArray[i]);
            }
        }

        temp = sno.getSectionFooter();

        if(temp != null) {
            for(int i = 0; i < temp.length; i++) {
                sectionVec.add(temp[i]);
            }
        }

        // A new array is returned on each call, but its elements are the same band objects held in
        // the tree.
        SectionBandInfo[] sections = new SectionBandInfo[sectionVec.size()];
        sectionVec.copyInto(sections);

        return sections;
    }

    public SectionBandInfo[] getSectionHeader() {
        return header;
    }

    public Object getSectionContent() {
        return content;
    }

    public SectionBandInfo[] getSectionFooter() {
        return footer;
    }

    public void setSectionHeader(SectionBandInfo[] header) {
        this.header = header;
    }

    public void setSectionFooter(SectionBandInfo[] footer) {
        this.footer = footer;
    }


    /**
     * Both overloads set the same field, so each replaces whichever kind of content was there
     * before.
     */
    public void setSectionContent(SectionBandInfo[] section) {
        content = section;
    }

    public void setSectionContent(SectionLensInfo section) {
        content = section;
    }

    private SectionBandInfo[] header;
    private SectionBandInfo[] footer;
    private int width;
    private Object content;
}
