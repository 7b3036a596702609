package fendato.sree.portal;

import fendato.report.StyleFont;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PortalTheme represents the look and feel of the portal including the home screen.
 * A theme has a title, footer, list type, image, and various coloring options.
 */
public class PortalTheme implements Cloneable, Serializable {
	/**
	 * Constructor.
	 */	
	private PortalTheme() {
		this("default");
	}

	/**
	 * Constructor.
	 * @param name the theme name.
	 */
	private PortalTheme(String name) {
		super();
		
		this.name = name;
		screenShot = default_screenShot;
		title = PortalTitle.defaultValue();
		titleHeight = default_titleHeight;
		isTree = default_isTree;
		treeList = PortalTreeList.defaultValue();
		treeListForeground = default_treeListForeground;
		treeListBackground = default_treeListBackground;
		welcomePage = PortalWelcomePage.defaultValue();
		footerHeight = default_footerHeight;
		footerForeground = default_footerForeground;
		footerBackground = default_footerBackground;
		footerFont = default_footerFont;
		footerAlign = default_footerAlign;
		footerData = default_footerData;
	}
   
	/**
	 * Set the name.
	 * @param name the theme name. 
	 */
	public void setName(String name){
		this.name = name;
	}

	/**
	 * Get the name.
	 * @return the theme name.
	 */
	public String getName(){
		return name;
	}

	/**
	 * Set the screen shot.
	 */
	public void setScreenShot(String screenShot) {
		this.screenShot = screenShot;
	}

	/**
	 * Get the screen shot.
	 */
	public String getScreenShot() {
		return screenShot;
	}

	/**
	 * Set the title.
	 */
	public void setTitle(PortalTitle title) {
		this.title = title;
	}

    /**
     * Set the title.
     * @param name the title name.
     */
    public void setTitle(String name) {
        PortalThemesManager manager = PortalThemesManager.getManager();
        setTitle(manager.getTitle(name));
    }

	/**
	 * Get the title.
	 */
	public PortalTitle getTitle() {
		return title;
	}

	/**
	 * Set the title height.
	 */
	public void setTitleHeight(int titleHeight) {
		this.titleHeight = titleHeight;
	}
	
	/**
	 * Get the title height.
	 */
	public int getTitleHeight() {
		return titleHeight;
	}

	/**
	 * Set the theme PortalTreeList type.
	 */
	public void setTreeList(PortalTreeList treeList) {
		this.treeList = treeList;
	}

    /**
     * Set the theme PortalTreeList type.
     * @param name the tree list name.
     */
    public void setTreeList(String name) {
        PortalThemesManager manager = PortalThemesManager.getManager();
        setTreeList(manager.getTreeList(name));
    }

	/**
	 * Get the theme PortalTreeList type.
	 */
	public PortalTreeList getTreeList() {
		return treeList;
	}

	/**
	 * Set the PortalTreeList foreground color.
	 */
	public void setTreeListForeground(Color treeListForeground) {
		this.treeListForeground = treeListForeground;
	}
	
	/**
	 * Get the PortalTreeList foreground color.
	 */
	public Color getTreeListForeground() {
		return treeListForeground;
	}

	/**
	 * Set the PortalTreeList background color.
	 */
	public void setTreeListBackground(Color treeListBackground) {
		this.treeListBackground = treeListBackground;
	}
	
	/**
	 * Get the PortalTreeList background color.
	 */
	public Color getTreeListBackground() {
		return treeListBackground;
	}

	/**
	 * Set the boolean value of whether the theme is a tree.
	 */
	public void setTree(boolean isTree) {
		this.isTree = isTree;
	}
	
	/**
	 * Get whether the theme is a tree.
	 */
	public boolean isTree() {
		return isTree;
	}

	/**
	 * Set the theme PortalWelcomePage type.
	 */
	public void setWelcomePage(PortalWelcomePage welcomePage) {
		this.welcomePage = welcomePage;
	}

    /**
     * Set the theme PortalWelcomePage type.
     * @param name the welcome page name.
     */
    public void setWelcomePage(String name) {
        PortalThemesManager manager = PortalThemesManager.getManager();
        setWelcomePage(manager.getWelcomePage(name));
    }

	/**
	 * Get the theme PortalWelcomePage type.
	 */
	public PortalWelcomePage getWelcomePage() {
		return welcomePage;
	}

	/**
	 * Set the footer height.
	 */
	public void setFooterHeight(int footerHeight) {
		this.footerHeight = footerHeight;
	}

	/**
	 * Get the footer height.
	 */
	public int getFooterHeight() {
		return footerHeight;
	}

	/**
	 * Set the footer foreground color.
	 */
	public void setFooterForeground(Color footerForeground) {
		this.footerForeground = footerForeground;
	}

	/**
	 * Get the footer foreground color.
	 */
	public Color getFooterForeground() {
		return footerForeground;
	}

	/**
	 * Set the footer background color.
	 */
	public void setFooterBackground(Color footerBackground) {
		this.footerBackground = footerBackground;
	}

	/**
	 * Get the footer background color.
	 */
	public Color getFooterBackground() {
		return footerBackground;
	}

	/**
	 * Set the footer font.
	 */
	public void setFooterFont(StyleFont footerFont) {
		this.footerFont = footerFont;
	}

	/**
	 * Get the footer font.
	 */
	public StyleFont getFooterFont() {
		return footerFont;
	}

	/**
	 * Set the footer alignment.
	 */
	public void setFooterAlign(int footerAlign) {
		this.footerAlign = footerAlign;
	}
   
	/**
	 * Set the string of the footer alignment.
	 */
	public void setFooterAlignString(String align) {
		footerAlign = Tool.getAlignment(align);
	}

	/**
	 * Get the footer alignment.
	 */
	public int getFooterAlign() {
		return footerAlign;
	}

	/**
	 * Get the string of the footer alignment.
	 */
	public String getFooterAlignString() {
		return Tool.getAlignmentString(footerAlign);
	}

	/**
	 * Set  the footer data.
	 */
	public void setFooterData(String footerData) {
		this.footerData = footerData;
	}

	/**
	 * Get the footer data.
	 */
	public String getFooterData() {
		return footerData;
	}
   
	/**
	 * Save the theme image.
	 */
	void saveScreenShot(InputStream input) {
		if(!saveInternal(screenShot, input)) {
			screenShot = default_screenShot;
		}
	}

   /**
    * Save the theme image.
    */
   protected boolean saveInternal(String file, InputStream input) {
      FileOutputStream output = null;

      try {
         output = new FileOutputStream(file);
         Tool.copyTo(input, output);
         input.close();
         output.close();

         return true;
      }
      catch(Exception ex) {
         SreeLog.print(ex);
      }
      finally {
         try {
            if(input != null) {
               input.close();
            }
         }
         catch(Exception ex) {
         }

         try {
            if(output != null) {
               output.close();
            }
         }
         catch(Exception ex) {
         }
      }

      return false;
   }

	/**
	 * Write the theme design to xml.
	 */
	void writeXML(PrintWriter writer) {
		writer.println("<Theme Name=\"" + Tool.escape(name) + "\" " + "ScreenShot=\"" +
			Tool.escape(screenShot) + "\">");
		writer.println("<Title " + "Height=\"" + titleHeight + "\" " + "Title=\"" +
			Tool.escape(title.getName()) + "\"/>");
		writer.println("<Layout " + "isTree=\"" + isTree + "\"/>");
		writer.println("<TreeList " + "Foreground=\"" + treeListForeground.getRGB() + "\" " +
			"Background=\"" + treeListBackground.getRGB() + "\" " + "TreeList=\"" +
			Tool.escape(treeList.getName()) + "\"/>");
		writer.println("<WelcomePage " + "WelcomePage=\"" +
			Tool.escape(welcomePage.getName()) + "\"/>");
		writer.println("<Footer" + " Height=\"" + footerHeight + "\"" +
			" Foreground=\"" + footerForeground.getRGB() + "\"" +
			" Background=\"" + footerBackground.getRGB() + "\"" +
			" Font=\"" + StyleFont.toString(footerFont) + "\"" +
			" Align=\"" + Tool.getAlignmentString(footerAlign) + "\"" + ">");
		writer.println("<![CDATA[" +
			String.valueOf(footerData).replace("]]>", "]]]]><![CDATA[>") + "]]>");
		writer.println("</Footer>");
		writer.println("</Theme>");
	}

	/**
	 * Parse the theme from xml.
	 */
	static PortalTheme parseXML(Element elem) throws Exception {
		PortalTheme theme = defaultValue();
		NodeList rnode = null;
      
		String name = Tool.getAttribute(elem, "Name");

		if(name != null) {
			theme.setName(name);
		}

		String screenShot = Tool.getAttribute(elem, "ScreenShot");

		if(screenShot != null) {
			theme.setScreenShot(screenShot);
		}
      
		rnode = elem.getChildNodes();

		for(int i = 0; i < rnode.getLength(); i++) {
			if(!(rnode.item(i) instanceof Element)) {
				continue;
			}

			Element elem2 = (Element) rnode.item(i);

			if(elem2.getTagName().equals("Title")) {
				String height = Tool.getAttribute(elem2, "Height");

				if(height != null) {
					theme.setTitleHeight(Integer.parseInt(height));
				}

				String title = Tool.getAttribute(elem2, "Title");
		  
				if(title != null) {
					theme.setTitle(title);
				}
			}

			if(elem2.getTagName().equals("Layout")) {
				String isTree = Tool.getAttribute(elem2, "isTree");
		  
				if(isTree != null) {
					theme.setTree(Boolean.valueOf(isTree).booleanValue());
				}
			}
	 
			if(elem2.getTagName().equals("TreeList")) {
				String foreground = Tool.getAttribute(elem2, "Foreground");
		  
				if(foreground != null) {
					theme.setTreeListForeground(
						new Color(Integer.parseInt(foreground)));
				}
				
				String background = Tool.getAttribute(elem2, "Background");
		  
				if(background != null) {
					theme.setTreeListBackground(
						new Color(Integer.parseInt(background)));
				}
				
				String treeList = Tool.getAttribute(elem2, "TreeList");
		  
				if(treeList != null) {
					theme.setTreeList(treeList);
				}
			}

			if(elem2.getTagName().equals("WelcomePage")) {
				String welcomePage = Tool.getAttribute(elem2, "WelcomePage");
				
				if(welcomePage != null) {
					theme.setWelcomePage(welcomePage);
				}
			}

			if(elem2.getTagName().equals("Footer")) {
				String height = Tool.getAttribute(elem2, "Height");

				if(height != null) {
					theme.setFooterHeight(Integer.parseInt(height));
				}

				String foreground = Tool.getAttribute(elem2, "Foreground");

				if(foreground != null) {
					theme.setFooterForeground(
						new Color(Integer.parseInt(foreground)));
				}

				String background = Tool.getAttribute(elem2, "Background");

				if(background != null) {
					theme.setFooterBackground(
						new Color(Integer.parseInt(background)));
				}

				String footerFont = Tool.getAttribute(elem2, "Font");

				if(footerFont != null) {
					theme.setFooterFont(
						new StyleFont(StyleFont.decode(footerFont)));
				}

				String align = Tool.getAttribute(elem2, "Align");

				if(align != null) {
					theme.setFooterAlignString(align);
				}

				theme.setFooterData(Tool.getValue(elem2));
			}
		}

		return theme;
	}

	/**
	 * Parse the default value from xml.
	 */
	static void parseDefaultValue(Element elem) throws Exception {
		NodeList rnode = null;

		String screenShot = Tool.getAttribute(elem, "ScreenShot");
		
		if(screenShot != null) {
			default_screenShot = screenShot;
		}
		
		rnode = elem.getChildNodes();

		for(int i = 0; i < rnode.getLength(); i++) {
			if(!(rnode.item(i) instanceof Element)) {
				continue;
			}

			Element elem2 = (Element) rnode.item(i);

			if(elem2.getTagName().equals("Title")) {
				String height = Tool.getAttribute(elem2, "Height");
			
				if(height != null) {
					default_titleHeight = Integer.parseInt(height);
				}
			}

			if(elem2.getTagName().equals("Layout")) {
				String isTree = Tool.getAttribute(elem2, "isTree");

				if(isTree != null) {
					default_isTree = Boolean.valueOf(isTree).booleanValue();
				}
			}
	 
			if(elem2.getTagName().equals("TreeList")) {
				String foreground = Tool.getAttribute(elem2, "Foreground");
			
				if(foreground != null) {
					default_treeListForeground = 
						new Color(Integer.parseInt(foreground));
				}
				
				String background = Tool.getAttribute(elem2, "Background");
			
				if(background != null) {
					default_treeListBackground = 
						new Color(Integer.parseInt(background));
				}
			}
			if(elem2.getTagName().equals("WelcomePage")) {
				// welcome page has no default value to read
			}
			if(elem2.getTagName().equals("Footer")) {
				String height = Tool.getAttribute(elem2, "Height");
				
				if(height != null) {
					default_footerHeight = Integer.parseInt(height);
				}

				String foreground = Tool.getAttribute(elem2, "Foreground");
				
				if(foreground != null) {
					default_footerForeground = 
						new Color(Integer.parseInt(foreground));
				}

				String background = Tool.getAttribute(elem2, "Background");
				
				if(background != null) {
					default_footerBackground = 
						new Color(Integer.parseInt(background));
				}

				String footerFont = Tool.getAttribute(elem2, "Font");
			
				if(footerFont != null) {
					default_footerFont = new StyleFont(StyleFont.decode(footerFont));
				}

				String align = Tool.getAttribute(elem2, "Align");
				
				if(align != null) {
					default_footerAlign = Tool.getAlignment(align);
				}

				default_footerData = Tool.getValue(elem2);
			}
		}
	}

	public static PortalTheme defaultValue() {
		return new PortalTheme();
	}

	/**
	 * Clone the theme. The clone has an empty name.
	 * @return the cloned theme.
	 */
	public Object clone() {
		PortalTheme theme = defaultValue();

		theme.setName("");
		theme.setScreenShot(screenShot);
		theme.setTitleHeight(titleHeight);
		theme.setTitle(title);
		theme.setTree(isTree);
		theme.setTreeListForeground(treeListForeground);
		theme.setTreeListBackground(treeListBackground);
		theme.setTreeList(treeList);
		theme.setWelcomePage(welcomePage);
		theme.setFooterHeight(footerHeight);
		theme.setFooterForeground(footerForeground);
		theme.setFooterBackground(footerBackground);
		theme.setFooterFont(footerFont);
		theme.setFooterAlign(footerAlign);
		theme.setFooterData(footerData);

		return theme;
	}

	/**
	 * Turn the theme into a string.
	 * @return the string of theme.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<Theme Name=\"" + name + "\" " + "ScreenShot=\"" + 
			screenShot + "\">" + "\n");
		buffer.append("<Title " + "Height=\"" + titleHeight + "\" " +
			"Title=\"" + title.getName() + "\"/>" + "\n");
		buffer.append("<Layout " + "isTree=\"" + isTree + "\"/>" + "\n");
		buffer.append("<TreeList " + "Forefround=\"" + 
			treeListForeground.getRGB() + "\" " + "Background=\"" + 
			treeListBackground.getRGB() + "\" " + "TreeList=\"" + 
			treeList.getName() + "\"/>" + "\n");
		buffer.append("<WelcomePage " + "WelcomePage=\"" + 
			welcomePage.getName() + "\"/>" + "\n");
		buffer.append("<Footer " + "Height=\"" + footerHeight + "\" " + 
			"Foreground=\"" + footerForeground.getRGB() + "\" ");
		buffer.append("Background=\"" + footerBackground.getRGB() + "\" " + 
			"Font=\"" + StyleFont.toString(footerFont) + "\" " + "Align=\"" + 
			Tool.getAlignmentString(footerAlign) + "\">" + "\n");
		buffer.append("<![CDATA[" + footerData + "]]>" + "\n");
		buffer.append("</Footer>" + "\n");
		buffer.append("</Theme>" + "\n");

		return buffer.toString();
	}

	private String name;
	/**
	 * Default screen shot is
	 * "/fendato/sree/portal/portalimages/theme/default/screenShot.gif"
	 */
	static String default_screenShot = 
		"/fendato/sree/portal/portalimages/theme/default/screenShot.gif";
	private String screenShot;
	/**
	 * Default title is the default PortalTitle.
	 */
	private PortalTitle title;
	/**
	 * Default title height is 80.
	 */
	static int default_titleHeight = 80;
	private int titleHeight;
	/**
	 * Default isTree is true.
	 */
	static boolean default_isTree = true;
	private boolean isTree;
	/**
	 * Default PortalTreeList is the default PortalTreeList.
	 */
	private PortalTreeList treeList;

	/**
	 * Default treeListForeground is <b>Color.black</b>.
	 */
	static Color default_treeListForeground = Color.black;
	private Color treeListForeground;
	/**
	 * Default treeListBackground is <b>Color.white</b>.
	 */
	static Color default_treeListBackground = Color.white;
	private Color treeListBackground;
	/**
	 * Default PortalWelcomePage is the default PortalWelcomePage.
	 */
	private PortalWelcomePage welcomePage;
	/**
	 * Default footer height is -1.
	 */
	static int default_footerHeight = -1;
	private int footerHeight;
	/**
	 * Default footerForeground is <b>Color.black</b>.
	 */
	static Color default_footerForeground = Color.black;
	private Color footerForeground;
	/**
	 * Default footerBackground is <b>Color.white</b>.
	 */
	static Color default_footerBackground = Color.white;
	private Color footerBackground;
	/**
	 * Default footerFont is StyleFont("Verdana", 0, 10).
	 */
	static StyleFont default_footerFont = new StyleFont("Verdana", 0, 10);
	private StyleFont footerFont;
	/**
	 * Default footerAlign is -1.
	 */
	static int default_footerAlign = -1;
	private int footerAlign;

	/**
	 * Default footerData.
	 */
	static String default_footerData = "footer data";
	private String footerData;
}
