/*
 * Registers one template replet and a folder whose name holds an ampersand. It then calls the
 * registry handler directly for the replet list, the folder list and the add form, and posts a
 * save of a new replet. Finally it fetches the registry anew to check that the new replet was
 * stored with its fields and that the first replet is still there.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.util.KeyRing;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager's replet page lists the registered replets, and
 * its add form registers a new one in the repository.
 */
class RegistryHandlerTest {
   @TempDir
   Path home;

   @Test
   void listsRepletsAndAddsOne() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      // Sales/Q1 is given the template /reports/q1.srt, which the list shows in the cell after the
      // replet's link.
      reg.register("Sales/Q1", RepletRegistry.TEMPLATE_REPLET, "Q1", "quarter", "default",
                   3, null, null);
      reg.setTemplate("Sales/Q1", "/reports/q1.srt");
      // The folder name contains an ampersand so that the folder link's encoding can be checked.
      reg.addFolder("R&D");
      reg.save();

      RegistryHandler handler = new RegistryHandler();
      Response list = new Response();
      handler.process(request("registry_replets").proxy(), list.proxy());
      String page = list.text();
      assertTrue(page.contains(">Sales/Q1</a></td><td>/reports/q1.srt</td>"), page);
      // Each replet row links to the edit op with the replet name as a parameter.
      assertTrue(page.contains("?op=registry_Edit&replet_name="), page);
      // a folder's edit link names the folder itself
      Response folders = new Response();
      handler.process(request("registry_folders").proxy(), folders.proxy());
      // The ampersand appears as %26 in the link, and the link ends at the quote after the name.
      assertTrue(folders.text().contains("repletfolder_name=R%26D'"), folders.text());

      Response form = new Response();
      handler.process(request("registry_Add").proxy(), form.proxy());
      // The add form posts back with the save_registry action, which the next call uses.
      assertTrue(form.text().contains("name=\"action\" value=\"save_registry\""));

      // nname West in folder Sales gives the replet Sales/West, and oname is empty as for a new
      // replet; the type is template, with the class holding the template path.
      handler.process(request("registry_replets").param("action", "save_registry")
         .param("seq", "1").param("nname", "West").param("nrepletfoldername", "Sales")
         .param("oname", "").param("replet_alias", "W").param("replet_description", "west")
         .param("replet_type", "template").param("replet_class", "/reports/west.srt")
         .param("layout", "default").param("replet_visible", "true")
         .param("replet_priority", "2").proxy(), new Response().proxy());

      // The checks go through a fetched registry; Sales/Q1 still being present shows that saving
      // West kept the earlier replet.
      RepletRegistry.clear();
      RepletRegistry reg2 = RepletRegistry.getRegistry();
      assertTrue(reg2.isReplet("Sales/West"));
      assertEquals("/reports/west.srt", reg2.getTemplate("Sales/West"));
      assertEquals("W", reg2.getRepletAlias("Sales/West"));
      assertEquals(2, reg2.getPriority("Sales/West"));
      assertTrue(reg2.isReplet("Sales/Q1"));
   }

   private static Request request(String op) {
      return new Request("POST", "/sree/EnterpriseManager").param("op", op);
   }
}
