/*
 * Holds a portal's display settings (browser and title text, welcome page and footer text, layout
 * of title, content and footer, and a PortalSkin) and converts them to and from XML. parseXML
 * reads the PortalData, PortalLayout and PortalSkin children of an element into the fields through
 * the setters. writeXML prints those same three sections in the same order, with numbers and
 * booleans as plain attribute text, so its output can be parsed back. Command and dashboard
 * layouts are kept as the MENU, TOOLBAR and LEFT constants: getLayoutStyle turns names into these,
 * and getLayoutStyleString turns them into display text.
 */
package fendato.sree.web.portal;

import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the style information for a portal. This object
 * contains following information:
 * <br>
 * 1. the browser title, title text, welcome page and footer text
 * <br>
 * 2. the title visibility and the text and icon alignment in the title
 * <br>
 * 3. the report tree is dislayed (otherwise the replet list is displayed)
 * <br>
 * 4. the style used when issue the commands
 * <br>
 * 5. the style used when design/edit a dashboard
 * <br>
 * 6. the footer property
 * <br>
 * 7. the portal skin (forecolor, backgroundcolor, images etc.)
 */
public class PortalStyle implements Serializable, Cloneable {
   /**
    * Builds a fresh skin from the key's own key value.
    */
   public PortalStyle(PortalKey key) {
	this(key, new PortalSkin(key.getKey()));
   }

   /**
    * Stores a clone of the given skin, not the instance passed in; setPortalSkin, by contrast,
    * keeps the reference it is given.
    */
   public PortalStyle(PortalKey key, PortalSkin portalSkin) {
	this.key = key;
	skin = (PortalSkin) portalSkin.clone();
   }

   public String getBrowserTitle() {
	return browserTitle;
   }

   public void setBrowserTitle(String title) {
	this.browserTitle = title;
   }

   public String getTextData() {
	return textData;
   }

   public void setTextData(String data) {
	this.textData = data;
   }

   public String getWelcomePageData() {
	return welcomePageData;
   }

   public void setWelcomePageData(String data) {
	this.welcomePageData = data;
   }

   public String getFooterData() {
	return footerData;
   }

   public void setFooterData(String data) {
	this.footerData = data;
   }

   public boolean isTitleVisible() {
	return titleVisible;
   }

   public void setTitleVisible(boolean visible) {
	this.titleVisible = visible;
   }

   public int getIconAlign() {
	return iconAlign;
   }

   public String getIconAlignString() {
	return Tool.getAlignmentString(iconAlign);
   }

   public void setIconAlign(int align) {
	this.iconAlign = align;
   }

   /**
    * Converts the name to the integer form through Tool.getAlignment; getIconAlignString converts
    * it back through Tool.getAlignmentString.
    */
   public void setIconAlign(String align) {
	this.iconAlign = Tool.getAlignment(align);
   }

   public String getTextAlignString() {
	return Tool.getAlignmentString(textAlign);
   }

   public int getTextAlign() {
	return textAlign;
   }

   public void setTextAlign(int align) {
	textAlign = align;
   }

   public void setTextAlign(String align) {
	textAlign = Tool.getAlignment(align);
   }
   
   public boolean isTree() {
	return repletTree;
   }

   public void setTree(boolean isTree) {
	this.repletTree = isTree;
   }

   public int getCommandType() {
	return commandType;
   }

   /**
    * Unrecognized names fall back to TOOLBAR through getLayoutStyle, so "Menu" gives 1 and "top"
    * gives 2.
    */
   public void setCommandType(String type) {
	this.commandType = getLayoutStyle(type);
   }

   public void setCommandType(int type) {
	this.commandType = type;
   }

   public int getDashboardType() {
	return dashboardType;
   }

   public void setDashboardType(String type) {
	this.dashboardType = getLayoutStyle(type);
   }

   public void setDashboardType(int type) {
	this.dashboardType = type;
   }

   public int getListColumnNumber() {
	return listColumnNumber;
   }

   public void setListColumnNumber(int number) {
	this.listColumnNumber = number;
   }
   
   public boolean isFooterVisible() {
	return footerVisible;
   }

   public void setFooterVisible(boolean visible) {
	this.footerVisible = visible;
   }

   public String getFooterAlignString() {
        return Tool.getAlignmentString(footerAlign);
   }

   public int getFooterAlign() {
	return footerAlign;
   }

   public void setFooterAlign(String align) {
	footerAlign = Tool.getAlignment(align);
   }

   public void setFooterAlign(int align) {
	footerAlign = align;
   }

   public PortalSkin getPortalSkin() {
        return skin;
   }

   public void setPortalSkin(PortalSkin skin) {
        this.skin = skin;
   }

   public void parseXML(Element tag) {
	// Each child of the root is matched by tag name, so the order of the PortalData, PortalLayout
	// and PortalSkin sections does not matter, and unknown tags are ignored.
	NodeList list = tag.getChildNodes();
	String val;

        for (int i = 0; i < list.getLength(); i++) {
            // Whitespace text nodes between elements are skipped so that the cast below receives
            // element nodes.
            if (list.item(i).getNodeName().equals("#text")) {
		continue;
            }

            Element elem = (Element)list.item(i);

            if (elem.getTagName().equals("PortalData")) {
            	NodeList listData = elem.getChildNodes();

            	for (int j = 0; j < listData.getLength(); j++) {
                    if (listData.item(j).getNodeName().equals("#text")) {
			continue;
                    }

                    Element dt = (Element)listData.item(j);

                    // A child whose value is null leaves the current field, such as the default
                    // title, unchanged.
                    if ((val = Tool.getValue(dt)) != null) {
			// This tag name has to match the one writeXML prints exactly, or a written browser
			// title will not be read back.
			if (dt.getTagName().equals("BroswserTitle")) {
                            setBrowserTitle(val);
			}
			else if (dt.getTagName().equals("TitleText")) {
                            setTextData(val);
			}
			else if (dt.getTagName().equals("WelcomePage")) {
                            setWelcomePageData(val);
			}
			else if (dt.getTagName().equals("Footer")) {
                            setFooterData(val);
			}
                    }
            	}
            }
            else if (elem.getTagName().equals("PortalLayout")) {
            	NodeList listData = elem.getChildNodes();

            	for (int j = 0; j < listData.getLength(); j++) {
                    if (listData.item(j).getNodeName().equals("#text")) {
			continue;
                    }

                    Element dt = (Element)listData.item(j);

                    if (dt.getTagName().equals("Title")) {
			if ((val = Tool.getAttribute(dt, "Visible")) != null) {
                            // Boolean.valueOf gives true only for "true" in any letter case, so
                            // any other present value, including "yes", turns the title off.
                            setTitleVisible(Boolean.valueOf(val).booleanValue());
			}

			if ((val = Tool.getAttribute(dt, "TextAlign")) != null) {
                            // The alignments are read as integers, matching what writeXML prints;
                            // a non-numeric value throws NumberFormatException out of parseXML,
                            // and the fields already set stay changed.
                            setTextAlign(Integer.parseInt(val));
			}
			if ((val = Tool.getAttribute(dt, "IconAlign")) != null) {
                            setIconAlign(Integer.parseInt(val));
			}
                    }
                    else if (dt.getTagName().equals("Content")) {
			if ((val = Tool.getAttribute(dt, "RepletIsTree")) != null) {
                            setTree(Boolean.valueOf(val).booleanValue());
			}
			if ((val = Tool.getAttribute(dt, "Command")) != null) {
                            // Command and Dashboard hold the numeric constants (1, 2 or 3), not
                            // names, so the string setter is not used here.
                            setCommandType(Integer.parseInt(val));
			}
			if ((val = Tool.getAttribute(dt, "Dashboard")) != null) {
                            setDashboardType(Integer.parseInt(val));
			}
			if ((val = Tool.getAttribute(dt, "Columns")) != null) {
                            setListColumnNumber(Integer.parseInt(val));
			}
                    }
                    else if (dt.getTagName().equals("Footer")) {
			if ((val = Tool.getAttribute(dt, "Visible")) != null) {
                            setFooterVisible(Boolean.valueOf(val).booleanValue());
			}
			if ((val = Tool.getAttribute(dt, "Align")) != null) {
                            setFooterAlign(Integer.parseInt(val));
			}
                    }
            	}
            }
            else if (elem.getTagName().equals("PortalSkin")) {
                // The skin can be null only after setPortalSkin(null); in that case it is rebuilt
                // from the key stored at construction before the section is parsed.
                if (skin == null) {
                    skin = new PortalSkin(((PortalKey) key).getKey());
                }

                skin.parseXML(elem);
            }

        }
   }

   public void writeXML(PrintWriter writer) {
	writer.println("<PortalStyle>");
	writer.println("<PortalData>");
	// Each text field is wrapped in CDATA so markup characters in it pass through unparsed; a null
	// field is printed as the text "null".
	writer.println("<BroswserTitle><![CDATA["+browserTitle+"]]></BroswserTitle>");
	writer.println("<TitleText><![CDATA["+textData+"]]></TitleText>");
	writer.println("<WelcomePage><![CDATA["+welcomePageData+"]]></WelcomePage>");
	writer.println("<Footer><![CDATA["+footerData+"]]></Footer>");
	writer.println("</PortalData>");
	writer.println("<PortalLayout>");
	writer.println("<Title Visible=\""+ titleVisible +
		       "\" TextAlign=\"" + textAlign +
		       "\" IconAlign=\"" + iconAlign + "\"/>");
	writer.println("<Content RepletIsTree=\"" + repletTree +
		       "\" Command=\"" + commandType +
		       "\" Dashboard=\"" + dashboardType +
		       "\" Columns=\"" + listColumnNumber + "\"/>");
	writer.println("<Footer Visible=\"" + footerVisible +
		       "\" Align=\"" + footerAlign + "\"/>");
	writer.println("</PortalLayout>");
        // The skin writes its own nested element inside PortalStyle, so the skin must not be null
        // when this is called.
        skin.writeXML(writer);
	writer.println("</PortalStyle>");
   }

   /**
    * Get the string of a layout style.
    */
   public static String getLayoutStyleString(int style) {
	switch (style) {
	case MENU:
	    return Catalog.getString("menu");
	case TOOLBAR:
	    return Catalog.getString("toolbar");
	case LEFT:
	    return Catalog.getString("left");
	default:
	    return Catalog.getString("");
	}
   }

   /**
    * Matching ignores case; a null name throws NullPointerException, and anything unrecognized
    * yields TOOLBAR, the same as "toolbar".
    */
   public static int getLayoutStyle(String style) {
	if (style.equalsIgnoreCase("menu")) {
	    return MENU;
	}
	else if (style.equalsIgnoreCase("toolbar")) {
	    return TOOLBAR;
	}
	else if (style.equalsIgnoreCase("left")) {
	    return LEFT;
	}
	return TOOLBAR;
   }

   /**
    * These values are stored in commandType and dashboardType and are written to XML as bare
    * numbers.
    */
   public static final int MENU = 1;
   public static final int TOOLBAR = 2;
   public static final int LEFT = 3;
   
   private String browserTitle = Catalog.getString("Style Report Viewer");
   private String textData = Catalog.getString("Style Report Viewer");
   private String welcomePageData = "";
   private String footerData = "";
   private boolean titleVisible = true;
   private int iconAlign = 1;
   private int textAlign = 2;
   /**
    * Only toggles between a tree and a list; the list uses listColumnNumber columns.
    */
   private boolean repletTree = true; // tree is displayed? or list?
   /**
    * Commands default to MENU while dashboards default to TOOLBAR.
    */
   private int commandType = MENU;
   private int dashboardType = TOOLBAR;
   private int listColumnNumber = 3;
   private boolean footerVisible = true;
   private int footerAlign = 2;
   private PortalSkin skin;

   /**
    * Kept as an Object but always given a PortalKey by the constructors; parseXML casts it back to
    * rebuild a missing skin.
    */
   private Object key = null;

   /**
    * Test method.
    * @param args the parameter list.
    */
   public static void main(String[] args) {
	try {
	    String portalSkinPath = "/fendato/sree/web/portal_repository.xml";

	    InputStream repository = SUtil.getInputStream(portalSkinPath);
	    Document doc = Tool.parseXML(repository);
	    Hashtable test = new Hashtable();

	    if (doc != null) {
	    	// Walks the children of the document's first node and echoes each PortalStyle element
	    	// found there, parsed and then rewritten to standard output.
	    	NodeList nodes = doc.getChildNodes().item(0).getChildNodes();

	    	for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeName().equals("#text")) {
			continue;
                    }

                    Element tag = (Element)nodes.item(i);

                    if (tag.getTagName().equals("PortalStyle")) {
			// Each element is parsed into a new style, so values absent from the XML show their
			// defaults in the output.
			PortalStyle ptree = new PortalStyle(new PortalKey(".", ""));
			ptree.parseXML(tag);
			PrintWriter out = new PrintWriter(System.out);
			ptree.writeXML(out);
			// The writer wraps System.out and is flushed rather than closed, which leaves standard
			// output open.
			out.flush();
                    }
	    	}
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}

	// Exits explicitly after the loop, whether or not parsing failed.
	System.exit(0);
   }
}
