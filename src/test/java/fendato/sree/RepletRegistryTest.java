/*
 * Tests the server's replet registry against a temporary sree.home directory. Replets, a folder
 * and a prototype are registered and saved, then read again by a new registry instance. After that
 * a folder is renamed and the rename events are checked. RepletRegistry.clear is called before
 * each getRegistry so that the shared registry is not carried over between steps.
 */
package fendato.sree;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepletRegistryTest {
   @TempDir
   Path home;

   /**
    * Replets and prototypes registered in the server's registry are saved
    * to repository.xml and read back with their settings and requests; a
    * renamed folder takes its replets along and tells the listeners.
    */
   @Test
   void registerSaveReloadAndRename() throws Exception {
      // The key ring and both environments point at this test's temporary directory, so the
      // registry file is written and read there.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      RepletRequest init = new RepletRequest("init");
      init.setParameter("state", "NJ");
      // The description holds "<" and "]]>", which the reload below checks survive the XML file.
      // The 3 is the priority and init is the initial request, both read back below.
      reg.register("Sales/Q1", RepletRegistry.TEMPLATE_REPLET, "Q1", "a <b> ]]>", "default",
                   3, init, null);
      reg.setTemplate("Sales/Q1", "/reports/q1.srt");
      // Top has no folder part, so only Sales is listed as a folder after the reload.
      reg.register("Top", "my.Replet", null, null, null, null, null);
      reg.registerPrototype("Table report", "Table", "A table", "default", null, null, "/t.srt");
      reg.save();

      // After clearing, getRegistry returns a new instance, as assertNotSame shows, so the values
      // below come from the saved file.
      RepletRegistry.clear();
      RepletRegistry reg2 = RepletRegistry.getRegistry();
      assertNotSame(reg, reg2);
      assertArrayEquals(new String[] {"Sales/Q1", "Top"}, reg2.getAllReplets());
      assertArrayEquals(new String[] {"Sales"}, reg2.getFolderNames());
      assertArrayEquals(new String[] {"Table report"}, reg2.getAllPrototypes());
      assertEquals("Q1", reg2.getRepletAlias("Sales/Q1"));
      assertEquals("a <b> ]]>", reg2.getRepletDescription("Sales/Q1"));
      assertEquals("/reports/q1.srt", reg2.getTemplate("Sales/Q1"));
      assertEquals(3, reg2.getPriority("Sales/Q1"));
      assertEquals("NJ", reg2.getInitRequest("Sales/Q1").getString("state"));
      // Sales/Q1 was registered as TEMPLATE_REPLET, while Top was registered with a class name and
      // is not a template.
      assertTrue(reg2.isTemplate("Sales/Q1"));
      assertFalse(reg2.isTemplate("Top"));
      assertTrue(reg2.isPrototype("Table report"));

      List<String> renamed = new ArrayList<>();
      // The listener records each rename as "old>new" in the order it hears them.
      reg2.addRenameListener(e -> renamed.add(e.getOldName() + ">" + e.getNewName()));
      // changeFolder reports success as the string "true".
      assertEquals("true", reg2.changeFolder("Sales", "Revenue"));
      assertArrayEquals(new String[] {"Revenue/Q1"}, reg2.getReplets("Revenue"));
      // The folder's own rename event comes first, then one event for the replet it holds.
      assertEquals(Arrays.asList("Sales>Revenue", "Sales/Q1>Revenue/Q1"), renamed);
      // Revenue still holds Revenue/Q1, and removeFolder returns false for it.
      assertFalse(reg2.removeFolder("Revenue"));
      // Renaming a folder that does not exist gives a result other than "true".
      assertNotEquals("true", reg2.changeFolder("Missing", "X"));
   }

   /**
    * Registering a replet again, as the registry page does on a change,
    * keeps its portlet, parameter-only and bursting settings.
    */
   @Test
   void registerAgainKeepsTheSettings() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      // The flags are set on the context returned by getRepletContext.
      reg.register("Sales/Q1", "my.Replet", null, null, null, null, null);
      RepletContext context = reg.getRepletContext("Sales/Q1");
      context.setPortlet(true);
      context.setParamOnly(true);
      context.setBursting(true);

      // The second register changes only the alias. The asserts check that the context fetched
      // afterwards still has the portlet, parameter-only and bursting flags.
      reg.register("Sales/Q1", "my.Replet", "Q1", null, null, null, null);
      context = reg.getRepletContext("Sales/Q1");
      assertEquals("Q1", context.getAlias());
      assertTrue(context.isPortlet());
      assertTrue(context.isParamOnly());
      assertTrue(context.isBursting());
   }
}
