package fendato.sree.portal;

import fendato.sree.SreeLog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PortalThemesManager keeps the look and feel of the portal: its color
 * scheme, tab style, font, logo, copyright, the visible title buttons, the
 * portal tabs and the welcome page, and the named themes, titles, tree lists
 * and welcome pages. They are kept in portal/portalthemes.xml in the data
 * space; there is one manager per server.
 */
public class PortalThemesManager {
   /**
    * Button flag of the help button.
    */
   public static final int HELP_BUTTON = 1;
   /**
    * Button flag of the preferences button.
    */
   public static final int PREFERENCES_BUTTON = 2;
   /**
    * Button flag of the logout button.
    */
   public static final int LOGOUT_BUTTON = 4;
   /**
    * Button flag of the search button.
    */
   public static final int SEARCH_BUTTON = 8;

   /**
    * Get the manager, loading it from the data space the first time.
    */
   public static synchronized PortalThemesManager getManager() {
      if(manager == null) {
         manager = new PortalThemesManager();
         manager.load();
      }

      return manager;
   }

   /**
    * Drop the manager so that the next getManager reads the file again.
    */
   public static synchronized void clear() {
      manager = null;
   }

   private PortalThemesManager() {
      String[] names = {"Report", "Dashboard", "Scorecard", "Schedule"};

      for(int i = 0; i < names.length; i++) {
         tabs.add(new PortalTab(names[i], null, null, true, false));
      }
   }

   /**
    * Get the color scheme (the name of the theme style sheet).
    */
   public String getColorScheme() {
      return colorScheme;
   }

   /**
    * Set the color scheme.
    */
   public void setColorScheme(String colorScheme) {
      this.colorScheme = colorScheme;
   }

   /**
    * Get the style of the portal tabs.
    */
   public String getTabStyle() {
      return tabStyle;
   }

   /**
    * Set the style of the portal tabs.
    */
   public void setTabStyle(String tabStyle) {
      this.tabStyle = tabStyle;
   }

   /**
    * Get the font family of the portal pages, or null for the browser's.
    */
   public String getFontFamily() {
      return fontFamily;
   }

   /**
    * Set the font family of the portal pages.
    */
   public void setFontFamily(String fontFamily) {
      this.fontFamily = fontFamily;
   }

   /**
    * Get the logo, a path in the data space, or null for the default logo.
    */
   public String getLogo() {
      return logo;
   }

   /**
    * Set the logo, a path in the data space.
    */
   public void setLogo(String logo) {
      this.logo = logo;
   }

   /**
    * Get the css style of the logo.
    */
   public String getLogoStyle() {
      return logoStyle;
   }

   /**
    * Set the css style of the logo.
    */
   public void setLogoStyle(String logoStyle) {
      this.logoStyle = logoStyle;
   }

   /**
    * Get the way the report tab lists reports.
    */
   public int getReportListType() {
      return reportListType;
   }

   /**
    * Set the way the report tab lists reports.
    */
   public void setReportListType(int reportListType) {
      this.reportListType = reportListType;
   }

   /**
    * Check if the report tree opens its folders at once.
    */
   public boolean isAutoExpand() {
      return autoExpand;
   }

   /**
    * Set if the report tree opens its folders at once.
    */
   public void setAutoExpand(boolean autoExpand) {
      this.autoExpand = autoExpand;
   }

   /**
    * Get the copyright text.
    */
   public String getCopyright() {
      return copyright;
   }

   /**
    * Set the copyright text.
    */
   public void setCopyright(String copyright) {
      this.copyright = copyright;
   }

   /**
    * Check if a title button is shown.
    * @param button a button flag, HELP_BUTTON, PREFERENCES_BUTTON,
    * LOGOUT_BUTTON or SEARCH_BUTTON.
    */
   public boolean isButtonVisible(int button) {
      return (buttons & button) != 0;
   }

   /**
    * Show or hide a title button.
    * @param button a button flag.
    * @param visible true to show it.
    */
   public void setButtonVisible(int button, boolean visible) {
      buttons = visible ? buttons | button : buttons & ~button;
   }

   /**
    * Get the number of portal tabs.
    */
   public int getPortalTabsCount() {
      return tabs.size();
   }

   /**
    * Get a portal tab.
    */
   public PortalTab getPortalTab(int index) {
      return (PortalTab) tabs.get(index);
   }

   /**
    * Insert a portal tab.
    * @param tab the tab.
    * @param index the position of the tab.
    */
   public void addPortalTab(PortalTab tab, int index) {
      tabs.add(index, tab);
   }

   /**
    * Remove a portal tab.
    * @return the removed tab.
    */
   public PortalTab removePortalTab(int index) {
      return (PortalTab) tabs.remove(index);
   }

   /**
    * Get the welcome page, or null if none is set.
    */
   public PortalWelcomePage getWelcomePage() {
      return welcomePage;
   }

   /**
    * Set the welcome page.
    */
   public void setWelcomePage(PortalWelcomePage welcomePage) {
      this.welcomePage = welcomePage;
   }

   /**
    * Get a named welcome page, the default one if there is no such page.
    */
   public PortalWelcomePage getWelcomePage(String name) {
      PortalWelcomePage page = (PortalWelcomePage) welcomePages.get(name);
      return page == null ? PortalWelcomePage.defaultValue() : page;
   }

   /**
    * Get a named title, the default one if there is no such title.
    */
   public PortalTitle getTitle(String name) {
      PortalTitle title = (PortalTitle) titles.get(name);
      return title == null ? PortalTitle.defaultValue() : title;
   }

   /**
    * Get a named tree list, the default one if there is no such list.
    */
   public PortalTreeList getTreeList(String name) {
      PortalTreeList list = (PortalTreeList) treeLists.get(name);
      return list == null ? PortalTreeList.defaultValue() : list;
   }

   /**
    * Get the names of the themes.
    */
   public String[] getThemeNames() {
      String[] names = new String[themes.size()];
      Enumeration keys = themes.keys();

      for(int i = 0; keys.hasMoreElements(); i++) {
         names[i] = (String) keys.nextElement();
      }

      return names;
   }

   /**
    * Get a named theme, the default one if there is no such theme.
    */
   public PortalTheme getTheme(String name) {
      PortalTheme theme = name == null ? null : (PortalTheme) themes.get(name);
      return theme == null ? PortalTheme.defaultValue() : theme;
   }

   /**
    * Write the settings to portal/portalthemes.xml in the data space.
    */
   public synchronized void save() throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(DIR, FILE);

      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
         writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         writer.print("<PortalThemes buttons=\"" + buttons +
                      "\" reportListType=\"" + reportListType +
                      "\" autoExpand=\"" + autoExpand + "\"");
         writeAttribute(writer, "colorScheme", colorScheme);
         writeAttribute(writer, "tabStyle", tabStyle);
         writeAttribute(writer, "fontFamily", fontFamily);
         writeAttribute(writer, "logo", logo);
         writeAttribute(writer, "logoStyle", logoStyle);
         writer.println(">");

         if(copyright != null) {
            writer.println("<Copyright><![CDATA[" +
                           copyright.replace("]]>", "]]]]><![CDATA[>") +
                           "]]></Copyright>");
         }

         for(int i = 0; i < tabs.size(); i++) {
            getPortalTab(i).writeXML(writer);
         }

         if(welcomePage != null) {
            writer.println("<Welcome>");
            welcomePage.writeXML(writer);
            writer.println("</Welcome>");
         }

         for(Enumeration e = titles.elements(); e.hasMoreElements(); ) {
            ((PortalTitle) e.nextElement()).writeXML(writer);
         }

         for(Enumeration e = treeLists.elements(); e.hasMoreElements(); ) {
            ((PortalTreeList) e.nextElement()).writeXML(writer);
         }

         for(Enumeration e = welcomePages.elements(); e.hasMoreElements(); ) {
            ((PortalWelcomePage) e.nextElement()).writeXML(writer);
         }

         for(Enumeration e = themes.elements(); e.hasMoreElements(); ) {
            ((PortalTheme) e.nextElement()).writeXML(writer);
         }

         writer.println("</PortalThemes>");
         writer.flush();
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   private static void writeAttribute(PrintWriter writer, String name,
                                      String value)
   {
      if(value != null) {
         writer.print(" " + name + "=\"" + Tool.escape(value) + "\"");
      }
   }

   /**
    * Read the settings from the data space, if they were saved.
    */
   private void load() {
      DataSpace space = DataSpace.getDataSpace();

      if(!space.exists(DIR, FILE)) {
         return;
      }

      try {
         InputStream input = space.getInputStream(DIR, FILE);
         Document doc;

         try {
            doc = Tool.parseXML(input);
         }
         finally {
            space.releaseInputStream(input);
         }

         Element root = doc.getDocumentElement();
         String val = Tool.getAttribute(root, "buttons");
         buttons = val == null ? buttons : Integer.parseInt(val);
         val = Tool.getAttribute(root, "reportListType");
         reportListType = val == null ? reportListType : Integer.parseInt(val);
         autoExpand = "true".equals(Tool.getAttribute(root, "autoExpand"));
         val = Tool.getAttribute(root, "colorScheme");
         colorScheme = val == null ? colorScheme : val;
         tabStyle = Tool.getAttribute(root, "tabStyle");
         val = Tool.getAttribute(root, "fontFamily");
         fontFamily = val == null ? fontFamily : val;
         logo = Tool.getAttribute(root, "logo");
         logoStyle = Tool.getAttribute(root, "logoStyle");
         tabs.clear();

         // the named parts first: themes refer to them by name
         NodeList nodes = root.getChildNodes();

         for(int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if(!(node instanceof Element)) {
               continue;
            }

            Element elem = (Element) node;
            String tag = elem.getTagName();

            if(tag.equals("Copyright")) {
               copyright = Tool.getValue(elem);
            }
            else if(tag.equals("PortalTab")) {
               PortalTab tab = new PortalTab();
               tab.parseXML(elem);
               tabs.add(tab);
            }
            else if(tag.equals("Welcome")) {
               Element page = Tool.getChildNodeByTagName(elem, "WelcomePage");
               welcomePage = page == null ? null : PortalWelcomePage.parseXML(page);
            }
            else if(tag.equals("Title")) {
               PortalTitle title = PortalTitle.parseXML(elem);
               titles.put(title.getName(), title);
            }
            else if(tag.equals("TreeList")) {
               PortalTreeList list = PortalTreeList.parseXML(elem);
               treeLists.put(list.getName(), list);
            }
            else if(tag.equals("WelcomePage")) {
               PortalWelcomePage page = PortalWelcomePage.parseXML(elem);
               welcomePages.put(page.getName(), page);
            }
         }

         NodeList tnodes = Tool.getChildNodesByTagName(root, "Theme");

         for(int i = 0; i < tnodes.getLength(); i++) {
            PortalTheme theme = PortalTheme.parseXML((Element) tnodes.item(i));
            themes.put(theme.getName(), theme);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   private static final String DIR = "portal";
   private static final String FILE = "portalthemes.xml";
   private static PortalThemesManager manager;

   // the pages name the scheme and font in style sheets and file names: by
   // default the "default" theme and the font of the report pages
   private String colorScheme = "default";
   private String tabStyle;
   private String fontFamily = "Verdana";
   private String logo;
   private String logoStyle;
   private int reportListType = 0;
   private boolean autoExpand = false;
   private String copyright;
   private int buttons = HELP_BUTTON | PREFERENCES_BUTTON | LOGOUT_BUTTON |
      SEARCH_BUTTON;
   private Vector tabs = new Vector();
   private PortalWelcomePage welcomePage;
   private Hashtable titles = new Hashtable();
   private Hashtable treeLists = new Hashtable();
   private Hashtable welcomePages = new Hashtable();
   private Hashtable themes = new Hashtable();
}
