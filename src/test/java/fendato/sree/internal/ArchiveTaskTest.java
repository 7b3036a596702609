/*
 * Exercises the report archive from four sides: a scheduled task, a burst action, saving in a
 * given format and the portal's archive search. setUp points the key ring, both environments, the
 * archive storage and root and the index directory into one shared temporary home, clears cached
 * archive, registry and repository state, and registers Sales/NJ with an init request. tearDown
 * blanks the storage setting again. Each test writes under its own archive path.
 */
package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.schedule.BurstAction;
import fendato.sree.schedule.RepletAction;
import fendato.sree.store.ArchiveConstants;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.FileReportData;
import fendato.sree.store.PageReportData;
import fendato.sree.store.ReportArchive;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.Scheduler;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.util.KeyRing;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports archived by the scheduler's tasks and opened again from the archive.
 */
class ArchiveTaskTest {
   /**
    * Static, because the static setUp must already use it.
    */
   @TempDir
   static Path home;

   @BeforeAll
   static void setUp() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
      SreeEnv.setProperty("report.archive.root", home.resolve("archive").toString());
      SreeEnv.setProperty("index.directory", home.resolve("idx").toString());
      // The archive engine, registry and repository are cleared after the properties are set, so
      // they are built again on the new home.
      ArchiveEngine.clear();
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRequest init = new RepletRequest("init");
      // SalesReplet keeps this state, so the report's title reads Sales of NJ.
      init.setParameter("state", "NJ");
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Sales/NJ", AnalyticEngineTest.SalesReplet.class.getName(), null, null,
                   null, init, null);
      reg.save();
   }

   @AfterAll
   static void tearDown() {
      // A blank storage setting leaves no archive, as the end of archivesInTheFormatGiven shows,
      // where saving then throws.
      SreeEnv.setProperty("report.archive.storage", "");
      ArchiveEngine.clear();
   }

   /**
    * A task of the schedule file archives the pages of its report with the
    * task's comment; the archived report opens (as the viewer's archive tree
    * opens it) with its rows on its pages.
    */
   @Test
   void taskArchivesPagesThatOpenWithTheirRows() throws Exception {
      ScheduleTask task = new ScheduleTask("archive sales");
      task.setOwner("admin");
      // The task fires one second from now, after the scheduler has started.
      task.addCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 1000)));
      RepletAction action = new RepletAction("Sales/NJ", null);
      // The last argument, nightly, is the comment the archived version must carry.
      action.saveInArchive("Reports/sales", 1002, null, null, "nightly");
      task.addAction(action);
      Vector tasks = new Vector();
      tasks.add(task);
      // The task list is saved to the schedule file before the scheduler starts, so the scheduler
      // has the task to run.
      ScheduleManager.getScheduleManager().save(tasks.elements());
      Scheduler.start("test");
      ReportArchive archive = ArchiveEngine.getReportArchive();

      try {
         // Polls up to 600 rounds of 100 ms, a minute, for the archived file to be listed under
         // Reports.
         for(int i = 0; i < 600 && !Arrays.asList(archive.getFiles("Reports", true))
                .contains("Reports/sales.xgm"); i++)
         {
            Thread.sleep(100);
         }
      }
      finally {
         // The scheduler is stopped even when the wait runs out, so it does not keep running into
         // later tests.
         Scheduler.stop();
      }

      assertEquals("nightly", archive.getVersions("Reports/sales.xgm", true)[0].getComment());
      RepletRepository engine = SUtil.getRepletRepository();
      // Version 1.1 is the one this single run wrote; the engine answers with an id ending in
      // .replet.
      String rid = (String) engine.getArchiveReport("Reports/sales.xgm", "1.1", null);
      assertTrue(rid.endsWith(".replet"), rid);
      // The seven characters of ".replet" are cut off to get the id that the page calls take; for
      // example, "abc.replet" becomes "abc".
      Object id = rid.substring(0, rid.length() - 7);
      int count = engine.getPageCount(id);

      assertTrue(count > 1, "pages: " + count);
      assertEquals(0, engine.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "Sales of NJ"), null).getPageIndex());
      assertEquals(count - 1, engine.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "row200"), null).getPageIndex());

      // the archived pages themselves hold the texts and the rows
      PageReportData data = (PageReportData) archive.get("Reports/sales.xgm", "1.1");
      StringBuilder texts = new StringBuilder();

      for(java.util.Enumeration e = data.getPages(); e.hasMoreElements();) {
         fendato.report.StylePage page = (fendato.report.StylePage) e.nextElement();

         for(int i = 0; i < page.getPaintableCount(); i++) {
            Object pt = page.getPaintable(i);

            if(pt instanceof fendato.report.internal.TextPaintable) {
               texts.append(((fendato.report.internal.TextPaintable) pt).getText());
            }
            else if(pt instanceof fendato.report.internal.TablePaintable) {
               fendato.report.internal.TablePaintable table =
                  (fendato.report.internal.TablePaintable) pt;
               // Column 0 of the last row of the table region is read; on the last page that is
               // row200.
               java.awt.Rectangle reg = table.getTableRegion();
               texts.append(table.getValue(reg.y + reg.height - 1, 0));
            }
         }
      }

      assertTrue(texts.indexOf("Sales of NJ") >= 0 && texts.indexOf("row200") >= 0,
                 texts.toString());
   }

   /**
    * A burst task archives the report of each of its users with its comment.
    */
   @Test
   void burstArchivesEachUsersReportWithTheComment() throws Throwable {
      BurstAction burst = new BurstAction();
      burst.setRepletName("Sales/NJ");
      burst.setBurstUsers(new String[] {"ann", "bob"});
      burst.setArchivePath("Reports/burst");
      burst.setArchiveFormat(1002);
      burst.setArchiveComment("monthly");
      // run is called directly with an admin principal, and the assertions follow at once, so the
      // archives must exist when it returns.
      burst.run(new SRPrincipal("admin", new String[0], -1L));
      ReportArchive archive = ArchiveEngine.getReportArchive();

      // Each burst user gets a file named after the user under the archive path.
      assertEquals("monthly", archive.getVersions("Reports/burst/ann.xgm", true)[0].getComment());
      assertEquals("monthly", archive.getVersions("Reports/burst/bob.xgm", true)[0].getComment());
   }

   /**
    * A report archived as PDF is kept as the PDF file; with no archive set,
    * saving tells so.
    */
   @Test
   void archivesInTheFormatGiven() throws Exception {
      RepletRepository engine = SUtil.getRepletRepository();
      Object id = engine.createReplet("Sales/NJ", null, RepletRepository.REPLET);
      engine.generateReplet(id, new RepletRequest("create"));
      engine.saveInArchive(id, "Reports/sales.pdf", 1001, null, null, "admin");

      FileReportData data = (FileReportData) ArchiveEngine.getReportArchive()
         .get("Reports/sales.pdf", "1.1");

      try(InputStream in = data.getInputStream()) {
         // The first four bytes of the kept file must be the PDF signature.
         assertEquals("%PDF", new String(in.readNBytes(4), "ISO-8859-1"));
      }
      finally {
         data.dispose();
      }

      SreeEnv.setProperty("report.archive.storage", "");
      // The engine is cleared after the storage is blanked, so the next save finds no archive and
      // throws.
      ArchiveEngine.clear();

      try {
         assertThrows(fendato.sree.RepletException.class, () ->
            engine.saveInArchive(id, "Reports/sales2.pdf", 1001, null, null, "admin"));
      }
      finally {
         // Storage is restored and the engine cleared again for the tests that follow, and the
         // replet is destroyed.
         SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
         ArchiveEngine.clear();
         engine.destroy(id, 0);
      }
   }

   /**
    * A report saved in the archive is found by a word of its last page
    * through the portal's archive search.
    */
   @Test
   void archiveSearchFindsAWordOfASavedReport() throws Exception {
      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      RepletRepository engine = SUtil.getRepletRepository();
      Object id = engine.createReplet("Sales/NJ", null, RepletRepository.REPLET);
      engine.generateReplet(id, new RepletRequest("create"));
      engine.saveInArchive(id, "Reports/search.xgm", 1002, null, null, "admin");
      // The replet is destroyed before searching, so a hit can only come from the archive.
      engine.destroy(id, 0);

      String found = search(servlet, "row200");
      assertTrue(found.contains("search.xgm"), found);
      // The table stops at row200, so row201 must not match the saved report.
      assertFalse(search(servlet, "row201").contains("search.xgm"));
   }

   /**
    * Sends a GET to /sree/reports with the archive search operation and the word, with an admin
    * principal in the session, and returns the text of the response.
    */
   private static String search(ServletRepository servlet, String word) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "archiveSearch_show").param("action", "show")
         .param("searchString", word).sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
         new SRPrincipal("admin", new String[0], -1L)).proxy(), res.proxy());
      return res.text();
   }
}
