/*
 * Tests the composer settings kept in composerConfig.xml. Each test points the key ring and home
 * at its own temp folder. One test saves two data model folders with one manager and reads them
 * back with a new manager, so only the file can carry them. The other sets the shared manager's
 * title and reads it from the dictionary that ComposerHandler builds for the edit page.
 */
package fendato.sree.composer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.ServletFixture;
import fendato.util.KeyRing;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComposerConfigManagerTest {
   @TempDir
   Path home;

   /**
    * A folder added in the Enterprise Manager keeps its name, even a one
    * letter name with no data model, and markup in the names, through a save
    * and a parse of the saved file.
    */
   @Test
   void foldersSavedAndParsedBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("composer.repository.file",
                          home.resolve("composerConfig.xml").toString());

      ComposerConfigManager manager = new ComposerConfigManager();
      manager.addEditDataModelFolder("", "A()");
      // The ampersand and angle brackets must survive escaping in the saved XML.
      manager.addEditDataModelFolder("", "R&D(<Sales>)");
      manager.save();

      // A separate instance, so the folders it returns come only from parsing the file.
      ComposerConfigManager manager2 = new ComposerConfigManager();
      manager2.parse();
      assertArrayEquals(new String[] {"A()", "R&D(<Sales>)"},
                        manager2.getDataModelFolders());
   }

   /**
    * The composer's title, in letters beyond ASCII, reaches its page as it
    * was set.
    */
   @Test
   void titleKeepsItsLetters() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("composer.repository.file",
                          home.resolve("composerConfig.xml").toString());
      ComposerConfigManager.getComposerConfigManager().getComposerTitle()
         .setText("Gr\u00fc\u00dfe \u5831\u544a");
      // The static field is set to null before the handler is made, so the title checked is not
      // one left in that field.
      Field field = ComposerHandler.class.getDeclaredField("COMPOSER_TITLE_STRING");
      field.setAccessible(true);
      field.set(null, null);
      // The empty process exists only so that createDict can be called.
      ComposerHandler handler = new ComposerHandler() {
         public void process(ServiceRequest request, ServiceResponse response,
            PrintWriter out, AnalyticRepository repository, String servletName) {
         }
      };
      String title = handler.createDict(new HttpServiceRequest(new ServletFixture.Request(
         "GET", "/reports").param("op", "edit").proxy()), "/reports")
         .get("composer.title.string").toString();
      // The space in the title comes out as &nbsp; while the other letters are unchanged.
      assertTrue(title.contains("Gr\u00fc\u00dfe&nbsp;\u5831\u544a"), title);
   }
}
