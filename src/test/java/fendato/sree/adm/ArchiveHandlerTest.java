/*
 * Runs the manager's archive pages through AdmServlet with ServletFixture requests, against an
 * archive under the test's home, checking the report list, the trash can, and Undelete and Delete
 * from it. useArchive points the settings at the home and its archive folder and clears
 * ArchiveEngine; startManager then makes the servlet and logs in, keeping the login whose session
 * every later request reuses. Each test calls useArchive before startManager. One test first
 * builds a 6.5 archive and runs Archive6_5Transformer on it; two switch storage to CVS only after
 * their folders and reports are made.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ArchiveConstants;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportData;
import fendato.sree.store.impl.DefaultFileData;
import fendato.sree.store.port.Archive6_5Transformer;
import fendato.sree.web.ServletFixture;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager's archive pages: the archived reports and folders,
 * deleted to the trash can and restored from it.
 */
class ArchiveHandlerTest {
   /**
    * Fresh per test; its archive folder is the archive root.
    */
   @TempDir
   Path home;
   // the administrator's login, whose session the manager's pages take
   private ServletFixture.Request login;

   /**
    * Runs after every test, so a CVS or default storage setting and the engine built under it do
    * not carry into the next test.
    */
   @AfterEach
   void tearDown() {
      SreeEnv.setProperty("report.archive.storage", "");
      ArchiveEngine.clear();
   }

   @Test
   void listsDeletesAndRestoresAReport() throws Exception {
      // A PDF of header bytes only is saved before the manager starts, so the list has it.
      useArchive();
      SUtil.clearRepletRepository();
      Path pdf = Files.write(home.resolve("sales.pdf"), "%PDF-1.4".getBytes("ISO-8859-1"));
      assertTrue(ArchiveEngine.getReportArchive().save("Reports/sales.pdf",
         new DefaultFileData(pdf.toFile(), ReportData.PDF), "run", null));

      AdmServlet servlet = startManager();

      String list = get(servlet, request().session(login).param("op", "archive_reports"));
      assertTrue(list.contains("Reports/sales.pdf"), list);

      // Checkboxes carry the Tool.byteEncode form of the path; Delete moves the report from the
      // list into the trash can.
      list = get(servlet, request().session(login).param("op", "archive_reports")
         .param("flag", "Delete").param("checkbox0", Tool.byteEncode("Reports/sales.pdf")));
      assertFalse(list.contains("Reports/sales.pdf"), list);
      String can = get(servlet, request().session(login).param("op", "archive_can"));
      assertTrue(can.contains("Reports/sales.pdf"), can);

      // Undelete must report no failure and put the report back in the list.
      can = get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Undelete").param("checkbox0", Tool.byteEncode("Reports/sales.pdf")));
      assertFalse(can.contains("Failed"), can);
      list = get(servlet, request().session(login).param("op", "archive_reports"));
      assertTrue(list.contains("Reports/sales.pdf"), list);

      // a deleted folder is in the trash can, and Undelete restores it with its report
      get(servlet, request().session(login).param("op", "archive_folders")
         .param("folderB", "Delete").param("checkbox0", "Reports"));
      // A folder shows in the trash with a trailing slash, so Reports/< matches the folder entry
      // and not Reports/sales.pdf.
      can = get(servlet, request().session(login).param("op", "archive_can"));
      assertTrue(can.contains("Reports/<"), can);
      get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Undelete").param("checkbox0", Tool.byteEncode("Reports/")));
      // Undeleting Reports/ brings back the folder together with the report in it.
      list = get(servlet, request().session(login).param("op", "archive_reports"));
      assertTrue(list.contains("Reports/sales.pdf"), list);
   }

   /**
    * A report deleted in a 6.5 archive is, after the upgrade tool, only in the
    * manager's trash can, and Undelete puts it back in the list.
    */
   @Test
   void upgradedDeletedReportIsInTheTrashOnly() throws Exception {
      // The 6.5 archive keeps one file per version, named name_version.pdf, with a fileindex.xml
      // listing the folder and two reports, old marked deleted.
      Path old = Files.createDirectories(home.resolve("old"));
      Files.writeString(old.resolve("sales_1.pdf"), "%PDF-1.4");
      Files.writeString(old.resolve("old_1.pdf"), "%PDF-1.4");
      Files.writeString(old.resolve("fileindex.xml"), "<FileIndex>" +
         "<Report name=\"Reports\" folder=\"true\" deleted=\"false\"/>" + report("sales", false) +
         report("old", true) + "</FileIndex>");
      Files.writeString(home.resolve("repository.xml"), "<Registry></Registry>");
      // System.in is fed the single letter y while the transformer runs, and restored in finally
      // so later tests read the real input.
      InputStream in = System.in;

      try {
         System.setIn(new ByteArrayInputStream("y".getBytes()));
         // Arguments: the home, the 6.5 archive, the new archive root, and file.
         Archive6_5Transformer.main(new String[] {home.toString(), old.toString(),
            home.resolve("archive").toString(), "file"});
      }
      finally {
         System.setIn(in);
      }

      // useArchive comes after the transformer, so the engine is cleared only once the converted
      // archive is in place.
      useArchive();
      AdmServlet servlet = startManager();

      String list = get(servlet, request().session(login).param("op", "archive_reports"));
      // Converted reports sit under an Archive folder; old was deleted in 6.5, so only sales is
      // listed.
      assertTrue(list.contains("Archive/Reports/sales.pdf"), list);
      assertFalse(list.contains("Archive/Reports/old.pdf"), list);
      get(servlet, request().session(login).param("op", "archive_can").param("ddelete",
         "Undelete").param("checkbox0", Tool.byteEncode("Archive/Reports/old.pdf")));
      list = get(servlet, request().session(login).param("op", "archive_reports"));
      assertTrue(list.contains("Archive/Reports/old.pdf"), list);
   }

   /**
    * In the CVS trash can, Undelete writes the trash page once, with two
    * folders ticked or with none.
    */
   @Test
   void cvsUndeleteWritesTheTrashPageOnce() throws Exception {
      useArchive();
      // No report is saved here, so the archive folder is created directly.
      Files.createDirectories(home.resolve("archive"));
      AdmServlet servlet = startManager();

      for(String folder : new String[] {"A", "B"}) {
         get(servlet, request().session(login).param("op", "archive_folders")
            .param("folderB", "Add").param("fname", folder));
      }

      get(servlet, request().session(login).param("op", "archive_folders")
         .param("folderB", "Delete").param("checkbox0", "A").param("checkbox1", "B"));
      // undeleting folders runs no cvs command, only the check that there is one
      SreeEnv.setProperty("report.archive.storage", "CVS");
      // Storage switches to CVS only now, after the folders went to the trash under the default
      // storage.
      SreeEnv.setProperty("report.archive.CVSpath", "true");
      String can = get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Undelete").param("checkbox0", Tool.byteEncode("A/"))
         .param("checkbox1", Tool.byteEncode("B/")));
      // Splitting on the title gives one more part than it has occurrences: one title gives 2
      // parts and a count of 1, while a page written twice gives 3 and fails.
      assertEquals(1, can.split("<title>Trash Can").length - 1, can);
      // Undelete with nothing ticked still returns the trash page.
      can = get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Undelete"));
      assertTrue(can.contains("<title>Trash Can"), can);
   }

   /**
    * In the CVS trash can, Delete with two folders and then a report ticked
    * removes the folders for good and writes only the page of the report's
    * versions; with none ticked, the trash page.
    */
   @Test
   void cvsDeleteForeverWritesOnePage() throws Exception {
      useArchive();
      Path pdf = Files.write(home.resolve("r.pdf"), "%PDF-1.4".getBytes("ISO-8859-1"));
      assertTrue(ArchiveEngine.getReportArchive().save("C/r.pdf",
         new DefaultFileData(pdf.toFile(), ReportData.PDF), "run", null));
      AdmServlet servlet = startManager();

      for(String folder : new String[] {"A", "B"}) {
         get(servlet, request().session(login).param("op", "archive_folders")
            .param("folderB", "Add").param("fname", folder));
      }

      get(servlet, request().session(login).param("op", "archive_folders")
         .param("folderB", "Delete").param("checkbox0", "A").param("checkbox1", "B"));
      get(servlet, request().session(login).param("op", "archive_reports")
         .param("flag", "Delete").param("checkbox0", Tool.byteEncode("C/r.pdf")));
      SreeEnv.setProperty("report.archive.storage", "CVS");
      SreeEnv.setProperty("report.archive.CVSpath", "true");
      // Three ticked: folders A/ and B/, then the report C/r.pdf.
      String page = get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Delete").param("checkbox0", Tool.byteEncode("A/"))
         .param("checkbox1", Tool.byteEncode("B/"))
         .param("checkbox2", Tool.byteEncode("C/r.pdf")));
      // Only the report's Delete Versions page is written, exactly once, with no trash page.
      assertFalse(page.contains("<title>Trash Can"), page);
      assertEquals(1, page.split("<title>Delete Versions").length - 1, page);
      page = get(servlet, request().session(login).param("op", "archive_can")
         .param("ddelete", "Delete"));
      // Delete with none ticked shows the trash, which still holds C/r.pdf.
      assertTrue(page.contains("<title>Trash Can") && page.contains("C/r.pdf"), page);
      // A/< and B/< match only folder entries, whose names end in a slash before the markup; both
      // must be gone for good.
      assertFalse(page.contains("A/<") || page.contains("B/<"), page);
   }

   /**
    * Keep the archive of the test's home in its folder archive.
    */
   private void useArchive() {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The default storage keeps the archive under report.archive.root, the home's archive
      // folder.
      SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
      SreeEnv.setProperty("report.archive.root", home.resolve("archive").toString());
      // Cleared after the settings change, as tearDown also does.
      ArchiveEngine.clear();
   }

   /**
    * Start the manager on the test's home and log in as its administrator.
    */
   private AdmServlet startManager() throws Exception {
      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      // The login is kept in the field so each later request can take its session.
      login = request().param("op", "Login")
         .param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);
      return servlet;
   }

   // a report of a 6.5 file index, with its one version
   private static String report(String name, boolean deleted) {
      // The version's file is name_1.pdf, matching the files the test writes; deleted is set on
      // both the report and its version.
      return "<Report name=\"Reports/" + name + "\" folder=\"false\" deleted=\"" + deleted +
         "\" path=\"" + name + "_1.pdf\"><VersionInfo version=\"1\" type=\"pdf\" date=\"" +
         "2006/03/01 10:00:00\" deleted=\"" + deleted + "\">run</VersionInfo></Report>";
   }

   /**
    * Every request posts to /Manager; the op parameter picks the page.
    */
   private static ServletFixture.Request request() {
      return new ServletFixture.Request("POST", "/Manager");
   }

   /**
    * Serves one request on the calling thread and returns the response text.
    */
   private static String get(AdmServlet servlet, ServletFixture.Request req) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
