/*
 * Describes a complete portal look. It names one icon, toolbar, tree and list style, and adds an
 * icon width with its unit, colors and fonts for the toolbar, tree, list, title, menu, welcome
 * page and footer. Sub-styles given by name are resolved through the PortalSkinManager selected by
 * the key passed to the constructor; the string setters and parseXML all use that lookup. parseXML
 * fills fields from Skin* child elements, and writeXML emits those same elements. Fields absent
 * from the XML keep their initial values.
 */
package fendato.sree.web.portal;

import fendato.report.StyleFont;
import fendato.sree.web.PortalSkinManager;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is one of the portal style classes, it refer to the child style classes
 * PortalToolbar, PortalTree, etc..
 */
public class PortalSkin implements Serializable, Cloneable
{
	public PortalSkin(Object key)
	{
		// The key selects which PortalSkinManager resolves style names for this skin; the clone
		// passes it on unchanged.
		this.key = key;
	}

	public void setName(String _name)
	{
		name = _name;
	}
	
	public String getName()
	{
		return name;
	}

	public PortalIcon getPortalIcon()
	{
		return icon;
	}
	
	public void setPortalIcon(PortalIcon _icon)
	{
		icon = _icon;
	}

	public void setPortalIcon(String iconName)
	{
		PortalSkinManager pmanager = 
			PortalSkinManager.getPortalSkinManager(key);
		// Replaces the icon with whatever the manager for key returns for iconName; the other
		// String setters below resolve their styles the same way.
		icon = pmanager.getPortalIcon(iconName);
	}
	
	public PortalToolbar getPortalToolbar()
	{
		return toolbar;
	}

	public String getIconWidthString() {
		// Joins width and unit with no separator: the defaults 100 and "%" give "100%".
		return icon_width + icon_unit;
	}

	public int getIconWidth() {
		return icon_width;
	}

	public String getIconWidthUnit() {
		return icon_unit;
	}

	public void setIconWidth(int width, String unit) {
		icon_width = width;
		icon_unit = unit;
	}
	
	public void setPortalToolbar(PortalToolbar _toolbar)
	{
		toolbar = _toolbar;
	}

	public void setPortalToolbar(String toolbarName)
	{
		PortalSkinManager pmanager =
			PortalSkinManager.getPortalSkinManager(key);
		toolbar = pmanager.getPortalToolbar(toolbarName);
	}

	public PortalTree getPortalTree()
	{
		return tree;
	}
	
	public void setPortalTree(PortalTree _tree)
	{
		tree = _tree;
	}
	
	public void setPortalTree(String treeName)
	{
		PortalSkinManager pmanager = 
			PortalSkinManager.getPortalSkinManager(key);
		tree = pmanager.getPortalTree(treeName);
	}

	public PortalList getPortalList()
	{
		return list;
	}
	
	public void setPortalList(PortalList _list)
	{
		list = _list;
	}
	
	public void setPortalList(String listName)
	{
		PortalSkinManager pmanager = 
			PortalSkinManager.getPortalSkinManager(key);
		list = pmanager.getPortalList(listName);
	}

	public Color getToolbarForeground() {
		return toolbar_foreground;
	}
	public Color getToolbarSelectedForeground() {
		return toolbar_selectedForeground;
	}
	public void setToolbarForeground(Color color) {
		this.toolbar_foreground = color;
	}
	public void setToolbarSelectedForeground(Color color) {
		this.toolbar_selectedForeground = color;
	}
	public Color getTreeForeground() {
		return tree_foreground;
	}
	public Color getTreeBackground() {
		return tree_background;
	}
	public void setTreeForeground(Color color) {
		this.tree_foreground = color;
	}
	public void setTreeBackground(Color color) {
		this.tree_background = color;
	}
	public Color getListForeground() {
		return list_foreground;
	}
	public Color getListBackground() {
		return list_background;
	}
	public void setListForeground(Color color) {
		this.list_foreground = color;
	}
	public void setListBackground(Color color) {
		this.list_background = color;
	}
	public StyleFont getTitleFont() {
		return title_font;
	}
	public Color getTitleForeground() {
		return title_foreground;
	}
	public Color getTitleBackground() {
		return title_background;
	}
	public void setTitleFont(StyleFont font) {
		this.title_font = font;
	}
	public void setTitleForeground(Color color) {
		this.title_foreground = color;
	}
	public void setTitleBackground(Color color) {
		this.title_background = color;
	}
	public Color getMenuForeground() {
		return menu_foreground;
	}
	public Color getMenuBackground() {
		return menu_background;
	}
	public void setMenuForeground(Color color) {
		this.menu_foreground = color;
	}
	public void setMenuBackground(Color color) {
		this.menu_background = color;
	}
	public Color getWelcomeBackground() {
		return welcome_background;
	}
	public void setWelcomeBackground(Color color) {
		this.welcome_background = color;
	}
	public StyleFont getFooterFont() {
		return footer_font;
	}
	public Color getFooterForeground() {
		return footer_foreground;
	}
	public Color getFooterBackground() {
		return footer_background;
	}
	public void setFooterFont(StyleFont font) {
		this.footer_font = font;
	}
	public void setFooterForeground(Color color) {
		this.footer_foreground = color;
	}
	public void setFooterBackground(Color color) {
		this.footer_background = color;
	}

	public Object clone()
	{
		// This is a shallow copy: the sub-style objects, Colors and StyleFonts are shared with
		// this skin, not duplicated.
		PortalSkin result = new PortalSkin(key);
		result.icon = icon;
		result.icon_width = icon_width;
		result.icon_unit = icon_unit;
		result.toolbar = toolbar;
		result.tree = tree;
		result.list = list;	
		result.toolbar_foreground = toolbar_foreground;
		result.toolbar_selectedForeground = 
			toolbar_selectedForeground;
		result.tree_foreground = tree_foreground;
		result.tree_background = tree_background;
		result.list_foreground = list_foreground;
		result.list_background = list_background;
		result.title_font = title_font;
		result.title_foreground = title_foreground;
		result.title_background = title_background;
		result.menu_foreground = menu_foreground;
		result.menu_background = menu_background;
		result.welcome_background = welcome_background;
		result.footer_font = footer_font;
		result.footer_foreground = footer_foreground;
		result.footer_background = footer_background;

		// The copy's name is set to "", which writeXML treats like "default" and omits; such a
		// copy reparses with the name "default".
		result.setName("");

		return result;
	}

	public void parseXML(Element tag)
	{
		String val = null;

		// Name is applied first. The manager is fetched once, before the loop, and resolves every
		// Style attribute.
		if((val = Tool.getAttribute(tag, "Name")) != null) {
			setName(val);
		}

		NodeList nodes = tag.getChildNodes();
		PortalSkinManager pmanager =
			PortalSkinManager.getPortalSkinManager(key);

		// Nodes that are not elements are skipped and unknown tag names are ignored, so each Skin* child
		// sets only the fields it carries.
		for(int i = 0; i < nodes.getLength(); i++) {
			if(nodes.item(i) instanceof Element) {
				Element child = (Element) nodes.item(i);
			
				if(child.getTagName().equals("SkinIcon")) {
					if((val = Tool.getAttribute(child, "Style")) != null) {
						setPortalIcon(pmanager.getPortalIcon(val));
					}

					String unit;

					// Width is applied only when Width and WidthUnit are both present; either one
					// alone changes nothing. A non-numeric Width throws NumberFormatException out
					// of parseXML, as does any non-numeric color attribute below.
					if((val = Tool.getAttribute(child, "Width")) != null && 
						(unit = Tool.getAttribute(child, "WidthUnit")) != null) {
						setIconWidth(Integer.parseInt(val), unit);
					}
				}
				else if(child.getTagName().equals("SkinToolbar")) {
					if ((val = Tool.getAttribute(child, "Style"))!= null) {
						setPortalToolbar(pmanager.getPortalToolbar(val));
					}

					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						// Colors are read as decimal ints, the form writeXML produces with getRGB.
						// new Color(int) drops the alpha byte, so opaque white, written as -1,
						// reads back as white.
						setToolbarForeground(
							new Color(Integer.parseInt(val)));
					}

					if((val = 
						Tool.getAttribute(child, "SelectedForeground")) != null) {
						setToolbarSelectedForeground(
							new Color(Integer.parseInt(val)));
					}
				}
				else if(child.getTagName().equals("SkinTree")) {	
					if((val = Tool.getAttribute(child, "Style")) != null) {
						setPortalTree(pmanager.getPortalTree(val));
					}

					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						setTreeForeground(new Color(Integer.parseInt(val)));
					}

					if((val = Tool.getAttribute(child, "Background")) != null) {
						setTreeBackground(new Color(Integer.parseInt(val)));
					}
				}
				else if(child.getTagName().equals("SkinList")) {
					if((val = Tool.getAttribute(child, "Style")) != null) {
						setPortalList(pmanager.getPortalList(val));
					}

					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						setListForeground(new Color(Integer.parseInt(val)));
					}

					if((val = Tool.getAttribute(child, "Background")) != null) {
						setListBackground(new Color(Integer.parseInt(val)));
					}				
				}
				else if(child.getTagName().equals("SkinTitle")) {
					if((val = Tool.getAttribute(child, "Font")) != null) {
						// The font text is converted by StyleFont.decode; writeXML produces this
						// attribute with StyleFont.toString.
						setTitleFont(new StyleFont(StyleFont.decode(val)));
					}

					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						setTitleForeground(
							new Color(Integer.parseInt(val)));
					}

					if((val = Tool.getAttribute(child, "Background")) != null) {
						setTitleBackground(
							new Color(Integer.parseInt(val)));
					}
				}
				else if(child.getTagName().equals("SkinMenu")) {
					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						setMenuForeground(
							new Color(Integer.parseInt(val)));
					}

					if((val = Tool.getAttribute(child, "Background")) != null) {
						setMenuBackground(
							new Color(Integer.parseInt(val)));
					}
				}
				else if(child.getTagName().equals("SkinWelcomePage")) {
					if((val = Tool.getAttribute(child, "Background")) != null) {
						setWelcomeBackground(
							new Color(Integer.parseInt(val)));
					}
				}
				else if(child.getTagName().equals("SkinFooter")) {
					if((val = Tool.getAttribute(child, "Font")) != null) {
						setFooterFont(new StyleFont(StyleFont.decode(val)));
					}

					if((val = Tool.getAttribute(child, "Foreground")) != null) {
						setFooterForeground(
							new Color(Integer.parseInt(val)));
					}

					if((val = Tool.getAttribute(child, "Background")) != null) {
						setFooterBackground(
							new Color(Integer.parseInt(val)));
					}
				}
			}			
		}
	}

	public void writeXML(PrintWriter writer)
	{
		writer.print("<PortalSkin ");

		// The Name attribute is left out when the name is null, empty or "default"; parsing such
		// an element keeps the field's initial value "default".
		if(name != null && !name.equals("default") && !name.equals("")) {
			writer.print("Name=\"" + Tool.escape(name) + "\"");
		}

		writer.println(">");
		// Sub-styles are stored by name only, not by their image paths; on parse each name is
		// resolved again through the manager for key.
		writer.println("<SkinIcon Style=\"" + 
			Tool.escape(icon.getName()) + "\" Width=\"" + icon_width + "\" " +
			"WidthUnit=\"" + icon_unit + "\"/>");
		writer.println("<SkinToolbar Style=\"" + 
			Tool.escape(toolbar.getName()) + "\" Foreground=\"" + 
			toolbar_foreground.getRGB() + "\" SelectedForeground=\"" + 
			toolbar_selectedForeground.getRGB() + "\"/>");
		// Colors are written as signed getRGB values with full alpha: the default tree background
		// (206, 207, 255) is 0xFFCECFFF, written as -3223553.
		writer.println("<SkinTree Style=\"" + 
			Tool.escape(tree.getName()) + "\" Foreground=\"" + 
			tree_foreground.getRGB() + "\" " +
			"Background=\"" + tree_background.getRGB() + "\" />");
		writer.println("<SkinList Style=\"" + 
			Tool.escape(list.getName()) + "\" Foreground=\"" + 
			list_foreground.getRGB() + "\" Background=\"" + 
			list_background.getRGB() + "\" />");
		// Fonts go through StyleFont.toString, so SkinTitle and SkinFooter carry the text that
		// parseXML hands to StyleFont.decode.
		writer.println("<SkinTitle Font=\"" + 
			StyleFont.toString(title_font) + "\" Foreground=\"" + 
			title_foreground.getRGB() + "\" Background=\"" + 
			title_background.getRGB() + "\" />");
		writer.println("<SkinMenu Foreground=\"" + 
			menu_foreground.getRGB() + "\" Background=\"" + 
			menu_background.getRGB() + "\" />");
		writer.println("<SkinWelcomePage  Background=\"" + 
			welcome_background.getRGB() + "\" />");
		writer.println("<SkinFooter Font=\"" + 
			StyleFont.toString(footer_font) + "\" Foreground=\"" + 
			footer_foreground.getRGB() + "\" Background=\"" + 
			footer_background.getRGB() + "\" />");

		// The closing tag matches the opening PortalSkin tag, whose attribute list ends after the
		// optional Name.
		writer.println("</PortalSkin>");
	}

	private String name = "default";
	private PortalIcon icon = new PortalIcon();
	private PortalToolbar toolbar = new PortalToolbar();
	private PortalTree tree = new PortalTree();
	private PortalList list = new PortalList();
	/**
	 * Width is read together with icon_unit; 100 with "%" is the default used when SkinIcon
	 * carries no size.
	 */
	private int icon_width = 100;	// 100%
	private String icon_unit = "%";
	private Color toolbar_foreground = Color.white;
	private Color toolbar_selectedForeground = Color.black; 
	private Color tree_foreground = Color.black; 
	private Color tree_background = new Color(206, 207, 255);
	private Color list_foreground= Color.black; 
	private Color list_background = new Color(206, 207, 255);
	private StyleFont title_font = new StyleFont("Verdana", Font.BOLD, 37); 
	private Color title_foreground = Color.black;
	private Color title_background = new Color(102, 102, 204);
	private Color menu_foreground = Color.black;
	private Color menu_background = new Color(156, 101, 206);
	private Color welcome_background = Color.white;
	private StyleFont footer_font = new StyleFont("Serif", Font.PLAIN, 10); 
	private Color footer_foreground = Color.black;
	private Color footer_background = new Color(160, 175, 255);
	/**
	 * Assigned only by the constructor; every manager lookup in this class passes it unchanged.
	 */
	private Object key = null;
}
