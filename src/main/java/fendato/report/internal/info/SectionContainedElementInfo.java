/*
 * Describes one element placed inside a section: its type name, ID, raw data text, optional
 * binding, pixel bounds and a nested ElementInfo holding the element's own settings. writeXML
 * emits these as a SectionContainedElementInfo element whose body is the data in CDATA followed by
 * the nested element's XML. parseXML reads that form back, using the type attribute to choose
 * which ElementInfo subclass to build before parsing the child element named by that subclass's
 * tag.
 */
package fendato.report.internal.info;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

public class SectionContainedElementInfo implements XMLSerializable, Serializable, Cloneable {

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    public ElementInfo getElementInfo() {
        return einfo;
    }

    public void setElementInfo(ElementInfo einfo) {
        this.einfo = einfo;
    }

    public void writeXML(PrintWriter pw) {
        // bounds must be set before writing, because its four fields are read here without a null
        // check.
        pw.print("<SectionContainedElementInfo type=\"" + type + "\" " +
            "ID=\"" + Tool.escape(id) + "\" xPos=\"" + bounds.x + "\" " +
            "yPos=\"" + bounds.y + "\" " + " width=\"" + bounds.width + "\" " +
            "height=\"" + bounds.height + "\"");


        if(binding != null) {
            pw.print(" binding=\"" + Tool.escape(binding) + "\"");
        }

        pw.print(">");

        if(data != null && data.length() > 0) {
            // Any "]]>" inside data would end the CDATA section early, so it is split across two
            // sections: "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser
            // reads back as "a]]>b".
            pw.print("<![CDATA[" + data.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        }

        if(einfo != null) {
            einfo.writeXML(pw);
        }

        pw.println("</SectionContainedElementInfo>");

    }


    public void parseXML(Element elem) throws Exception {
        // An absent type, ID or binding attribute leaves the current value unchanged rather than
        // clearing it.
        String val = Tool.getAttribute(elem, "type");

        if(val != null) {
            this.setType(val);
        }

        val = Tool.getAttribute(elem, "ID");

        if(val != null) {
            this.setID(val);
        }

        val = Tool.getAttribute(elem, "binding");

        if(val != null) {
            this.setBinding(val);
        }

        data = Tool.getValue(elem);

        // Bounds are replaced only when all four position and size attributes exist; a non-numeric
        // value makes parseInt throw NumberFormatException out of parseXML.
        if(Tool.getAttribute(elem, "xPos") != null &&
            Tool.getAttribute(elem, "yPos") != null &&
            Tool.getAttribute(elem, "width") != null &&
            Tool.getAttribute(elem, "height") != null) {
            int xPos = Integer.parseInt(Tool.getAttribute(elem, "xPos"));
            int yPos = Integer.parseInt(Tool.getAttribute(elem, "yPos"));
            int width = Integer.parseInt(Tool.getAttribute(elem, "width"));
            int height = Integer.parseInt(Tool.getAttribute(elem, "height"));

            this.setBounds(new Rectangle(xPos, yPos, width, height));
        }

        // The type string chooses the ElementInfo subclass; for a type not listed here, einfo is
        // left as it was, so an earlier einfo is kept and parsed again from this element.
        if("buttonElementInfo".equals(type)) {
            einfo = new ButtonElementInfo();
        }

        if("tableElementInfo".equals(type)) {
            einfo = new TableElementInfo();
        } else if("chartElementInfo".equals(type)) {
            einfo = new ChartElementInfo();
        } else if("textElementInfo".equals(type)) {
            einfo = new TextElementInfo();
        } else if("textBoxElementInfo".equals(type)) {
            einfo = new TextBoxElementInfo();
        } else if("imageElementInfo".equals(type)) {
            einfo = new ImageElementInfo();
        } else if("separatorElementInfo".equals(type)) {
            einfo = new SeparatorElementInfo();
        } else if("parameterElementInfo".equals(type)) {
            einfo = new ParameterElementInfo();
        }

        if(einfo != null) {
            // The child is found by the subclass's own tag name, so type must match what that
            // subclass's getTagName returns; if no such child exists, a fresh, unparsed instance
            // remains.
            Element temp = Tool.
                getChildNodeByTagName(elem, einfo.getTagName());

            if(temp != null) {
                einfo.parseXML(temp);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields, so the clone shares the same Rectangle for bounds; only
        // the nested ElementInfo is cloned separately.
        SectionContainedElementInfo cinfo = (SectionContainedElementInfo)super.clone();

        if(einfo != null) {
            cinfo.einfo = (ElementInfo)einfo.clone();
        }

        return cinfo;

    }

    private String type;
    private String id;
    private String data;
    private String binding;
    private Rectangle bounds;
    private ElementInfo einfo;

}
