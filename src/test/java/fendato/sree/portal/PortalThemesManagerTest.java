/*
 * Checks that portal look-and-feel settings survive a save: a manager from
 * PortalThemesManager.getManager is changed and saved, the cached manager is dropped with clear,
 * and a fresh manager read from the same home must return the same values. The second test writes
 * portalthemes.xml by hand, with escaped attributes and split CDATA sections, and checks that
 * names and texts come back unchanged after a save and reload.
 */
package fendato.sree.portal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.DataSpace;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalThemesManagerTest {
   @TempDir
   Path home;

   /**
    * The look and feel the Enterprise Manager sets (scheme, font, buttons,
    * tabs, welcome page) is saved in the data space and read back by the
    * portal after the server drops its manager; a moved tab keeps its place.
    */
   @Test
   void lookAndFeelSavedAndReadBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The caches are cleared after the home is set, so the next getManager reads from this empty
      // home rather than from one an earlier test left.
      DataSpace.clear();
      PortalThemesManager.clear();

      PortalThemesManager pman = PortalThemesManager.getManager();
      // The number of tabs the manager starts with; after the reload the count must be exactly one
      // more.
      int builtin = pman.getPortalTabsCount();
      assertTrue(pman.isButtonVisible(8));
      pman.setColorScheme("blue");
      pman.setFontFamily("Verdana");
      pman.setCopyright("(c) <us> & co");
      pman.setReportListType(2);
      pman.setButtonVisible(8, false);
      // Adding at index builtin appends News after the existing tabs; removing that index and
      // inserting at 0 moves it to the front, so the reload must keep the moved order.
      pman.addPortalTab(new PortalTab("News", "http://localhost/news"), builtin);
      pman.addPortalTab(pman.removePortalTab(builtin), 0);
      PortalWelcomePage page = new PortalWelcomePage();
      page.setType(1);
      page.setData("http://localhost/welcome");
      pman.setWelcomePage(page);
      pman.save();

      PortalThemesManager.clear();
      PortalThemesManager pman2 = PortalThemesManager.getManager();
      // clear drops the cached manager, so pman2 is a new instance built from the saved data, not
      // the object changed above.
      assertNotSame(pman, pman2);
      assertEquals("blue", pman2.getColorScheme());
      assertEquals("Verdana", pman2.getFontFamily());
      assertEquals("(c) <us> & co", pman2.getCopyright());
      assertEquals(2, pman2.getReportListType());
      assertFalse(pman2.isButtonVisible(8));
      assertTrue(pman2.isButtonVisible(1));
      assertEquals(builtin + 1, pman2.getPortalTabsCount());
      PortalTab tab = pman2.getPortalTab(0);
      assertEquals("News", tab.getName());
      assertEquals("http://localhost/news", tab.getURI());
      // The added tab is editable, while the first built-in tab, now shifted to index 1, is not.
      assertTrue(tab.isEditable());
      assertFalse(pman2.getPortalTab(1).isEditable());
      assertEquals(1, pman2.getWelcomePage().getType());
      assertEquals("http://localhost/welcome", pman2.getWelcomePage().getData());
   }

   /**
    * Titles, tree lists and themes read from the file, and the copyright,
    * are written back as xml that reads again, whatever their names and
    * texts hold.
    */
   @Test
   void markupInNamesAndTextsSavedAndReadBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      DataSpace.clear();
      PortalThemesManager.clear();
      Files.createDirectories(home.resolve("portal"));
      // Each text is split into two CDATA sections because one section cannot hold ]]>; joined,
      // they read a]]>b and x]]>y, and the entities in the attributes read R&D, <tree> and A "B".
      Files.writeString(home.resolve("portal/portalthemes.xml"),
         "<PortalThemes><Title Name=\"R&amp;D\"><![CDATA[a]]]]><![CDATA[>b]]></Title>" +
         "<TreeList Name=\"&lt;tree&gt;\"/><Theme Name=\"A &quot;B&quot;\">" +
         "<Title Title=\"R&amp;D\"/><TreeList TreeList=\"&lt;tree&gt;\"/>" +
         "<Footer><![CDATA[x]]]]><![CDATA[>y]]></Footer></Theme></PortalThemes>");
      PortalThemesManager.getManager().setCopyright("c]]>d");
      PortalThemesManager.getManager().save();

      PortalThemesManager.clear();
      PortalThemesManager pman = PortalThemesManager.getManager();
      PortalTheme theme = pman.getTheme("A \"B\"");
      assertEquals("A \"B\"", theme.getName());
      assertEquals("R&D", theme.getTitle().getName());
      assertEquals("a]]>b", theme.getTitle().getData());
      assertEquals("<tree>", theme.getTreeList().getName());
      assertEquals("x]]>y", theme.getFooterData());
      assertEquals("c]]>d", pman.getCopyright());
   }
}
